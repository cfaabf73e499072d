/*
 * Shows Google Mobile Ads (AdMob) banner, native and interstitial ads, and also holds small UI and
 * string helpers. Interstitial state lives in static fields shared with FacebookAdManager:
 * initInterstitial must create and load admobInterstitial before showInterstitial is used.
 * canShowInterstitial gates every interstitial show, and AdCooldownTimer sets it back to true 20
 * seconds after a show. Native ads go through loadUnifiedNativeAd, which fills an inflated layout
 * through populateUnifiedAdView and keeps the shown ad in unifiedNativeAd so it can be destroyed
 * when a newer one replaces it.
 */
package com.dorraro.photovideoeditor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.makvidmaker.photovideoeditor.R;

import java.util.NavigableMap;
import java.util.TreeMap;

public class AdmobHelper {


    /**
     * Created and first loaded in initInterstitial, then dereferenced without a null check by
     * showInterstitial, including when FacebookAdManager falls back to AdMob.
     */
    public static InterstitialAd admobInterstitial;
    public static AdRequest adRequest;
    public static AdCooldownTimer adCooldownTimer;
    /**
     * The native ad currently on screen; it is destroyed when the next loaded ad replaces it.
     */
    public static UnifiedNativeAd unifiedNativeAd;
    /**
     * Starts false and is set true by AdCooldownTimer.onFinish; each show, here or in
     * FacebookAdManager, clears it and starts a new cooldown.
     */
    public static boolean canShowInterstitial = false;


    //convert dp to pixels
    public static float dpToPx(Activity activity, float valueInDp) {
        // Scales by the screen density, so 16 dp at density 2.0 gives 32.0 px.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    //load admob banner add
    public static void loadBannerAd(Context context, final RelativeLayout mBackground){
        RelativeLayout p_layout = new RelativeLayout(context);
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AdSize.SMART_BANNER.getHeightInPixels(context), context.getResources().getDisplayMetrics());
        int heightInDp = (int) (heightPixels / Resources.getSystem().getDisplayMetrics().density);
        p_layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, heightInDp));

        AdView mAdView;
        mAdView = new AdView(context);
        // The AdView goes into the caller's container before loading; the listener below then
        // shows or hides that container depending on the load result.
        mBackground.addView(mAdView);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(context.getString(R.string.admob_banner_ads));
        Logger.log(FacebookAdManager.TAG, "Admob_Using Common Banner Local Ads ID");
        mAdView.loadAd(new AdRequest.Builder()
                .addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9")
                .build());

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reveal the container only once an ad has actually loaded.
                mBackground.setVisibility(View.VISIBLE);
                Logger.log(FacebookAdManager.TAG, "Admob_..............onAdLoaded...........................");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Hide the container on failure so no empty banner space is left on screen.
                mBackground.setVisibility(View.GONE);
                Logger.log(FacebookAdManager.TAG, "Admob_..............onAdFailedToLoad...........................");
            }
        });

    }

    //load unified native ad
    public static void loadUnifiedNativeAd(final Context mContext, final FrameLayout adCard){
        // The loader is built for the native unit id resource and hands each loaded ad to the
        // listener below.
        AdLoader.Builder builder = new AdLoader.Builder(mContext, mContext.getString(R.string.ad_native_unit_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // destroy the previously shown ad before replacing it
                if (AdmobHelper.unifiedNativeAd != null) {
                    AdmobHelper.unifiedNativeAd.destroy();
                }
                AdmobHelper.unifiedNativeAd = unifiedNativeAd;

                // mContext must be an AppCompatActivity, otherwise this cast throws
                // ClassCastException.
                UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) ((AppCompatActivity) mContext).getLayoutInflater().inflate(R.layout.ad_unified, null);
                populateUnifiedAdView(unifiedNativeAd, unifiedNativeAdView);
                // Clearing the card first keeps exactly one native ad view in it after each load.
                adCard.removeAllViews();
                adCard.addView(unifiedNativeAdView);
            }

        });
        //-----load ad
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

                Log.w(FacebookAdManager.TAG, "Admob_UnifiedNativeAdView_onAdFailedToLoad :" + errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.w(FacebookAdManager.TAG, "Admob_UnifiedNativeAdView_onAdLoaded");
            }

        }).build();
        adLoader.loadAd(new AdRequest.Builder().addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9").build());

    }

    //set up unified ad view
    private static void populateUnifiedAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // The asset views must be registered before the getters below are used, since each getter
        // returns the view set here.
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing optional asset is hidden: INVISIBLE keeps its layout space, while the icon
        // below uses GONE and collapses its space.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Binding the ad last links it to the asset views and texts already set up above.
        adView.setNativeAd(nativeAd);

    }


    //unit suffixes for large numbers
    private static final NavigableMap<Long, String> unitSuffixes = new TreeMap<Long, String>();
    static {
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    public static void showInterstitial(){
        // Needs initInterstitial to have run first, because admobInterstitial is used without a
        // null check.
        if (  admobInterstitial.isLoaded()) {

            // While the cooldown is running the loaded ad is kept and nothing is shown.
            if (canShowInterstitial) {
                // 20000 ms total with 1000 ms ticks, so onFinish re-enables interstitials 20
                // seconds after this show.
                adCooldownTimer = new AdCooldownTimer(20000, 1000);
                adCooldownTimer.start();
                canShowInterstitial = false;
                AdmobHelper.admobInterstitial.show();
                }
        } else {
            // When no ad is ready, this call only requests one, so a later call can show it.
            AdmobHelper.admobInterstitial.loadAd(new AdRequest.Builder()

                    .addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9")
                    .build());
        }

        // The listener is replaced on every call; reloading in onAdClosed means the next call
        // normally finds a loaded ad.
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                AdmobHelper.admobInterstitial.loadAd(new AdRequest.Builder()

                        .addTestDevice("C219720EFC0EEF220A2F09CFEBA983E9")
                        .build());

                Logger.log(FacebookAdManager.TAG, "Admob_In..onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log(FacebookAdManager.TAG, "Admob_In..onAdFailedToLoad " + errorCode);
            }

            @Override
            public void onAdOpened() {
                Logger.log(FacebookAdManager.TAG, "Admob_In..onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.log(FacebookAdManager.TAG, "Admob_In..onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                Logger.log(FacebookAdManager.TAG, "Admob_onAdLoaded In..");
            }

        });
    }

    public static void initInterstitial(Context context){
        admobInterstitial = new InterstitialAd(context);
        admobInterstitial.setAdUnitId(context.getString(R.string.admob_inter_ads));

        // The request is kept in the static adRequest field.
        adRequest = new AdRequest.Builder()
                .addTestDevice("DC34E60C063CEF46447196958B130B9A").build();

        admobInterstitial.loadAd(adRequest);

        Logger.print(FacebookAdManager.TAG, "Admob_Send New Ads Request................ :) ");

    }

    public static String encryptString(String string){
        EncryptScript encryptScript = new EncryptScript();
        String encryptedHash = null;
        try {
            // Returns null when encoding or encryption throws, so callers must handle a null
            // result.
            encryptedHash = EncryptScript.encode(encryptScript.encrypt(string));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedHash;
    }
    public static String decryptString(String string) {
        String decryptedHash = null;
        // A null input returns null without trying to decrypt; a decryption failure also gives
        // null.
        if (string != null) {
            DecriptScript decryptScript = new DecriptScript();
            try {
                decryptedHash = new String(decryptScript.decrypt(string));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return decryptedHash;
    }
    public static String decryptJsonString(String string){
        String decryptedHash = null;
        // Same contract as decryptString, but uses DecriptJsonScript: null in, or any exception,
        // gives null.
        if (string != null) {
            DecriptJsonScript decryptScript = new DecriptJsonScript();
            try {
                decryptedHash = new String(decryptScript.decrypt(string));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return decryptedHash;

    }

    /**
     * Cooldown that re-enables interstitials when it finishes; both ad managers create a fresh one
     * for each show.
     */
    public static class AdCooldownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public AdCooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Logger.log("onFinish..", "In..");
            // Ends the cooldown so the next show request from either manager may display an ad.
            AdmobHelper.canShowInterstitial = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Logs whole seconds left, e.g. 15400 ms left logs 15.
            Logger.log("COUNTER_TIME..", "" + millisUntilFinished / 1000);
        }
    }


    public  static void styleToolbarTitle(Toolbar toolbar, Activity context){
        // The toolbar builds its title view internally, so the loop finds it as the child TextView
        // whose text equals the toolbar title.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);

            if (child instanceof TextView) {
                final TextView textView = (TextView) child;
                if (textView.getText().equals(toolbar.getTitle())) {
                    AssetManager assetManager = context.getAssets();
                    // The font is loaded from the app's assets; the loop stops after the first
                    // match, so only one view is styled.
                    Typeface font = Typeface.createFromAsset(assetManager, "fonts/BebasNeue.otf");
                    textView.setTypeface(font);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                    break;
                }
            }
        }
    }

}
