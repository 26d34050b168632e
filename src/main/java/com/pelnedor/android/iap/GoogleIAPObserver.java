/*
 * Links the in-app billing helper to the game server and the game's JavaScript side. The
 * constructor starts helper setup, which runs asynchronously. If setup succeeds,
 * RequestProductsTask fetches product ids from the server, and its onPostExecute asks the store
 * for their details, which land in mSkuInfos before owned items are redeemed. requestPurchase
 * launches the store flow and stores the callback name; the purchase listener then hands the
 * result to redeemPurchase, which posts the receipt to the server, shows a toast, consumes on
 * success and returns "1" or "0" through JSBridge. onDestroy nulls mHelper, which each listener
 * checks before doing any work.
 */
package com.pelnedor.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.Util;
import com.pelnedor.android.xmen.JSBridge;
import com.pelnedor.android.xmen.MainActivity;
import com.pelnedor.android.xmen.XMen;
import com.pelnedor.android.xmen.lib.R;
import com.android.vending.billing.google.IabException;
import com.android.vending.billing.google.IabHelper;
import com.android.vending.billing.google.IabResult;
import com.android.vending.billing.google.Inventory;
import com.android.vending.billing.google.Purchase;
import com.android.vending.billing.google.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAPObserver for one store; of the lifecycle hooks only onDestroy does anything.
 */
public class GoogleIAPObserver implements IAPObserver {

    private static final String TAG = "GoogleIAPObserver";

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;
    /**
     * Values passed to JSBridge.bridgeReturn under mCallbackName: "0" when the server rejects the
     * purchase or its response can't be handled, "1" when the server accepts it.
     */
    private static final String CALLBACK_FAILURE = "0";
    private static final String CALLBACK_SUCCESS = "1";

    /**
     * Set to null by onDestroy; the listeners and handleActivityResult treat null as meaning the
     * helper has been disposed.
     */
    private IabHelper mHelper = null;
    private Activity mActivity = null;
    /**
     * Stays false until the setup listener reports success, and stays false if setup fails.
     */
    private boolean mIsBillingSupported = false;
    /**
     * Keyed by sku and filled only by the inventory query through putAll, so a later query
     * replaces entries with the same sku; getSkus hands out this same map.
     */
    private Map<String, SkuDetails> mSkuInfos = null;

    private IabHelper.QueryInventoryFinishedListener mProductQueryFinishedListener;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Non-null while a product fetch is running; it is cleared by onPostExecute and by onDestroy.
     */
    private RequestProductsTask mProductsTask = null;
    /**
     * Only one name is kept, the one from the latest requestPurchase; redeemPurchase reports to
     * whatever name is stored when it runs, including for owned items redeemed after the inventory
     * query.
     */
    private String mCallbackName = "";

    /**
     * Written on the task's worker thread in doInBackground and read on the UI thread in
     * onPostExecute, after the background work has finished.
     */
    private List<String> mSkuList = new ArrayList<String>();

    public GoogleIAPObserver(Activity activity, boolean isDebug) {
        // Create the helper, passing it our context and the public key to verify signatures with
        LogUtil.d(TAG, "Creating IAB helper.");
        this.mActivity = activity;
        this.mHelper = new IabHelper(activity, "");

        // enable debug logging
        this.mHelper.enableDebugLogging(isDebug);
        this.mSkuInfos = new HashMap<String, SkuDetails>();
        // Runs after queryInventoryAsync; a failed query leaves mSkuInfos unchanged and redeems
        // nothing.
        this.mProductQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;
                // Is it a failure?
                if (result.isFailure()) {
                    return;
                } else {
                    // ok
                    mSkuInfos.putAll(inv.mSkuMap);
                    // Redeeming owned items here delivers purchases that are still held by the
                    // account and not yet consumed, each through its own server post.
                    redeemOwned();
                }
            }
        };

        // Callback for when a purchase is finished
        this.mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                LogUtil.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                // if we were disposed of in the meantime, quit.
                if (mHelper == null)
                    return;
                // Only an OK response redeems the returned purchase; any other response besides
                // the already-owned case is only logged and no game callback is made.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    LogUtil.d(TAG, "Response OK");
                    redeemPurchase(purchase);
                } else if (result.getResponse() == 7) {
                    // item already owned
                    LogUtil.d(TAG, "Response already owned");
                    // The purchase object is not used here; every owned item is queried again and
                    // redeemed.
                    redeemOwned();
                }
            }
        };

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogUtil.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    mIsBillingSupported = false;
                } else {
                    // The flag is set before the disposed check, so it reflects setup success even
                    // if onDestroy ran in between.
                    mIsBillingSupported = true;
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                        return;
                    // IAB is fully set up. Now, request the product list from the game server.
                    LogUtil.d(TAG, "Setup successful. Querying Products.");
                    GameProperties gameProps = GameProperties.getInstance();
                    String game_url = gameProps.getProperty("game.url");
                    String app_version = gameProps.getProperty("game.app.version");
                    String products_url_path = gameProps
                            .getProperty("game.url.iap.google.products");
                    // With game.url "H", the products path "/p" and version "V", this gives
                    // "H/p?store=google&app_version=V".
                    String products_url = game_url + products_url_path + "?store=google&app_version="
                            + app_version;

                    // Prevents a second product fetch while one is still running.
                    if (mProductsTask == null) {
                        mProductsTask = new RequestProductsTask();
                        mProductsTask.execute(products_url);
                    }
                }
            }
        });
    }

    @Override
    public String requestPurchase(String productId, String itemType, String developerPayload,
            String callbackName) {
        // Only the "inapp" item type is accepted; otherwise null is returned, which
        // IAPManager.purchase passes back to its caller.
        if (mHelper != null && mActivity != null && itemType.equals("inapp")) {
            this.mCallbackName = callbackName;
            // The outcome comes back through handleActivityResult with RC_REQUEST and then
            // mPurchaseFinishedListener, so the tracking below runs as soon as the flow is
            // launched.
            mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener,
                    developerPayload);
            //Send tracking event to the MarketingTracker
            SkuDetails skuDetail = mSkuInfos.get(productId);
            // Needs productId to be in mSkuInfos, which is filled only after the inventory query
            // has finished.
            String localizedPrice = getSkuDetails(skuDetail.getSku()).getPrice();
            //Strip the currency symbol from localizedPrice so we'll have only the amount in number format.
            NumberFormat instance = NumberFormat.getCurrencyInstance();
            String currencySymbol = instance.getCurrency().getSymbol();
            // The symbol comes from the device's default locale: for "$1.99" with symbol "$", the
            // result is "1.99", and the currency code sent along also comes from that locale.
            localizedPrice = localizedPrice.replace(currencySymbol, "");
            XMen application = (XMen) mActivity.getApplication();
            application.getMarketingTracker().trackPurchaseStart(productId, localizedPrice,
                    instance.getCurrency().getCurrencyCode());
            // Any non-null value tells the caller the flow was launched.
            return "OK";
        }
        return null;
    }

    @Override
    public boolean isBillingSupported() {
        return this.mIsBillingSupported;
    }

    @Override
    public void onStart() {
        // nothing
    }

    @Override
    public void onStop() {
        // nothing
    }

    @Override
    public void onPause() {
        // nothing
    }

    @Override
    public void onResume() {
        // nothing
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            // Nulling after dispose makes pending setup, inventory and purchase listeners return
            // early.
            mHelper = null;
        }
        if (mProductsTask != null) {
            // cancel(true) may interrupt the fetch, and onPostExecute does not run for a cancelled
            // AsyncTask, so no inventory query starts afterwards.
            mProductsTask.cancel(true);
            mProductsTask = null;
        }
    }

    @Override
    public SkuDetails getSkuDetails(String sku) {
        return this.mSkuInfos.get(sku);
    }

    @Override
    public Map<String, SkuDetails> getSkus() {
        // Returns the live map rather than a copy, so later inventory results show up to holders
        // of it.
        return this.mSkuInfos;
    }

    void redeemOwned() {
        // Each returned purchase gets its own server post, toast and game callback.
        List<Purchase> purchaseList = mHelper.queryOwnedItems();
        for (Purchase purchase : purchaseList) {
            redeemPurchase(purchase);
        }
    }

    void redeemPurchase(Purchase purchase) {
        LogUtil.d(TAG, "Redeeming:" + purchase);
        GameProperties gameProps = GameProperties.getInstance();
        String game_url = gameProps.getProperty("game.url");
        String app_version = gameProps.getProperty("game.app.version");
        String purchase_url_path = gameProps.getProperty("game.url.iap.google.purchase");
        String purchase_url = game_url + purchase_url_path;

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_version", app_version);
        params.put("store", "google");
        params.put("product_id", purchase.getSku());
        params.put("transaction_id", purchase.getOrderId());
        params.put("json_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("package_name", mActivity.getPackageName());
        // The purchase URL is game.url plus the purchase path, with no query string; all seven
        // fields go in the post parameters.
        String response = Util.post(mActivity, purchase_url, params);

        try {
            JSONObject jObject = new JSONObject(response);
            // A response without "status" counts as failure.
            String status = jObject.optString("status", "fail");
            JSONObject jData = jObject.optJSONObject("data");
            if (status.equals("success")) {
                LogUtil.d(TAG, "Purchase successful!");
                // When the status is "success" but there is no "data" object, nothing is shown,
                // nothing is consumed and no callback is made.
                if (jData != null) {
                    String msg = jData
                            .optString("message");
                    // optString yields "" for a missing key, so the default completion text is
                    // used then.
                    if (msg == null || msg.equals(""))
                        msg = mActivity
                                .getResources()
                                .getString(
                                        R.string.dialog_billing_purchase_complete_message);
                    LogUtil.d(TAG, "ConsumeFinished::msg:" + msg);
                    Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    try {
                        // Consume given purchase
                        mHelper.consume(purchase);
                        //Send tracking event to the MarketingTracker
                        String localizedPrice = getSkuDetails(purchase.getSku()).getPrice();
                        //Strip the currency symbol from localizedPrice so we'll have only the amount in number format.
                        NumberFormat instance = NumberFormat.getCurrencyInstance();
                        String currencySymbol = instance.getCurrency().getSymbol();
                        localizedPrice = localizedPrice.replace(currencySymbol, "");
                        XMen application = (XMen) mActivity.getApplication();
                        application.getMarketingTracker().trackPurchase(purchase.getOrderId(), purchase.getPackageName(), purchase.getSku(),
                                localizedPrice, instance.getCurrency().getCurrencyCode());
                    } catch (IabException e) {
                        e.printStackTrace();
                    }

                    // Call the game callback
                    MainActivity mainActivity = (MainActivity) mActivity;
                    JSBridge jsBridge = JSBridge.getInstance(mainActivity);
                    jsBridge.bridgeReturn(this.mCallbackName, CALLBACK_SUCCESS);
                }
            } else {
                LogUtil.d(TAG, "Purchase failed!");
                // On failure the message is read from the top-level object, while the success path
                // reads it from "data".
                String msg = jObject.optString("message");
                if (msg == null || msg.equals(""))
                    msg = mActivity.getResources().getString(
                            R.string.dialog_billing_purchase_cancel_message);
                LogUtil.d(TAG, "ConsumeFinished::msg:" + msg);
                Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Call the game callback
                MainActivity mainActivity = (MainActivity) mActivity;
                JSBridge jsBridge = JSBridge.getInstance(mainActivity);
                jsBridge.bridgeReturn(this.mCallbackName, CALLBACK_FAILURE);
            }
        } catch (Exception ex) {
            // A response that is not valid JSON ends here and is reported as failure with the
            // default cancel text.
            LogUtil.d(TAG, "Purchase failed!");
            String msg = mActivity.getResources().getString(
                    R.string.dialog_billing_purchase_cancel_message);
            LogUtil.d(TAG, "ConsumeFinished::msg:" + msg);
            Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Call the game callback
            MainActivity mainActivity = (MainActivity) mActivity;
            JSBridge jsBridge = JSBridge.getInstance(mainActivity);
            jsBridge.bridgeReturn(this.mCallbackName, CALLBACK_FAILURE);
        }

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper decides whether the result belongs to its purchase flow; once disposed, false
        // is returned.
        return mHelper != null ? mHelper.handleActivityResult(requestCode, resultCode, data)
                : false;
    }

    // Task to get products information
    private class RequestProductsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first URL is used.
            String product_url = urls[0];
            String response = Util.get(mActivity, product_url, null);
            // A null response returns false before any parsing; onPostExecute ignores the result
            // and looks only at mSkuList.
            if (response == null)
                return false;
            try {
                LogUtil.i(TAG, "Google products: " + response);
                JSONObject jObject = new JSONObject(response);
                String status = jObject.optString("status", "fail");
                JSONArray jData = jObject.optJSONArray("data");
                if (status.equals("success")) {
                    if (jData != null) {
                        int total_products = jData.length();
                        for (int i = 0; i < total_products; i++) {
                            // getJSONObject and getString throw when an element or its product_id
                            // is missing; ids added before that stay in mSkuList.
                            JSONObject jElement = jData.getJSONObject(i);
                            String product_id = jElement
                                    .getString("product_id");
                            mSkuList.add(product_id);
                        }
                    }
                } else {
                    // For a non-success status no ids are added, so no inventory query follows.
                    String msg = jObject
                            .optString("message");
                    if (msg == null || msg.equals(""))
                        msg = mActivity.getResources().getString(
                                R.string.dialog_billing_purchase_cancel_message);
                    // Toasts must be shown on the UI thread
                    final String message = msg;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mProductsTask = null;
            // Runs on the UI thread and queries the store, details included, only when at least
            // one id was loaded.
            if (mSkuList.size() > 0) {
                mHelper.queryInventoryAsync(true, mSkuList, mProductQueryFinishedListener);
            }
        }
    }
}
