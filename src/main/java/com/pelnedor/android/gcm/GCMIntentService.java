/*
 * Receives Google Cloud Messaging callbacks and turns pushed or deleted-message events into a
 * toast and a status-bar notification. Registration and errors are only logged, while an
 * unregistration clears the server-registered flag through GCMManager when that flag was set. Both
 * notification paths depend on GCMManager holding an activity from its onCreate: without one
 * nothing is shown, and with one its class is the screen the notification reopens.
 */
package com.pelnedor.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.xmen.lib.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    public final static String CLASS_NAME = "com.pelnedor.android.gcm.GCMIntentService";
    /**
     * Create the GCMIntentService with our sender id
     */
    public GCMIntentService() {
        // Hands the sender id to the library base class, which registers against that sender;
        // GCMManager registers with the same value.
        super(GCMManager.SENDER_ID);
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogUtil.i("GCMBaseIntentService", "Device registered: regId = " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LogUtil.i("GCMBaseIntentService", "Device unregistered");
        // Only when the registered-on-server flag is set does GCMManager clear it; otherwise the
        // callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMManager.getInstance().unregister(context, registrationId);
        } else {
            LogUtil.i("GCMBaseIntentService", "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        LogUtil.i("GCMBaseIntentService", "Received message");
        if (intent != null) {
            // Reads the same "message" and "title" keys that GCMManager declares as EXTRA_MESSAGE
            // and EXTRA_TITLE; a missing extra comes back as null.
            String message = intent.getExtras().getString("message");
            String title = intent.getExtras().getString("title");
            // notifies user
            generateNotification(context, message, title);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        LogUtil.i("GCMBaseIntentService", "Received deleted messages notification");
        // Formats the gcm_deleted resource with the number of messages the server dropped, and
        // shows it under the app name as title.
        String message = getString(R.string.gcm_deleted, total);
        // notifies user
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        LogUtil.i("GCMBaseIntentService", "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        LogUtil.i("GCMBaseIntentService","Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        // Does nothing unless GCMManager holds an activity, because that activity's class is the
        // launch target built below.
        if (GCMManager.getInstance().getActivity() != null) {
            int icon = R.drawable.icon;
            long when = System.currentTimeMillis();
    
            // Posts a centered long toast through GCMManager's handler before the notification is
            // built.
            GCMManager.getInstance().displayMessage(context, message);
            
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(icon, message, when);
    
            String title = context.getString(R.string.app_name);
    
            Intent notificationIntent = new Intent(context, GCMManager.getInstance().getActivity().getClass());
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the top
            // instead of stacking a new one.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
    
            notification.setLatestEventInfo(context, title, message, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                
            // Both overloads use id 0, so a new notification replaces the one still shown rather
            // than adding a second.
            notificationManager.notify(0, notification); 
            
        }
    }

    /**
     * Same steps as the two-argument overload, except the caller supplies the title instead of the
     * app name.
     */
    private static void generateNotification(Context context, String message, String title) {
        if (GCMManager.getInstance().getActivity() != null) {
            int icon = R.drawable.icon;
            long when = System.currentTimeMillis();
    
            GCMManager.getInstance().displayMessage(context, message);
            
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(icon, message, when);
    
            Intent notificationIntent = new Intent(context, GCMManager.getInstance().getActivity().getClass());
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);
    
            notification.setLatestEventInfo(context, title, message, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                
            notificationManager.notify(0, notification); 
            
        }
    }
}
