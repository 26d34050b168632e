// Stand-in for the AGConnect (Ignite) SDK, written for this app. Each call is only logged.
package com.aeriagames.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public final class AGConnect {
    private static final String TAG = "AGConnect";
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private AGConnect() {
    }

    public static void initialize(Context context, String gameName, String gameCode,
            boolean sandbox) {
        Log.i(TAG, "initialize(" + context + ", " + gameName + ", " + gameCode + ", "
                + sandbox + ")");
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart(" + activity + ")");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop(" + activity + ")");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        Log.i(TAG, "onActivityResult(" + activity + ", " + requestCode + ", " + resultCode
                + ", " + data + ")");
    }

    public static void trackGameFunnelWithName(String name, int value, String name2,
            String value2) {
        Log.i(TAG, "trackGameFunnelWithName(" + name + ", " + value + ", " + name2 + ", "
                + value2 + ")");
    }

    public static void trackAppPurchaseStart(JSONObject purchase) {
        Log.i(TAG, "trackAppPurchaseStart(" + purchase + ")");
    }

    public static void trackAppPurchaseComplete(JSONObject purchase) {
        Log.i(TAG, "trackAppPurchaseComplete(" + purchase + ")");
    }

    /** A random id made once per process. */
    public static String deviceId() {
        return DEVICE_ID;
    }
}
