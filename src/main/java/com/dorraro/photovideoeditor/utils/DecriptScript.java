package com.dorraro.photovideoeditor.utils;

/**
 * Reads what the server encrypted with EncryptScript.
 */
public class DecriptScript {

    public byte[] decrypt(String text) throws Exception {
        return EncryptScript.decryptText(text);
    }
}
