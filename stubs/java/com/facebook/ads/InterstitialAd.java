// Stand-in for Facebook Audience Network: an interstitial that never fills (no-fill error posted
// to the main thread); isAdLoaded stays false and show does nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public InterstitialAd(Context context, String placementId) { this.placementId = placementId; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd() {
        AdError.noFillLater(listener, this);
    }

    public boolean isAdLoaded() { return false; }

    public boolean show() { return false; }

    public void destroy() {}

    @Override public String getPlacementId() { return placementId; }

    @Override public boolean isAdInvalidated() { return false; }
}
