// Stand-in for Google Analytics: activity reports do nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * One shared instance; activity reports send nothing.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {}

    public static GoogleAnalytics getInstance(Context context) { return INSTANCE; }

    public void reportActivityStart(Activity activity) {}

    public void reportActivityStop(Activity activity) {}
}
