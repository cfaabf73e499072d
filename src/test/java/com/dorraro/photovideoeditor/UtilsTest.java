/*
 * Checks, under Robolectric, the app's helpers: preference storage by value type, the storage
 * paths AppUtils builds and creates, file-name and time arithmetic, string encryption round trips,
 * network-state checks and finding an Activity behind wrapped Contexts. Each test builds its own
 * state through Robolectric shadows and activities. appPaths calls Phone.prepare before building
 * its activity, and networkState takes its Context from Phone.app(). PrefManager comes from
 * getInstance, and every case in the preference test reuses the one key "k" in sequence, so each
 * step sees what the step before it left.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;

import com.dorraro.photovideoeditor.activities.FullScreenActivity;
import com.dorraro.photovideoeditor.activities.ImageSelectActivity;
import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.AppUtils;
import com.dorraro.photovideoeditor.utils.NetworkHelper;
import com.dorraro.photovideoeditor.utils.NetworkUtils;
import com.dorraro.photovideoeditor.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void prefsKeepEachTypeAndRefuseOthers() {
        PrefManager p = PrefManager.getInstance();
        // One value per stored type; each put replaces the last under "k", so every get checks
        // only the latest value.
        Object[] values = {true, 3, 1.5f, 5L, "s"};
        for (Object v : values) {
            p.put("k", v);
            assertEquals(v, p.get("k"));
        }
        // An enum is expected back as its name, the String "SECONDS", not as the constant.
        p.put("k", TimeUnit.SECONDS);
        assertEquals("SECONDS", p.get("k"));
        // Putting null is expected to clear the key, so get gives null.
        p.put("k", null);
        assertNull(p.get("k"));
        p.put("k", 7);
        // An unsupported type such as int[] must throw, and the next assert expects the earlier 7
        // to be gone as well, so a failed put still leaves the key empty.
        assertThrows(RuntimeException.class, () -> p.put("k", new int[0]));
        assertNull(p.get("k"));
    }

    @Test
    public void appPaths() {
        Phone.prepare();
        Activity a = Robolectric.buildActivity(Activity.class).get();
        // Paths below are compared as strings against this root, so they must match it exactly.
        String ext = Environment.getExternalStorageDirectory().getPath();
        // The first call on a new device makes the app folder too.
        assertTrue(new File(AppUtils.getVideosDirectory(a)).isDirectory());
        // With true the temp folder itself is expected; with false, the water1.png path inside it.
        String temp = AppUtils.getTempPath(a, true);
        assertEquals(ext + "/.MagicVideo/.temp", temp);
        assertTrue(new File(temp).isDirectory());
        assertEquals(temp + "/water1.png", AppUtils.getTempPath(a, false));
        assertTrue(new File(AppUtils.getThemesDirectory(a)).equals(new File(temp, "Themes")));
        assertTrue(new File(temp, "Themes").isDirectory());
        assertTrue(new File(AppUtils.getImagesDirectory(a)).equals(new File(temp, "Images")));
        assertTrue(new File(temp, "Images").isDirectory());

        File video = new File(AppUtils.createVideoPathInStorage(a));
        assertEquals(new File(AppUtils.getAppDirectory(a), "Videos"), video.getParentFile());
        assertEquals(new File(AppUtils.getVideosDirectory(a)), video.getParentFile());
        assertTrue(video.getParentFile().isDirectory());
        // The name must be Magicly_, then at least 16 digits, then .mp4; Magicly_ followed by 15
        // digits fails.
        assertTrue(video.getName().matches("Magicly_\\d{16,}\\.mp4"));

        String cache = AppUtils.getCacheDirectory(a);
        // Unlike the other paths, the cache path is expected to end with a slash.
        assertEquals(a.getCacheDir() + "/Magic.ly/", cache);
        assertTrue(new File(cache).isDirectory());

        // Once external storage reads as unmounted, the temp path is expected to fall back to the
        // app's internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(a.getFilesDir().getPath(), AppUtils.getTempPath(a, false));
    }

    @Test
    public void fileNameWithoutExtension() {
        // Only the last extension is cut and the folders are dropped: /a/clip.v2.mp4 gives
        // clip.v2.
        assertEquals("clip.v2", AppUtils.getFileNameWithoutExtension("/a/clip.v2.mp4"));
        assertEquals("clip", AppUtils.getFileNameWithoutExtension("clip.mp4"));
        // A dot found only in a parent folder, with none in the name, is expected to throw rather
        // than return the name.
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> AppUtils.getFileNameWithoutExtension("/a.b/clip"));
    }

    @Test
    public void millisToSecondsPart() {
        // Only the seconds within the minute count, and the fraction is dropped: 65,999 ms is 1
        // min 5.999 s, which gives 5, and 120,000 ms gives 0.
        assertEquals(5, ImageSelectActivity.millisToSecondsPart(65_999));
        assertEquals(59, ImageSelectActivity.millisToSecondsPart(59_000));
        assertEquals(0, ImageSelectActivity.millisToSecondsPart(120_000));
        // A negative input is expected to give 0.
        assertEquals(0, ImageSelectActivity.millisToSecondsPart(-3_000));
    }

    @Test
    public void encryptionRoundTrip() {
        // JSON punctuation and the accented é both have to survive the round trip unchanged.
        String text = "{\"images\":[{\"w\":200}]} é";
        String enc = AdmobHelper.encryptString(text);
        assertNotEquals(text, enc);
        assertEquals(text, AdmobHelper.decryptString(enc));
        // decryptJsonString is expected to accept a trailing newline after the ciphertext.
        assertEquals(text, AdmobHelper.decryptJsonString(enc + "\n"));
        // Plain text, a ciphertext with its last 8 characters cut, and null each give null instead
        // of throwing.
        assertNull(AdmobHelper.decryptString("not encrypted"));
        assertNull(AdmobHelper.decryptString(enc.substring(0, enc.length() - 8)));
        assertNull(AdmobHelper.decryptString(null));
    }

    @Test
    public void networkState() {
        Context app = Phone.app();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's default active network is kept so that each loop pass can restore it.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // Both helpers must agree: true with an active network and false without one.
        for (Predicate<Context> online : java.util.List.<Predicate<Context>>of(
                NetworkUtils::isNetworkAvailable, NetworkHelper::isNetworkAvailable)) {
            shadowOf(cm).setActiveNetworkInfo(connected);
            assertTrue(online.test(app));
            shadowOf(cm).setActiveNetworkInfo(null);
            assertFalse(online.test(app));
            // A null Context is expected to count as online for both helpers.
            assertTrue(online.test(null));
        }
    }

    @Test
    public void contextUnwrapping() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        // Two nested ContextThemeWrappers, so both lookups must follow each base context back to
        // the activity.
        Context themed = new ContextThemeWrapper(new ContextThemeWrapper(a, 0), 0);
        assertSame(a, FullScreenActivity.getAppCompatActivity(themed));
        assertSame(a, FullScreenActivity.getActivity(themed));
        Context plain = new ContextWrapper(a);
        assertSame(a, FullScreenActivity.getActivity(plain));
        // Through a plain ContextWrapper only getActivity finds the activity; getAppCompatActivity
        // gives null.
        assertNull(FullScreenActivity.getAppCompatActivity(plain));
    }
}
