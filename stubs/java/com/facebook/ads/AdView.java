// Stand-in for Facebook Audience Network: an empty banner view; every load fails with no fill,
// later on the main thread, to the listener set when loadAd was called.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd() {
        AdError.noFillLater(listener, this);
    }

    @Override public String getPlacementId() { return placementId; }

    @Override public boolean isAdInvalidated() { return false; }
}
