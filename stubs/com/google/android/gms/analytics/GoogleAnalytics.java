// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (not served by
// Maven Central; a Google service not rebuilt here): takes the calls and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setDryRun(boolean dryRun) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
