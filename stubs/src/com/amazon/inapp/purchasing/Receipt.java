// Stand-in for the Amazon Appstore in-app purchasing SDK, written for this app: the receipt of a
// purchase (sku, item type, purchase token, and a period for subscriptions).
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;
    private final SubscriptionPeriod mSubscriptionPeriod;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken,
            SubscriptionPeriod subscriptionPeriod) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
        mSubscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * @return the period, or null when the receipt is not a subscription.
     */
    public SubscriptionPeriod getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    @Override
    public String toString() {
        return "Receipt: " + mSku + " " + mItemType + " " + mPurchaseToken;
    }
}
