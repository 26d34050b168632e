/*
 * Routes marketing and analytics calls to up to three SDKs: Google Analytics, Apsalar, and Ignite
 * through AGConnect. Each one is switched on by a marketing.<name>.enabled property. initialize
 * builds the single instance from the Application, and getInstance returns it, or null before
 * that. fireOffMarketingSDK must run before anything sends data, because it alone sets the enabled
 * flags and starts the Apsalar and Ignite sessions; onStart then builds the Google Analytics
 * tracker that trackView and trackPurchase use. Lifecycle and tracking methods reach only the SDKs
 * whose flag is set, and trackPurchase does its sends on a new thread.
 */
package com.pelnedor.android.xmen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.aeriagames.android.AGConnect;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.apsalar.sdk.Apsalar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingTracker implements IMarketingTracker
{
    private static final String TAG = "MarketingTracker";
    
    /**
     * Set once by initialize and never replaced; getInstance returns null until then.
     */
    private static MarketingTracker sInstance = null;
    
    private boolean             mIsStopped = false;
    
    private Application         mThisApp = null;
    private Context             mApplicationContext = null;
    
    /**
     * Each flag stays false until fireOffMarketingSDK finds its property true, and nothing in this
     * class sets one back to false.
     */
    private boolean             mIsGAEnabled = false;
    private boolean             mIsAdxEnabled = false;
    private boolean             mIsIgniteEnabled = false;
    private boolean             mIsApsalarEnabled = false;

    /**
     * The activity passed to fireOffMarketingSDK, used as the context for the Apsalar session, the
     * first-launch setting and Ignite setup.
     */
    MainActivity                mMainActivity = null;
    /**
     * Null until the first onStart after Google Analytics is enabled; each later onStart replaces
     * it with a new tracker.
     */
    Tracker                     mGoogleTracker = null;
    
    private MarketingTracker(Application pApp)
    {
        mThisApp = pApp;
        mApplicationContext = mThisApp.getApplicationContext();
    }
    
    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer one from each building an instance.
     * Calls after the first keep the first Application and ignore their argument.
     */
    public static void initialize(Application pApp)
    {
        LogUtil.i(TAG, "Initializing...");
        if(sInstance == null)
        {
            synchronized(MarketingTracker.class)
            {
                if(sInstance == null)
                    sInstance = new MarketingTracker(pApp);
            }
        }
    }

    public static MarketingTracker getInstance()
    {
        return sInstance;
    }

    // -------------------
    // Activity Lifecycle
    // -------------------
    
    @Override
    public void onDestroy(Activity act)
    {
        // Do nothing
    }

    @Override
    public void onPause(Activity act)
    {
        // Do nothing
    }

    @Override
    public void onResume(Activity act)
    {
        // Do nothing
    }

    /**
     * Before fireOffMarketingSDK has run, both flags below are still false, so this only logs and
     * clears mIsStopped.
     */
    @Override
    public void onStart(Activity act)
    {
        LogUtil.i(TAG, "onStart");
        if(mIsStopped)
        {
            mIsStopped = false;
        }

        if(mIsIgniteEnabled && act != null)
        {
            AGConnect.onActivityStart(act);
        }

        if (mIsGAEnabled && act != null)
        {
            // The tracker is built from the application context; act is only checked for null.
            mGoogleTracker = GoogleAnalytics.getInstance(mApplicationContext).newTracker("UA-XXXXXXXX-X");
        }
    }

    @Override
    public void onStop(Activity act)
    {
        LogUtil.i(TAG, "onStop");
        mIsStopped = true;
        if(mIsIgniteEnabled && act != null)
        {
            AGConnect.onActivityStop(act);
        }
    }

    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data)
    {
        // Hands every result to AGConnect while Ignite is on, without looking at requestCode.
        if(mIsIgniteEnabled && act != null)
        {
            AGConnect.onActivityResult(act, requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only on the first call for this app's preferences. The flag defaults to true
     * when missing and is then stored as false, so every later call, in any session, returns
     * false, and checking it uses up the first-start state.
     */
    public boolean isFirstStart()
    {
        SharedPreferences settings = mApplicationContext.getSharedPreferences("user.pref.firststart", Context.MODE_PRIVATE);
        boolean isFirstStart = settings.getBoolean("user.pref.firststart", true);

        if(isFirstStart)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("user.pref.firststart", false);
            // commit writes synchronously, so the false is stored before true is returned.
            editor.commit();
        }
        
        return isFirstStart;        
    }
    
    /**
     * Let's beginTracking.
     *
     * Ignite - Initialize
     */
    @Override
    public void fireOffMarketingSDK(Activity activity)
    {
        LogUtil.i(TAG, "Fire marketing tracking");

        // Throws ClassCastException when the activity is not a MainActivity.
        mMainActivity = (MainActivity)activity;

        // Boolean.valueOf is true only for the text true in any letter case; a missing or other
        // value gives false, and property values below are parsed the same way.
        Boolean debug_mode = Boolean.valueOf(GameProperties.getInstance(activity).getProperty("game.debug"));

        // Check to see which marketing SDK's are enabled, set local properties
        for(String key : GameProperties.getInstance().getPropertyNames())
        {
            if(key.startsWith("marketing.") && key.endsWith(".enabled"))
            {
                if(Boolean.valueOf(GameProperties.getInstance().getProperty(key, "false")))
                {
                    // Strips the fixed prefix and suffix: marketing.ga.enabled, 20 chars, gives
                    // substring(10, 12), which is ga. Names other than ga, apsalar and ignite are
                    // only logged.
                    String marketing_platform = key.substring("marketing.".length(), key.length() - ".enabled".length());
                    LogUtil.d(TAG, "Found enabled marketing SDK: " + marketing_platform);

                    if(marketing_platform.equals("ga"))
                    {
                        // In debug mode, dry run makes Google Analytics build hits without sending
                        // them.
                        if(mMainActivity != null && debug_mode)
                        {
                            GoogleAnalytics.getInstance(mMainActivity).setDryRun(true);
                        }
                        mIsGAEnabled = true;
                        continue;
                    }
                    else if(marketing_platform.equals("apsalar"))
                    {
                        mIsApsalarEnabled = true;

                        String fbId = GameProperties.getInstance().getProperty("marketing.apsalar.fbid");

                        String testClientID = GameProperties.getInstance().getProperty("marketing.apsalar.testclientid");
                        String testClientSecret = GameProperties.getInstance().getProperty("marketing.apsalar.testclientsecret");

                        String clientID = GameProperties.getInstance().getProperty("marketing.apsalar.clientid");
                        String clientSecret = GameProperties.getInstance().getProperty("marketing.apsalar.clientsecret");

                        Apsalar.setFBAppId(fbId);

                        // Launch Apsalar session
                        if (debug_mode)
                        {
                            Apsalar.startSession(mMainActivity, testClientID, testClientSecret);
                        }
                        else
                        {
                            Apsalar.startSession(mMainActivity, clientID, clientSecret);
                        }

                        // The first-launch marker is a device-wide system setting, apart from this
                        // app's preferences, so it is tracked independently of isFirstStart. At 0
                        // it is set to 1 and First_Launch is sent once; Launch below is sent on
                        // every call with Apsalar on.
                        int isFirstLaunch = Settings.System.getInt(mMainActivity.getApplicationContext().getContentResolver(), "com.aeriagames.apsalar_first_launch", 0);

                        if (isFirstLaunch == 0)
                        {
                            Settings.System.putInt(mMainActivity.getApplicationContext().getContentResolver(), "com.aeriagames.apsalar_first_launch", 1);
                            Apsalar.event("First_Launch");
                        }
                        
                        Apsalar.event("Launch");
                    }
                    else if(marketing_platform.equals("ignite"))
                    {
                        LogUtil.d(TAG, "Starting Ignite");
                        mIsIgniteEnabled = true;

                        String gameName = GameProperties.getInstance().getProperty("marketing.ignite.gamename");
                        String gameCode = GameProperties.getInstance().getProperty("marketing.ignite.gamecode");
                        String clientId = GameProperties.getInstance().getProperty("marketing.ignite.clientid");
                        String clientSecret = GameProperties.getInstance().getProperty("marketing.ignite.clientsecret");

                        // This local TAG hides the field, so the lines below log under their own
                        // tag.
                        String TAG = "MobileIgnite";
                        LogUtil.v(TAG, "gameName: " + gameName);
                        LogUtil.v(TAG, "gameCode: " + gameCode);
                        LogUtil.v(TAG, "clientId: " + clientId);
                        // The secret itself is never written to the log
                        LogUtil.v(TAG, "clientSecret: " + (clientSecret != null ? "<hidden>" : null));
                        LogUtil.v(TAG, "sandBoxMode: " + debug_mode);

                        // debug_mode goes in as the sandbox flag logged above.
                        AGConnect.initialize(mMainActivity, gameName, gameCode, debug_mode);
                        continue;
                    }
                }
            }
        }

        if(mIsGAEnabled && activity != null && debug_mode)
        {
            GoogleAnalytics.getInstance(activity).setDryRun(true);
        }
    }

    @Override
    public void trackView(Activity activity, String pageTitle)
    {

        // Sends only after onStart has built the tracker; the screen name stays set on the
        // tracker, so later hits from it carry it too.
        if(mIsGAEnabled && mGoogleTracker != null && pageTitle != null)
        {
            mGoogleTracker.setScreenName(pageTitle);
            mGoogleTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    
    @Override
    public void trackFunnel(String eventName, int stepId, String stepName, String stepValue)
    {
        if(mIsIgniteEnabled)
        {
            // Forwards unchanged, and only while Ignite is on.
            AGConnect.trackGameFunnelWithName(eventName, stepId, stepName, stepValue);
        }
    }
    
    @Override
    public void trackPurchaseStart(String item_name, String item_cost, String currencyCode)
    {
        LogUtil.i(TAG, "trackPurchaseStart");

        String purchaseEventName = String.format("PurchaseStart. productId: %s, price: %s, currency: %s", item_name, item_cost, currencyCode);
        LogUtil.i(TAG, purchaseEventName);
        // A price with no digits leaves an empty string. parseDouble then throws
        // NumberFormatException, which the JSONException handler does not catch.
        String cleanItemCost = toPlainNumber(item_cost);

        // Only Ignite gets the start event. item_name fills both name and ID, and the cleaned
        // price is sent as a number, so US$4.99 becomes 4.99.
        if(mIsIgniteEnabled)
        {
            LogUtil.d(TAG, "Mobile Ignite trackPurchaseStart");

            try
            {
                JSONObject purchaseJOb = new JSONObject();
                purchaseJOb.put("Item_Name", item_name);
                purchaseJOb.put("Item_ID", item_name);
                purchaseJOb.put("Currency_Code", currencyCode);
                purchaseJOb.put("Item_Cost", Double.parseDouble(cleanItemCost));

                AGConnect.trackAppPurchaseStart(purchaseJOb);
            }
            catch(JSONException jsoe)
            {
                jsoe.printStackTrace();
            }
        }
    }

    /**
     * Keeps only digits and the decimal separator, so "US$4.99" and "4,99 €" become "4.99" and
     * "1.234,56 €" becomes "1234.56": a separator followed by another, or a comma followed by three
     * last digits, groups thousands.
     */
    private static String toPlainNumber(String price)
    {
        // Trace of 1.234,56 €: the first step keeps 1.234,56; the second drops the dot because
        // another separator follows; the third leaves the comma since only two digits follow it;
        // the last turns the comma into a dot, giving 1234.56. A single dot is never removed, so
        // 1.234 stays 1.234.
        return price.replaceAll("[^0-9.,]+", "").replaceAll("[.,](?=[0-9]*[.,])", "")
                .replaceAll(",(?=[0-9]{3}$)", "").replace(',', '.');
    }

    @Override
    public void trackPurchase(final String orderId, final String packageName, final String productId, final String price, final String currency)
    {
        // Each call starts its own thread, so the caller isn't blocked; the flags and
        // mGoogleTracker are read when the thread runs. Sends go in the order Google Analytics,
        // Apsalar, Ignite, and a parse failure in one branch skips the branches after it.
        new Thread()
        {
            @Override
            public void run()
            {
                LogUtil.i(TAG, "====track purchase====");

                LogUtil.i(TAG, String.format("orderId: %s, packageName: %s, productId: %s, price: %s, currency: %s",
                        orderId, packageName, productId, price, currency));
                LogUtil.i(TAG, "====--------------====");

                // A parse failure here ends only this thread.
                String cleanPrice = toPlainNumber(price);

                if (mIsGAEnabled)
                {
                    // The transaction and item hits share orderId, so the item is linked to the
                    // transaction. Revenue and item price are both the full price, with quantity 1
                    // and zero tax and shipping.
                    mGoogleTracker.send(new HitBuilders.TransactionBuilder()
                            .setTransactionId(orderId)
                            .setAffiliation("Google Play In-App Store")
                            .setRevenue(Double.parseDouble(cleanPrice))
                            .setTax(0)
                            .setShipping(0)
                            .setCurrencyCode(currency)
                            .build());

                    mGoogleTracker.send(new HitBuilders.ItemBuilder()
                            .setTransactionId(orderId)
                            .setName(packageName)
                            .setSku(productId)
                            .setCategory("X-Coins")
                            .setPrice(Double.parseDouble(cleanPrice))
                            .setQuantity(1)
                            .setCurrencyCode(currency)
                            .build());
                }

                if (mIsApsalarEnabled)
                {
                    try
                    {
                        JSONObject purchaseJOb = new JSONObject();
                        purchaseJOb.put("Item_ID", productId);
                        purchaseJOb.put("Currency_Code", currency);
                        purchaseJOb.put("Item_Cost", Double.parseDouble(cleanPrice));

                        Apsalar.event("purchase", purchaseJOb);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (mIsIgniteEnabled)
                {
                    try
                    {
                        JSONObject purchaseJOb = new JSONObject();
                        // productId fills both name and ID here, while trackPurchaseStart uses
                        // item_name.
                        purchaseJOb.put("Item_Name", productId);
                        purchaseJOb.put("Item_ID", productId);
                        purchaseJOb.put("Currency_Code", currency);
                        purchaseJOb.put("Item_Cost", Double.parseDouble(cleanPrice));

                        AGConnect.trackAppPurchaseComplete(purchaseJOb);
                    }
                    catch (JSONException jsoe)
                    {
                        jsoe.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void trackRegistration(String... strValues)
    {
        // Do nothing
    }

    @Override
    public void trackTutorialCompletion(String... strValues)
    {
        // Ignores its arguments and sends one fixed Apsalar event.
        if(mIsApsalarEnabled)
        {
            LogUtil.d("Apsalar", "tutorial_completion");
            Apsalar.event("tutorial_completion");
        }
    }

    @Override
    public void trackLevelUp(String... strValues)
    {
        // Do nothing
    }

}
