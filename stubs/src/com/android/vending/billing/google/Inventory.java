// Stand-in for Google Play's in-app billing helper, written for this app: the answer of an
// inventory query, holding the details of the products asked for, by product id.
package com.android.vending.billing.google;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
}
