package com.pelnedor.android.iap;

import android.content.Intent;

import com.android.vending.billing.google.SkuDetails;

import java.util.Map;

/**
 *
 * Interface for handle differents stores
 *
 */
public interface IAPObserver {

    /**
     * Call when onStart event is triggered in activity.
     */
    public void onStart();

    /**
     * Call when onStop event is triggered in activity.
     */
    public void onStop();

    /**
     * Call when onPause event is triggered in activity.
     */
    public void onPause();

    /**
     * Call when onResume event is triggered in activity.
     */
    public void onResume();

    /**
     * Call when onDestroy event is triggered in activity.
     */
    public void onDestroy();

    /**
     * Whatever the store is supported.
     * @return true if billing configured correctly.
     */
    public boolean isBillingSupported();

    /**
     * Invoke the request to buy a item.
     * 
     * @param sku
     *            SKU (Stock Keeping Unit) is an identifier for products, unique for each stock.
     * @param itemType
     *            The item type.
     * @param developerPayload
     *            Payload data to identify the purchase.
     * @param callbackName
     *            The name of the callback which will be called when the purchase is finished
     * @return A request identifier string. A null value means something went wrong and the
     *         purchase can not be completed.
     */
    public String requestPurchase(String sku, String itemType, String developerPayload, String callbackName);

    /**
     * Get the SkuDetails corresponding to a particular sku.
     * 
     * @param sku
     *            SKU (Stock Keeping Unit) is an identifier for products, unique for each stock.
     * @return A {@link SkuDetails} object containing the details about the item OR null if there
     *         is no corresponding item.
     */
    public SkuDetails getSkuDetails(String sku);

    /**
     * Get all skus.
     * 
     * @return The skus map.
     */
    public Map<String, SkuDetails> getSkus();

    /**
     * Handles purchase result from activity.
     * 
     * @param requestCode
     *            The request code.
     * @param resultCode
     *            The result code.
     * @param data
     *            The extra data.
     * @return The result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
