/*
 * Robolectric tests of two interstitial rules on AdmobHelper's static state: the cooldown timer
 * lets the next interstitial show only after its full 20 seconds, and a Facebook show request with
 * no ad loaded falls back to one AdMob load attempt while leaving the show flag and the cooldown
 * timer as they were.
 */
package com.dorraro.photovideoeditor;

import static org.junit.Assert.*;

import android.app.Activity;

import com.dorraro.photovideoeditor.server.Phone;
import com.dorraro.photovideoeditor.utils.AdmobHelper;
import com.dorraro.photovideoeditor.utils.FacebookAdManager;
import com.google.android.gms.ads.AdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    /**
     * AdmobHelper's fields are static, so each test starts from the flag off and no timer to keep
     * earlier tests from leaking in.
     */
    @Before
    public void reset() {
        AdmobHelper.canShowInterstitial = false;
        AdmobHelper.adCooldownTimer = null;
    }

    @Test
    public void cooldownAllowsTheNextInterstitialAfter20Seconds() {
        new AdmobHelper.AdCooldownTimer(20000, 1000).start();
        // 19 seconds is one short of the 20000 ms cooldown, so the flag must still be off; two
        // more seconds cross it.
        Phone.pass(Duration.ofSeconds(19));
        assertFalse(AdmobHelper.canShowInterstitial);
        Phone.pass(Duration.ofSeconds(2));
        assertTrue(AdmobHelper.canShowInterstitial);
    }

    @Test
    public void facebookWithoutAdAsksAdmobAndKeepsTheFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdmobHelper.initInterstitial(activity);
        FacebookAdManager.loadInterstitialAd(activity);
        Phone.pass(Duration.ofSeconds(1));
        // Allows a show before the Facebook request, so the test can check that the failed show
        // keeps it.
        AdmobHelper.canShowInterstitial = true;
        int[] admobLoads = {0};
        // Each AdMob load attempt ends in a failure here and is counted; the test expects exactly
        // one.
        AdmobHelper.admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                admobLoads[0]++;
            }
        });

        FacebookAdManager.showInterstitialAd(activity);
        Phone.pass(Duration.ofSeconds(1));

        assertEquals(1, admobLoads[0]);
        assertTrue(AdmobHelper.canShowInterstitial);
        // Nothing was shown, so no cooldown may have started.
        assertNull(AdmobHelper.adCooldownTimer);
    }
}
