// Stand-in for Google Play's in-app billing helper, written for this app: a store that knows only
// the products a test adds, and lets a purchase through only for a product a test marked paid.
// Every other purchase flow answers "user cancelled". Results reach the listeners on the main
// thread, after the call that asked for them.
package com.android.vending.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String SIGNATURE = "stand-in-unsigned";

    // What the store knows. Filled only by the test hooks below; shared by all helpers.
    private static final Map<String, SkuDetails> sCatalogue = new HashMap<String, SkuDetails>();
    private static final List<Purchase> sOwned = new ArrayList<Purchase>();
    private static final Set<String> sPaid = new HashSet<String>();
    private static int sOrderCount = 0;

    private boolean mDebug = false;
    private volatile boolean mDisposed = false;
    private boolean mFlowLaunched = false;
    private int mRequestCode;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The key is not used: nothing here is signed or verified.
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed)
            return;
        logDebug("Starting setup.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        if (mDisposed)
            return;
        final Inventory inv = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            synchronized (IabHelper.class) {
                for (String sku : moreSkus) {
                    SkuDetails details = sCatalogue.get(sku);
                    if (details != null)
                        inv.mSkuMap.put(sku, details);
                }
            }
        }
        logDebug("Inventory query: " + inv.mSkuMap.size() + " known products.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * The purchases owned and not consumed yet, as a copy.
     */
    public List<Purchase> queryOwnedItems() {
        if (mDisposed)
            return new ArrayList<Purchase>();
        synchronized (IabHelper.class) {
            return new ArrayList<Purchase>(sOwned);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        if (mDisposed)
            return;
        mFlowLaunched = true;
        mRequestCode = requestCode;
        final IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (sPaid.contains(sku)) {
                sOrderCount++;
                String orderId = "GPA.STANDIN-" + sOrderCount;
                purchase = new Purchase(sku, orderId, act.getPackageName(), SIGNATURE);
                sOwned.add(purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            }
        }
        logDebug("Purchase flow for " + sku + ": " + result);
        final Purchase info = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /**
     * Removes the purchase from the owned items.
     */
    public void consume(Purchase purchase) throws IabException {
        if (mDisposed)
            return;
        synchronized (IabHelper.class) {
            if (purchase == null || !sOwned.remove(purchase)) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Item not owned: " + purchase);
            }
        }
        logDebug("Consumed " + purchase);
    }

    /**
     * @return true if the request code is the one of the current purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDisposed)
            return false;
        return mFlowLaunched && requestCode == mRequestCode;
    }

    public void dispose() {
        logDebug("Disposing.");
        mDisposed = true;
        mFlowLaunched = false;
    }

    // ---- test hooks ----

    public static synchronized void addProduct(String sku, String title, String price) {
        sCatalogue.put(sku, new SkuDetails(sku, title, price));
    }

    public static synchronized void addOwned(Purchase purchase) {
        sOwned.add(purchase);
    }

    public static synchronized void setPaid(String sku, boolean paid) {
        if (paid)
            sPaid.add(sku);
        else
            sPaid.remove(sku);
    }

    public static synchronized void reset() {
        sCatalogue.clear();
        sOwned.clear();
        sPaid.clear();
    }

    // Answers arrive on the main thread, after the call; a disposed helper answers nothing.
    private void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed)
                    answer.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebug)
            Log.d(TAG, msg);
    }
}
