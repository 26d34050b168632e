// Stand-in for the Amazon Appstore in-app purchasing SDK, written for this app: the store
// listing of one product (sku, title, localized price).
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public Item(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "Item: " + mSku + " " + mTitle + " " + mPrice;
    }
}
