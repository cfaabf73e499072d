/*
 * Checks how the app behaves with no network and how its ads fail over, using a local backend
 * started from stub data before each test and stopped after it. The first test cuts the active
 * network and opens the preview directly, expecting a "No Internet" alert whose OK button closes
 * the screen. The second test enables logging and interstitials, opens a category, and re-sorts it
 * to trigger interstitials. It then checks from log prefixes that the AdMob requests failed, that
 * the list still reloads, and that the share screen still builds both banners without finishing.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorraro.photovideoeditor.activities.CategoryListActivity;
import com.dorraro.photovideoeditor.activities.FullScreenActivity;
import com.dorraro.photovideoeditor.activities.MainActivity;
import com.dorraro.photovideoeditor.activities.ShareActivity;
import com.dorraro.photovideoeditor.models.NotificationData;
import com.dorraro.photovideoeditor.server.BackendServer;
import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.Logger;
import com.makvidmaker.photovideoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** The no-internet dialog, and ads failing over from Facebook to AdMob while the screens carry on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAndAdsTest {

    /**
     * The stub backend for one test, started in setUp and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Every test in this class talks to this server, which serves the files under the stub
        // data folder.
        server = BackendServer.start(new File("stubs/server/data"));
        // This flag is static and shared across tests, so it is reset here before each test; only
        // the ads test turns it back on.
        AdmobHelper.canShowInterstitial = false;
        // Every media source reports a 2000 ms duration and no preparation delay, so previews can
        // play without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void previewOfflineShowsNoInternetDialogWhoseOkClosesTheScreen() throws Exception {
        Phone.prepare();
        // A null active network makes the app treat the device as offline.
        shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NotificationData item = new NotificationData();
        item.setId("1");
        item.setEffectName("Love Frames");
        item.setEffectSample("http://backend.example/files/themes/theme1/sample.mp4");
        Intent intent = new Intent(Phone.app(), FullScreenActivity.class).putExtra("mList", item).putExtra("isHome", false);
        FullScreenActivity preview = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        // Waits until the latest dialog is a platform AlertDialog, since other dialogs may be
        // shown first.
        Phone.waitFor("no-internet dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        assertEquals("Please check internet Connection",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen must stay open while the dialog is up; only the OK button closes it.
        assertFalse(preview.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor("the screen closes", preview::isFinishing);
    }

    @Test
    public void adsFallBackToAdMobAndScreensCarryOn() throws Exception {
        MainActivity main = Phone.launch();
        // Logging must be on before the ad calls, or the log lines that logged() searches for are
        // never written.
        Logger.setEnabled(true);
        AdmobHelper.canShowInterstitial = true;
        ((RecyclerView) main.findViewById(R.id.rvCategory)).getChildAt(0).performClick();
        CategoryListActivity list = Phone.next(CategoryListActivity.class);
        RecyclerView grid = list.findViewById(R.id.rvCatVideoList);
        Phone.waitFor("rows", () -> grid.getAdapter() != null && grid.getChildCount() == 6);
        RecyclerView.Adapter<?> before = grid.getAdapter();
        list.findViewById(R.id.imgSort).performClick();
        ((ViewGroup) shadowOf(Phone.app()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        // A new adapter instance with six rows shows the list reloaded even though the
        // interstitials failed.
        Phone.waitFor("rows after the interstitials", () -> grid.getAdapter() != before && grid.getChildCount() == 6);
        // The flag is still true after the failures, so later screens may try interstitials again.
        assertTrue(AdmobHelper.canShowInterstitial);
        assertTrue(logged("Admob_In..onAdFailedToLoad"));
        assertTrue(logged("Admob_UnifiedNativeAdView_onAdFailedToLoad"));
        // No native ad view was added to the placeholder.
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.fl_adplaceholder)).getChildCount());

        Intent intent = new Intent(Phone.app(), ShareActivity.class).putExtra("path", "/sdcard/Magic.ly/Videos/a.mp4");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ViewGroup banner = share.findViewById(R.id.bannerAds);
        // Two children mean the banner container holds both banner views.
        Phone.waitFor("AdMob banner", () -> banner.getChildCount() == 2);
        // The Facebook view comes first and the AdMob view second.
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertTrue(banner.getChildAt(1) instanceof com.google.android.gms.ads.AdView);
        // Although it holds both views, the banner container is still GONE.
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(share.isFinishing());
    }

    /**
     * Returns true when any line under the AdvertiseLog tag starts with the given prefix, so the
     * rest of the message may vary.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("AdvertiseLog").stream().anyMatch(log -> log.msg.startsWith(start));
    }
}
