/*
 * Routes named calls coming from page script to private methods of this class and sends their
 * answers back into the page. A caller passes bridgeCall a function name, a callback name and a
 * JSON argument array. The name is matched by reflection to a private method taking (String,
 * JSONArray). Methods that touch views, dialogs or activities post that work with runOnUiThread.
 * Answers go through bridgeReturn, which builds a script array literal and evaluates
 * ClientBridge.onCallbackResult in the activity's web view. Settings such as reminder, sound and
 * quality state live in the activity's private preferences, shared by the getters and setters
 * here.
 */
package com.pelnedor.android.xmen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.Util;
import com.android.vending.billing.google.SkuDetails;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge provides a bridge to the WebView and java code.
 */
public class JSBridge {
    private static final String TAG = "JSBridge";

    /**
     * One shared bridge; getInstance replaces it whenever it is asked for with a different
     * activity.
     */
    private static JSBridge sInstance = null;
    private MainActivity mActivity;
    private SharedPreferences mSharedPref;
    /**
     * Kept for the bridge's lifetime; every setter writes through it and calls commit, which
     * writes to disk before returning.
     */
    private SharedPreferences.Editor mSharedPrefEditor;

    /**
     * Returns the existing bridge for the same activity object; any other activity gets a new
     * bridge, so earlier holders keep a bridge bound to the old activity.
     */
    public static JSBridge getInstance(MainActivity activity) {
        // A recreated activity gets a bridge of its own, so callbacks reach its web view.
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new JSBridge(activity);
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private JSBridge(MainActivity activity) {
        mActivity = activity;

        // getPreferences with MODE_PRIVATE is the activity's own preference file, so the getters
        // that call it again read the same values as mSharedPref.
        mSharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
        mSharedPrefEditor = mSharedPref.edit();
    }

    /**
     * getDeclaredMethod searches only this class, so only its own methods with exactly (String,
     * JSONArray) parameters can be reached. bridgeCall and bridgeReturn do not match that
     * signature. Any method added later with that signature becomes callable from the page.
     */
    public void bridgeCall(String fnName, String callbackName, JSONArray jsonArr) {
        try {
            Method method = this.getClass().getDeclaredMethod(fnName, String.class, JSONArray.class);

            try {
                // A null jsonArr fails here inside the inner try, and ends as an "invoke failed"
                // log. Exceptions thrown by the target method arrive wrapped in an
                // InvocationTargetException and are caught the same way.
                LogUtil.d(TAG, String.format("Calling:%s [%s][%s]", fnName, jsonArr.toString(), callbackName));
                method.invoke(this, callbackName, jsonArr);
            } catch (Exception e) {
                LogUtil.e(TAG, "invoke failed:" + fnName);
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "Unimplemented function: " + fnName);
        }
    }

    /* JS bridge functions */
    private void exists(String callbackName, JSONArray jsonArr) {
        // Answers 1 when a bridge function named by argument 0 exists and 0 otherwise. A missing
        // argument also answers 0, because its JSONException falls into the same catch.
        try {
            this.getClass().getDeclaredMethod(jsonArr.getString(0), String.class, JSONArray.class);
            bridgeReturn(callbackName, "1");
        } catch (Exception e) {
            bridgeReturn(callbackName, "0");
        }
    }

    /**
     * Ignores its arguments and never answers the callback; the login itself runs on the UI
     * thread.
     */
    private void login(String callbackName, JSONArray jsonArr) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.loginToServer(true);
            }
        });
    }

    private void getStore(String callbackName, JSONArray jsonArr) {
        // The single quotes make the property reach the page as a script string literal inside the
        // result array.
        String store = "'" + GameProperties.getInstance().getProperty("game.billing") + "'";
        bridgeReturn(callbackName, store);
    }

    private void getPrices(String callbackName, JSONArray jsonArr) {
        Map<String, SkuDetails> skus = IAPManager.getInstance().getSkus();
        if (skus == null) {
            // Amazon: the prices reach the page through updateCrystalInfos.
            return;
        }
        // The dialog is only posted, and execution falls through. An empty map then still answers
        // the callback with an empty object "{}". Pressing OK sends the web view back one page.
        if (skus.isEmpty()) {
            // Display Error in dialog

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(com.pelnedor.android.xmen.lib.R.string.dialog_billing_not_available_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.getWebView().goBack();
                                }
                            });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });


        }

        try {

            JSONObject priceMap = new JSONObject();

            // Keys the result by SKU id, for example
            // {"id":{"localizedTitle":"…","localizedPrice":"…"}}.
            for (SkuDetails sku : skus.values()) {
                JSONObject tmpData = new JSONObject();
                tmpData.put("localizedTitle", sku.getTitle());
                tmpData.put("localizedPrice", sku.getPrice());
                priceMap.put(sku.getSku(), tmpData);
            }

            bridgeReturn(callbackName, priceMap.toString());
        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void getViewport(String callbackName, JSONArray jsonArr) {
        Context globalContext = mActivity.getApplicationContext();
        DisplayMetrics metrics = globalContext.getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Locale.US keeps the decimal point a dot. The keys are unquoted, so this is a script
        // object literal rather than strict JSON. For example, 1080x1920 at density 2.625 gives
        // "{w:1080, h:1920, dp:2.6}".
        String jsString = String.format(Locale.US, "{w:%d, h:%d, dp:%.1f}", width, height, density);
        LogUtil.d(TAG, "js string: " + jsString);
        bridgeReturn(callbackName, jsString);
    }

    private void getRemindersState(String callbackName, JSONArray jsonArr) {
        // Defaults to 1 when toggleReminders has never stored a state.
        String reminderState = "" + mSharedPref.getInt("reminderState", 1);
        bridgeReturn(callbackName, reminderState);
    }

    private void onTrackedEvent(String callbackName, JSONArray jsonArr) {
        try {
            String event = jsonArr.getString(0);
            LogUtil.d(TAG, "Tracking event:" + event);

            int stepId = 0;
            String stepName = null;
            String stepValue = null;

            // Arguments after the event name are optional and positional. Missing ones leave
            // stepId 0 and the name and value null.
            if (jsonArr.length() > 1) {
                // A non-integer string such as "2.5" throws NumberFormatException. It is not
                // caught here and surfaces in bridgeCall as an invoke failure, so nothing is
                // tracked.
                stepId = Integer.valueOf(jsonArr.getString(1));
                if (jsonArr.length() > 2) {
                    stepName = jsonArr.getString(2);
                    if (jsonArr.length() > 3) {
                        stepValue = jsonArr.getString(3);
                    }
                }
            }
            ((XMen) mActivity.getApplication()).getMarketingTracker().trackFunnel(event, stepId, stepName, stepValue);

            // Track tutorial completion separately.
            if (event.equals("tutorial_completion")) {
                ((XMen) mActivity.getApplication()).getMarketingTracker().trackTutorialCompletion(Integer.toString(stepId));
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    /**
     * Open a URL in the device default browser.
     */
    private void openURL(String callbackName, JSONArray jsonArr) {
        try {
            final String accessURL = jsonArr.getString(0);
            LogUtil.d(TAG, "open URL: " + accessURL);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Loading stops before the URL is handed to another app. CATEGORY_BROWSABLE
                    // limits the handlers to activities that accept browsable links. A null
                    // component lets the system choose the handler.
                    mActivity.getWebView().stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accessURL));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    mActivity.startActivity(intent);
                }
            });
        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void playMusic(String callbackName, JSONArray jsonArr) {
        try {
            // Sound maps the page's name to a numeric id held as text; unknown names are only
            // logged.
            String sound_id = Sound.getInstance().getBgmId(jsonArr.getString(0));
            if (sound_id != null) {
                final int bgm = Integer.parseInt(sound_id);
                // Used as the loop count when the page gives no second argument.
                int loopNum = -1;
                if (jsonArr.length() > 1) {
                    loopNum = jsonArr.getInt(1);
                }
                Sound.getInstance().playBGM(bgm, loopNum);
            } else {
                LogUtil.e(TAG, "No such BGM: " + jsonArr.getString(0));
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void playSFX(String callbackName, JSONArray jsonArr) {
        try {
            String sound_id = Sound.getInstance().getSeId(jsonArr.getString(0));
            if (sound_id != null) {
                final int sfx = Integer.parseInt(sound_id);
                Sound.getInstance().playSE(sfx);
            } else {
                LogUtil.e(TAG, "No such SE: " + jsonArr.getString(0));
            }

        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    // Runs on the bridge's own thread; a Dialog needs a Looper thread, so the dialogs are built on
    // the UI thread.
    private void purchase(String callbackName, JSONArray jsonArr) {
        try {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWebView().stopLoading();
                }
            });

            // The billing check happens on the calling thread while stopLoading is still only
            // queued.
            if (IAPManager.getInstance().isBillingSupported()) {
                String productId = jsonArr.getString(0);
                LogUtil.d(TAG, "Buying product Id: " + productId);

                // The callback name goes to the IAP manager with the product. Only a null result
                // from purchase triggers the "billing not available" dialog here.
                if (IAPManager.getInstance().purchase(productId, "inapp", "", callbackName) == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage(com.pelnedor.android.xmen.lib.R.string.dialog_billing_not_available_message)
                                    .setPositiveButton(android.R.string.ok, null);
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }

                LogUtil.d(TAG, "product Id: " + productId);
            } else {
                // With billing unsupported, a custom layout dialog is shown; its btnBillingOK
                // button only dismisses it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = new Dialog(mActivity);
                        dialog.setContentView(com.pelnedor.android.xmen.lib.R.layout.billingservicedialog);
                        dialog.setTitle(com.pelnedor.android.xmen.lib.R.string.dialog_billing);
                        dialog.setCancelable(true);
                        Button btnCancel = (Button) dialog.findViewById(com.pelnedor.android.xmen.lib.R.id.btnBillingOK);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void toggleReminders(String callbackName, JSONArray jsonArr) {
        try {
            int state = jsonArr.getInt(0);
            // Any nonzero state schedules using the object at index 1, while zero passes null. If
            // index 1 is missing, the JSONException skips the save below, so the stored state
            // keeps its old value.
            if (state != 0) {
                JSONObject timeList = jsonArr.getJSONObject(1);
                NotificationMGR.getInstance(mActivity).scheduleNotifications(timeList);
            } else {
                NotificationMGR.getInstance(mActivity).scheduleNotifications(null);
            }
            mSharedPrefEditor.putInt("reminderState", state);
            mSharedPrefEditor.commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void toggleAudio(String callbackName, JSONArray jsonArr) {
        try {
            int isOn = jsonArr.getInt(0);
            mSharedPrefEditor.putInt("user.pref.sound.state", isOn);
            mSharedPrefEditor.commit();
            // Only exactly 1 starts the player; any other value pauses it. The raw value is still
            // stored as given and returned unchanged by getAudioState.
            if (isOn == 1) {
                Sound.getInstance().startPlayer();
            } else {
                Sound.getInstance().pausePlayer();
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void getAudioState(String callbackName, JSONArray jsonArr) {
        // Defaults to 1 (sound on) until toggleAudio stores a value.
        bridgeReturn(callbackName, "" + mSharedPref.getInt("user.pref.sound.state", 1));
    }

    private void getAudioLevel(String callbackName, JSONArray jsonArr) {
        // Both levels default to 1.0 when never stored. If a put fails, the partly filled object
        // is still returned.
        float musicLevel = mSharedPref.getFloat("user.pref.sound.bgm", 1.0f);
        float sfxLevel = mSharedPref.getFloat("user.pref.sound.sfx", 1.0f);
        JSONObject jo = new JSONObject();
        try {
            jo.put("musicLevel", musicLevel);
            jo.put("sfxLevel", sfxLevel);
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }

        bridgeReturn(callbackName, jo.toString());
        return;
    }

    private void onMusicLevel(String callbackName, JSONArray jsonArr) {
        try {
            // Stores the level first so that updateVolume reads the new value.
            float musicLevel = (float) jsonArr.getDouble(0);
            mSharedPrefEditor.putFloat("user.pref.sound.bgm", musicLevel);
            mSharedPrefEditor.commit();

            Sound.getInstance().updateVolume();
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void onSFXLevel(String callbackName, JSONArray jsonArr) {
        try {
            // This only stores the level; no Sound call follows here.
            float sfxLevel = (float) jsonArr.getDouble(0);
            mSharedPrefEditor.putFloat("user.pref.sound.sfx", sfxLevel);
            mSharedPrefEditor.commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void copy(String callbackName, JSONArray jsonArr) {
        try {
            String text = jsonArr.getString(0);
            // Empty text leaves the clipboard untouched, but the callback is still answered.
            if (text.length() > 0) {
                // A thread may only prepare its Looper once.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
            // bridgeReturn with a single empty string sends "[,]" to the page.
            if (callbackName != null)
                bridgeReturn(callbackName, "");

        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void getQualityLevelMax(String callbackName, JSONArray jsonArr) {
        // Default 2 applies until onQualityLevelMax stores a value.
        int qualityLevel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.qualitymax", 2);
        bridgeReturn(callbackName, "" + qualityLevel);
    }

    private void onQualityLevelMax(String callbackName, JSONArray jsonArr) {
        try {
            int qualityLevel = jsonArr.getInt(0);
            mSharedPrefEditor.putInt("user.pref.qualitymax", qualityLevel);
            mSharedPrefEditor.commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void getQualityLevel(String callbackName, JSONArray jsonArr) {
        // Default 2 applies until onQualityLevel stores a value.
        int qualityLevel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.quality", 2);
        bridgeReturn(callbackName, "" + qualityLevel);
    }

    private void onQualityLevel(String callbackName, JSONArray jsonArr) {
        try {
            int qualityLevel = jsonArr.getInt(0);
            mSharedPrefEditor.putInt("user.pref.quality", qualityLevel);
            mSharedPrefEditor.commit();

            // Any level above 0 reports dp "2.0"; 0 or a negative level reports "1.0". For
            // example, level 0 posts {dp: "1.0"} to the game URL plus /rest/user/dp.json.
            float f = qualityLevel > 0 ? 2.0f : 1.0f;
            Map<String, String> params = new HashMap<String, String>();
            params.put("dp", "" + f);
            String gameEnv = GameProperties.getInstance().getProperty("game.url");
            Util.post(mActivity, gameEnv + "/rest/user/dp.json", params);
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSON exception: " + e.getMessage());
        }
    }

    private void rate(String callbackName, JSONArray jsonArr) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tries the market: scheme first. If no app handles it, the
                // ActivityNotFoundException falls back to the web store page.
                final String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        return;

    }

    //  JavaScript return values
    //-----------------------------------------------
    public void bridgeReturn(final String callbackName, String... args) {
        // A null or empty callback name, or the literal "@_@", means no reply is wanted, so
        // nothing is posted to the web view.
        if ((callbackName == null) || (callbackName.equals("@_@")) || (callbackName.equals(""))) {
            return;
        }

        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append("[");

        // Each argument is inserted raw and followed by a comma, so callers must pass ready script
        // literals. For example, ("1") becomes "[1,]", which script reads as a one-element array,
        // and no arguments give "[]".
        for (String arg : args) {
            sBuilder.append(arg + ",");
        }

        sBuilder.append("]");

        final String json = sBuilder.toString();
        // JSONObject.quote turns the callback name into a quoted, escaped string literal, so a
        // name like cb is embedded as "cb".
        final String quotedCallback = JSONObject.quote(callbackName);

        LogUtil.d(TAG, String.format("Calling:%s [%s]", callbackName, json));

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = mActivity.getWebView();
                // evaluateJavascript exists from KITKAT on; older versions run the same call
                // through a javascript: URL. Both run on the UI thread, where WebView calls must
                // be made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("ClientBridge.onCallbackResult(" + quotedCallback + ", " + json + ")", null);
                } else {
                    webView.loadUrl("javascript:ClientBridge.onCallbackResult(" + quotedCallback + ", " + json + ")");
                }
            }
        });
    }
}
