/*
 * Service started by the alarms that NotificationMGR sets. Each start logs the extras, takes a
 * partial wake lock, posts a notification showing the message extra that brings MainActivity
 * forward when tapped, and stops itself. Every notification uses the same id, so a new one
 * replaces the one still shown.
 */
package com.pelnedor.android.xmen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.pelnedor.android.util.LogUtil;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Kept for the legacy start path; since onStartCommand is overridden without calling super,
     * the framework does not also route through here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The system does not restart a killed service with a null intent, so handleIntent always
        // gets the Intent of a real start.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // The catch swallows the error thrown when no lock was ever taken or it is already
        // released.
        try {
            mWakeLock.release();
        } catch (Exception e) {

        }
    }

    private void handleIntent(Intent intent) {
        LogUtil.d(TAG, "Intent:" + intent); 

        Bundle extras = intent.getExtras();
        if (extras == null) {
            LogUtil.e(TAG, "Extras is null.");
            return;
        }

        for (String key: extras.keySet()) {
            Object value = extras.get(key);
            LogUtil.d(TAG, String.format("%s %s (%s)", key,  
                    value.toString(), value.getClass().getName()));
        }

        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A start before onDestroy releases the lock of the one before.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "NotificationService");
        mWakeLock.acquire();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.getBaseContext())
        .setSmallIcon(com.pelnedor.android.xmen.lib.R.drawable.icon)
        .setContentTitle("X-Men: Battle of the Atom")
        .setContentText(intent.getStringExtra("message"))
        .setAutoCancel(true);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        PendingIntent resultPendingIntent =
        		PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(42, mBuilder.build());

        // Stopping leads to onDestroy, which releases the wake lock just acquired.
        stopSelf();
    }


}
