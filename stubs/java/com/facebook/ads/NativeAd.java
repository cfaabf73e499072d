// Stand-in for Facebook Audience Network: a native ad that never fills (no-fill error posted to
// the main thread); its texts stay null.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) { this.placementId = placementId; }

    public void setAdListener(NativeAdListener listener) { this.listener = listener; }

    public void loadAd() {
        AdError.noFillLater(listener, this);
    }

    public void unregisterView() {}

    /**
     * This stub registers nothing, unlike the Audience Network SDK, where this call makes the
     * given views clickable and tracks impressions for the ad.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView, List<View> clickableViews) {}

    public String getAdvertiserName() { return null; }
    public String getAdBodyText() { return null; }
    public String getAdSocialContext() { return null; }
    public boolean hasCallToAction() { return false; }
    public String getAdCallToAction() { return null; }
    public String getSponsoredTranslation() { return null; }

    @Override public String getPlacementId() { return placementId; }

    @Override public boolean isAdInvalidated() { return false; }
}
