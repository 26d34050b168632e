// Stand-in for the Google Analytics SDK's Tracker, written for this app. send logs the hit
// instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private volatile String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        String text = mTrackingId + " screen=" + mScreenName + " " + hit;
        if (mAnalytics.isDryRun()) {
            Log.i(TAG, "Dry run, not sent: " + text);
        } else {
            Log.i(TAG, "Hit: " + text);
        }
    }
}
