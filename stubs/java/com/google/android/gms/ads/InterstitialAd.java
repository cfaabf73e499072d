// Stand-in for the Google Mobile Ads SDK: an interstitial that never fills (no-fill failure posted
// to the main thread); isLoaded stays false and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        AdListener.failLater(listener);
    }

    public boolean isLoaded() { return false; }

    public void show() {}
}
