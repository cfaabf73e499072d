// Stand-in for Facebook Audience Network: a load error (here always the no-fill one, 1001).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** Posts the no-fill error to the main thread, to the listener held when the load was called. */
    static void noFillLater(AdListener l, Ad ad) {
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onError(ad, new AdError(NO_FILL_ERROR_CODE, "No fill")));
        }
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }
}
