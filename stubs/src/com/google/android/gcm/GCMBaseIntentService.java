// Stand-in for the GCM client library's GCMBaseIntentService, written for this app. It turns
// the GCM intents started at the app's service into the callbacks below.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra("error");
            if (regId != null) {
                onRegistered(context, regId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                // Every registration error, including SERVICE_NOT_AVAILABLE, goes straight to
                // onError in this stub and onRecoverableError is never called; the GCM library
                // instead calls onRecoverableError for that error and, when it returns true,
                // retries registration with backoff without calling onError.
                onError(context, error);
            } else {
                Log.w(TAG, "Registration intent without a result");
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            String from = intent.getStringExtra("from");
            if (from != null && !Arrays.asList(mSenderIds).contains(from)) {
                Log.w(TAG, "Ignoring message from unknown sender " + from);
                return;
            }
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                try {
                    onDeletedMessages(context, Integer.parseInt(total));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad total_deleted: " + total);
                }
            } else {
                onMessage(context, intent);
            }
        } else {
            Log.w(TAG, "Unexpected action: " + action);
        }
    }
}
