package com.dorraro.photovideoeditor.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encryption of the API fields and of the themes' json.txt: AES/CBC with the app's key.
 * A fresh random IV leads every message; encode turns the bytes into one line of Base64.
 */
public class EncryptScript {

    private static final byte[] KEY = "MkVd#Status@2019".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    static byte[] crypt(int mode, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] body = crypt(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The reverse of encode and encrypt; white space around the text (a file's last newline) is ignored. */
    static byte[] decryptText(String text) throws Exception {
        byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
        return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH),
                Arrays.copyOfRange(data, IV_LENGTH, data.length));
    }
}
