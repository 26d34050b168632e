// Stand-in for the GCM client library's GCMRegistrar, written for this app. There is no push
// service here: register makes a local registration id and hands it to the app's GCM intent
// service the way GCM would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Logs the device's API level; nothing is required of the device here. */
    public static void checkDevice(Context context) {
        Log.v(TAG, "checkDevice: API level " + Build.VERSION.SDK_INT);
    }

    /** Logs a warning for each GCM action that has no service declared in this package. */
    public static void checkManifest(Context context) {
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            if (findService(context, action) == null) {
                Log.w(TAG, "checkManifest: no service declared for " + action
                        + " in " + context.getPackageName());
            }
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Makes and stores a new registration id, then hands it to the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String regId = "stub-" + UUID.randomUUID();
        Log.v(TAG, "register: senders " + String.join(",", senderIds) + ", id " + regId);
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    /** Clears the registration id and tells the app's GCM service it was unregistered. */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        Log.v(TAG, "unregister: id " + regId);
        prefs(context).edit().remove(KEY_REG_ID).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, regId);
        deliver(context, intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    /** register holds no receiver or other resource here, so there is nothing to release. */
    public static void onDestroy(Context context) {
        Log.v(TAG, "onDestroy");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ComponentName findService(Context context, String action) {
        Intent query = new Intent(action);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        ServiceInfo info = services.get(0).serviceInfo;
        return new ComponentName(info.packageName, info.name);
    }

    private static void deliver(Context context, Intent intent) {
        ComponentName service = findService(context, intent.getAction());
        if (service == null) {
            Log.w(TAG, "No service declared for " + intent.getAction() + "; result dropped");
            return;
        }
        intent.setComponent(service);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "Could not start " + service.getClassName(), e);
        }
    }
}
