package com.pelnedor.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnedor.android.util.LogUtil;
import com.google.android.gcm.GCMRegistrar;

/**
 * Process-wide singleton that ties GCM registration to the activity passed to onCreate. A later
 * onCreate replaces that activity.
 */
public class GCMManager {
    private static volatile GCMManager instance = null;
    private static String TAG = "GCMManager";
    
    /**
     * Google API project id registered to use GCM.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";

    private Activity mActivity;
    private Context mApplicationContext;
    private Handler mHandler;

    private GCMManager() {
        mActivity = null;
        mApplicationContext = null;
        // Handler() binds to the looper of the thread that first calls getInstance. That thread
        // must have a looper, and displayMessage's toasts run on it.
        mHandler = new Handler();
    }
    
    /**
     * An instance of GCMManager be retrieved by calling getInstance().
     */
    public static GCMManager getInstance() {
        if (instance == null) {
            synchronized (GCMManager.class) {
                if (instance == null) {
                    instance = new GCMManager();
                }
            }
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so only one instance exists.
        throw new CloneNotSupportedException();
    }
    
    public void onCreate(Activity activity) {
        LogUtil.v(TAG, "onCreate");
        if (activity == null) {
            LogUtil.w(TAG, "onCreate::invalid activity");
        } else {
            mActivity = activity;
            mApplicationContext = activity.getApplicationContext();
            // Registration starts only once an application context is known.
            processPush();
        }
    }

    public void onDestroy() {
        LogUtil.v(TAG, "onDestroy");
        if (mApplicationContext != null) {
            GCMRegistrar.onDestroy(mApplicationContext);
        }       
    }

    public Activity getActivity() {
        return mActivity;
    }
 
    private void processPush() {
        if (mApplicationContext != null) {
            if (isPushEnabled()) {
                LogUtil.v(TAG, "Push is enabled");
                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(mApplicationContext);
                // Make sure the manifest was properly set.
                GCMRegistrar.checkManifest(mApplicationContext);
                final String regId = GCMRegistrar.getRegistrationId(mApplicationContext);
                LogUtil.i(TAG, "Registration ID: " + regId);
                // An empty id means nothing is stored. The new id arrives later in
                // GCMIntentService.onRegistered.
                if (regId.equals("")) {
                    // Automatically registers application on startup.
                    GCMRegistrar.register(mApplicationContext, SENDER_ID);
                }
            } else {
                LogUtil.v(TAG, "Push is disabled, so unregistering...");
                // While push is disabled, every onCreate unregisters again.
                GCMRegistrar.unregister(mApplicationContext);
            }
        }
    }

    
    public void unregister(Context context, String regId) {
    	// Only the local registered-on-server flag is changed; no request is sent.
    	GCMRegistrar.setRegisteredOnServer(context, false);
    }

    // push is enabled unless the stored reminder state says otherwise
    public boolean isPushEnabled() {
        // With no activity, push counts as enabled. Otherwise reminderState 1, the default when
        // unset, enables it, and any other value disables it.
        return mActivity == null || 
                mActivity.getPreferences(Context.MODE_PRIVATE).getInt("reminderState", 1) == 1;
    }
    
    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    public void displayMessage(Context context, final String message) {
        if (mApplicationContext != null) {
            if (mHandler != null) {
                // Posted so the toast runs on the handler's thread, even when called from the
                // intent service's worker thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mApplicationContext, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }
    }
}
