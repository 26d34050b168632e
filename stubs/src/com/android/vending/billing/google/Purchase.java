// Stand-in for Google Play's in-app billing helper, written for this app: one purchase of a
// product. The original JSON is built from the fields; the signature is not a real one.
package com.android.vending.billing.google;

import org.json.JSONObject;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSignature;
    private final String mOriginalJson;

    public Purchase(String sku, String orderId, String packageName, String signature) {
        mSku = sku;
        mOrderId = orderId;
        mPackageName = packageName;
        mSignature = signature;
        mOriginalJson = "{\"orderId\":" + JSONObject.quote(orderId)
                + ",\"packageName\":" + JSONObject.quote(packageName)
                + ",\"productId\":" + JSONObject.quote(sku) + "}";
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
