// Stand-in for Facebook Audience Network: what every ad tells about itself.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
    boolean isAdInvalidated();
}
