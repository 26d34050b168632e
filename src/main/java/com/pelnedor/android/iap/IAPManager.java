package com.pelnedor.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pelnedor.android.util.GameProperties;
import com.android.vending.billing.google.SkuDetails;

import java.util.Map;

/**
 * In-App Products manager.
 */
public class IAPManager {

    private static final String TAG = "IAPManager";

    public static final String BILLING_TYPE_GOOGLE = "google";
    public static final String BILLING_TYPE_AMAZON = "amazon";

    private static IAPManager mInstance = null;

    private Activity mActivity = null;
    private String mBillingType;
    private String mShopURL;
    private IAPObserver mObserver = null;
    private boolean mIsStopped;

    private IAPManager() {
    }

    /**
     * Gets the IAPManager instance. Creates it if not already created.
     * 
     * @return IAPManager instance.
     */
    public static synchronized IAPManager getInstance() {
        // Lazy creation, made safe for concurrent first calls by the synchronized method.
        if (mInstance == null) {
            mInstance = new IAPManager();
        }
        return mInstance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks cloning so the singleton stays unique.
        throw new CloneNotSupportedException();
    }

    /**
     * Initializes the IAPManager
     * 
     * @param activity
     *            The current activity.
     */
    public void init(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "Invalid activity!!!");
            return;
        }
        this.mIsStopped = false;
        // The observer is created only on the first init. Later calls keep the first activity and
        // observer, and only clear mIsStopped.
        if (this.mObserver == null) {
            this.mActivity = activity;
            GameProperties gameProps = GameProperties.getInstance();
            String game_url = gameProps.getProperty("game.url");
            String app_version = gameProps.getProperty("game.app.version");
            // For Google the shop URL is just game.url. Amazon appends its shop path below.
            this.mShopURL = game_url;
            // Trimmed so stray whitespace in the property still matches. Any value other than
            // google or amazon leaves mObserver null, so the delegating calls return null or
            // false.
            this.mBillingType = gameProps.getProperty("game.billing").trim();
            if (this.mBillingType.equals(BILLING_TYPE_GOOGLE)) {
                // do google init.
                this.mObserver = new GoogleIAPObserver(this.mActivity, true);
            } else if (this.mBillingType.equals(BILLING_TYPE_AMAZON)) {
                this.mObserver = new AmazonPurchaseObserver(this.mActivity);
                String shop_url_path = gameProps
                        .getProperty("game.url.iap.amazon.shop");
                // With app version "1.2" the URL ends in "?bgm=1&app_version=1.2".
                this.mShopURL = mShopURL + shop_url_path + "?bgm=1&app_version=" + app_version;
            }
            if (this.mObserver != null) {
                this.mObserver.onStart();
            }
        }
    }

    /**
     * Gets the shop url.
     * 
     * @return The url.
     */
    public String getShopURL() {
        return this.mShopURL;
    }

    /**
     * Call the onStart.
     */
    public void onStart() {
        Log.i(TAG, "onStart");
        // init() already started the observer, so onStart is forwarded only after an onStop.
        // Without this guard the observer would be started twice.
        if (this.mIsStopped) {
            this.mIsStopped = false;
            if (this.mObserver != null) {
                this.mObserver.onStart();
            }
        }
    }

    /**
     * Call the onStop.
     */
    public void onStop() {
        Log.i(TAG, "onStop");
        this.mIsStopped = true;
        if (this.mObserver != null) {
            this.mObserver.onStop();
        }
    }

    /**
     * Call the onPause.
     */
    public void onPause() {
        Log.i(TAG, "onPause");
        if (this.mObserver != null) {
            this.mObserver.onPause();
        }
    }

    /**
     * Call the onResume.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        if (this.mObserver != null) {
            this.mObserver.onResume();
        }
    }

    /**
     * Call the onDestroy.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (this.mObserver != null) {
            // mObserver is kept after destroy, so a later init() does not create a new one.
            this.mObserver.onDestroy();
        }
    }

    /**
     * Check if billing is supported.
     * 
     * @return The result.
     */
    public boolean isBillingSupported() {
        return this.mObserver == null ? false : this.mObserver.isBillingSupported();
    }

    /**
     * Get billing type.
     * 
     * @return
     *          "google" or "amazon".
     */
    public String getBillingType() {
        return this.mBillingType;
    }

    /**
     * Purchases product.
     * 
     * @param productId
     *            The product to buy.
     * @param itemType
     *            The item type.
     * @param developerPayload
     *            Payload data to identify the purchase.
     * @param callbackName
     *            The name of the callback called when the purchase is finished.
     * @return The result.
     */
    public String purchase(String productId, String itemType, String developerPayload, String callbackName) {
        // Null when no store is configured, the same failure value requestPurchase uses.
        return this.mObserver == null ? null : this.mObserver.requestPurchase(productId, itemType,
                developerPayload, callbackName);
    }

    /**
     * Handles the activity results.
     * 
     * @param requestCode
     *            The request code.
     * @param resultCode
     *            The result code.
     * @param data
     *            The extra data.
     * @return
     *            The result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False when there is no observer, so the activity handles the result itself.
        return (this.mObserver != null) ? this.mObserver.handleActivityResult(requestCode,
                resultCode, data) : false;
    }

    /**
     * Gets the price of some product.
     * 
     * @param itemId
     *            The product id.
     * @return
     *            The price of the item.
     */
    public String getLocalizedPrice(String itemId) {
        return this.mObserver.getSkuDetails(itemId).getPrice();
    }

    /**
     * Gets all skus.
     * 
     * @return
     *            Map with all skus.
     */
    public Map<String, SkuDetails> getSkus() {
        return this.mObserver.getSkus();
    }

}
