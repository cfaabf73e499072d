/*
 * Loads and shows Facebook Audience Network banner, interstitial and native ads, and falls back to
 * the AdMob paths in AdmobHelper when a Facebook ad fails or is not ready. Interstitial shows
 * share AdmobHelper's canShowInterstitial flag and cooldown timer, so the two networks together
 * respect a single 20 second gap. loadInterstitialAd should run before showInterstitialAd, which
 * otherwise goes straight to AdMob. The current interstitial and native ad are held in static
 * fields that are replaced on reload.
 */
package com.dorraro.photovideoeditor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.makvidmaker.photovideoeditor.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookAdManager {
    /**
     * Tag shared with AdmobHelper's logging, so both networks log under one name.
     */
    public static String TAG = "AdvertiseLog";
    private static LinearLayout nativeAdView;
    public static Handler handler = new Handler();
    @SuppressLint("StaticFieldLeak")
    private static InterstitialAd interstitialAd;
    /**
     * Holds the most recently requested native ad; onAdLoaded compares against it to drop stale
     * callbacks.
     */
    private static NativeAd nativeAd;


//________________________BANNER AD___________________________

    public static void loadBannerAd(final Activity activity, final RelativeLayout mBackground) {
        // Uses the 50 dp Facebook banner size and the banner placement id from resources.
        final AdView adView = new AdView(activity, activity.getString(R.string.fbAdsBanner), AdSize.BANNER_HEIGHT_50);
        Logger.log(TAG, "FB_Common_Baner_Local_FB");
        mBackground.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.log(TAG, "FB_onError => " + adError.getErrorMessage());
                // The container is hidden first, and AdmobHelper.loadBannerAd shows it again if
                // the AdMob banner loads into the same container.
                mBackground.setVisibility(View.GONE);
                //load admob banner now
                AdmobHelper.loadBannerAd(activity,mBackground);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.log(TAG, "FB_onAdLoaded" + ad.isAdInvalidated());
                mBackground.setVisibility(View.VISIBLE);
                // ad loaded and visible now.
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.log(TAG, "FB_onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.log(TAG, "FB_onLoggingImpression");
            }
        });
        adView.loadAd();
    }

//________________________INTERSTITIAL AD____________________________
    public static void loadInterstitialAd(final Activity activity) {

        // Replaces any previous instance; showInterstitialAd relies on this field being set.
        interstitialAd = new InterstitialAd(activity, activity.getString(R.string.fbAdsInter));
        Logger.log(TAG, "FB_Local_Inter_Local");
        interstitialAd.loadAd();

    }

    public static void showInterstitialAd(final Activity activity) {
        // With no Facebook interstitial created yet, control goes straight to AdMob at the else
        // branch.
        if (interstitialAd != null) {

            if (interstitialAd.isAdLoaded()) {
                // A loaded ad waits while the shared cooldown runs; when allowed, it starts the
                // same 20 second cooldown that AdmobHelper uses.
                if (AdmobHelper.canShowInterstitial){
                    AdmobHelper.adCooldownTimer =   new AdmobHelper.AdCooldownTimer(20000, 1000);
                    AdmobHelper.adCooldownTimer.start();
                    AdmobHelper.canShowInterstitial = false;
                    interstitialAd.show();
                  }

            } else {

                //fall back to admob, then free resources and reload
                AdmobHelper.showInterstitial();


                // A not-ready ad is destroyed and replaced by a fresh instance that starts
                // loading, so a later call may find it ready.
                interstitialAd.destroy();
                interstitialAd = null;
                interstitialAd = new InterstitialAd(activity, activity.getString(R.string.fbAdsInter));
                Logger.log(TAG, "FB_Local_Inter_Local");
                interstitialAd.loadAd();
            }
            // The listener attaches to whichever instance is current now, which may be the one
            // just recreated above.
            interstitialAd.setAdListener(new AbstractAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    Logger.log(TAG, "FB_Common_Inter_FailedToLoad" + adError.getErrorMessage());
                    // A Facebook load failure triggers an AdMob show attempt, which needs
                    // AdmobHelper.initInterstitial to have run.
                    AdmobHelper.showInterstitial();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Logger.log(TAG, "FB_Common_Inter_AdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Logger.log(TAG, "FB_Common_Inter_AdClosed");
                    // A click starts a new load on the same instance.
                    interstitialAd.loadAd();
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.log(TAG, "FB_onLoggingImpression" + ad.getPlacementId());
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    super.onInterstitialDisplayed(ad);

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                    // After dismissal a new instance is created and loaded; it gets its listener
                    // on the next showInterstitialAd call.
                    interstitialAd.destroy();
                    interstitialAd =null;
                    interstitialAd = new InterstitialAd(activity, activity.getString(R.string.fbAdsInter));
                    Logger.log(TAG, "FB_Local_Inter_Local");
                    interstitialAd.loadAd();
                }
            });
        } else {
            AdmobHelper.showInterstitial();
        }
    }

    // ____________________________NATIVE AD__________________________________
    public static void loadNativeAd(final Context context, final FrameLayout nativeAdContainer) {
        // Replacing the static field marks this as the current ad for the stale check in
        // onAdLoaded.
        nativeAd = new NativeAd(context, context.getString(R.string.fbAdsNative));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                Log.e(TAG, "FB_Native ad failed to load: " + error.getErrorMessage());

                //load admob native ad instead
                AdmobHelper.loadUnifiedNativeAd(context,nativeAdContainer);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(TAG, "FB_Native ad is loaded and ready to be displayed!");
                // If loadNativeAd ran again before this callback fired, the earlier ad is no
                // longer current and is ignored.
                if (nativeAd == null || nativeAd != ad) {
                    // Only the current ad gets displayed
                    return;
                }
                //----- populate ad view
                populateNativeAdView(context,nativeAd,nativeAdContainer);

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(TAG, "FB_Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(TAG, "FB_Native ad impression logged!");
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(TAG, "FB_Native ad finished downloading all assets.");
            }
        });
        nativeAd.loadAd();
    }

    // Setup view to show data from native ad
    private static void populateNativeAdView(Context context, NativeAd nativeAd, FrameLayout adContainer) {

        // Unregister last ad
        nativeAd.unregisterView();

        //add ad to view
        nativeAdView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.native_ad_layout_fb,adContainer,false);
        // Inflated with attachToRoot false and then added explicitly; the container is not cleared
        // first.
        adContainer.addView(nativeAdView);

        //find view ids
        AdIconView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and call-to-action are passed as clickable, so other text views do not
        // open the ad.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                nativeAdView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);


    }



}
