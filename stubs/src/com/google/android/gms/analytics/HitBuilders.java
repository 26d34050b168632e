// Stand-in for the Google Analytics SDK's HitBuilders, written for this app. Each builder
// collects the hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder {
        final Map<String, String> mFields = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            // This stub keys fields by plain names such as hitType, transactionId and revenue,
            // while the Analytics SDK's builders key them by Measurement Protocol parameters such
            // as &t for the hit type, so code reading the built map sees different keys here.
            mFields.put("hitType", hitType);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("appview");
        }
    }

    public static class TransactionBuilder extends HitBuilder {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            mFields.put("transactionId", id);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            mFields.put("affiliation", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            mFields.put("revenue", Double.toString(revenue));
            return this;
        }

        public TransactionBuilder setTax(double tax) {
            mFields.put("tax", Double.toString(tax));
            return this;
        }

        public TransactionBuilder setShipping(double shipping) {
            mFields.put("shipping", Double.toString(shipping));
            return this;
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            mFields.put("currencyCode", currencyCode);
            return this;
        }
    }

    public static class ItemBuilder extends HitBuilder {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            mFields.put("transactionId", id);
            return this;
        }

        public ItemBuilder setName(String name) {
            mFields.put("name", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            mFields.put("sku", sku);
            return this;
        }

        public ItemBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            mFields.put("price", Double.toString(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            mFields.put("quantity", Long.toString(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            mFields.put("currencyCode", currencyCode);
            return this;
        }
    }
}
