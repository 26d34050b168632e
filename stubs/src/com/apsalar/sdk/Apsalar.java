// Stand-in for the Apsalar SDK, written for this app. Each call is only logged.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Apsalar {
    private static final String TAG = "Apsalar";

    private Apsalar() {
    }

    public static void setFBAppId(String fbAppId) {
        Log.i(TAG, "setFBAppId(" + fbAppId + ")");
    }

    /** The secret itself is not written to the log. */
    public static void startSession(Context context, String apiKey, String secret) {
        Log.i(TAG, "startSession(" + context + ", " + apiKey + ", "
                + (secret != null ? "<hidden>" : null) + ")");
    }

    public static void event(String name) {
        Log.i(TAG, "event(" + name + ")");
    }

    public static void event(String name, JSONObject args) {
        Log.i(TAG, "event(" + name + ", " + args + ")");
    }
}
