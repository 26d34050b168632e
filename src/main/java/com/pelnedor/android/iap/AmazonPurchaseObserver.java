/*
 * Connects the Amazon in-app purchasing SDK to the game's server and its web page. onStart
 * registers the observer, and onSdkAvailable marks billing as supported, asks for the user id and
 * fetches the product list from the server. RequestProductsTask turns that list into an Amazon
 * item data request, and ItemDataAsyncTask stores the returned items in mItems and hands them to
 * the page. A purchase started by requestPurchase comes back through onPurchaseResponse, and
 * PurchaseAsyncTask reports consumable receipts to the server, priced from mItems. Each task field
 * lets only one task of its kind run, so a response that arrives while its task is still running
 * is not processed.
 */
package com.pelnedor.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.pelnedor.android.xmen.MainActivity;
import com.pelnedor.android.xmen.XMen;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.android.vending.billing.google.SkuDetails;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchaseObserver extends BasePurchasingObserver implements IAPObserver {

    private static final String TAG = "AmazonPurchaseObserver";
    /**
     * Amazon user id, set by GetUserIdAsyncTask and replaced by PurchaseAsyncTask when a purchase
     * comes back for another user.
     */
    private String mCurrentUser;
    /**
     * Stays false from onStart until onSdkAvailable, and requestPurchase starts nothing while it
     * is false.
     */
    private boolean mBillingSupported;
    private final Activity mActivity;
    private RequestProductsTask mProductsTask = null;
    private PurchaseAsyncTask mPurchaseTask = null;
    private ItemDataAsyncTask mItemDataTask = null;
    /**
     * Item data keyed by SKU, written by ItemDataAsyncTask and read by PurchaseAsyncTask for
     * prices; it stays null until the first successful item data response.
     */
    private Map<String, Item> mItems = null;
    private String packageName = null;
    /**
     * Page that receives the product JSON; it is set by initiateProductDataRequest and used after
     * item data arrives.
     */
    private WebView mWebView;
    
    public AmazonPurchaseObserver(Activity activity) {
        super(activity);
        Log.i(TAG, "initialize...");
        mActivity = activity;
        mBillingSupported = false;
        packageName = mActivity.getApplicationContext().getPackageName();
    }
    
    public void setCurrentUser(String currentUser) {
        mCurrentUser = currentUser;
    }
    
    public String getCurrentUser() {
        return mCurrentUser;
    }
   
    @Override
    public Map<String, SkuDetails> getSkus() {
        // not implemented for amazon
        return null;
    }
    
    @Override
    public String requestPurchase(String productId, String itemType, String developerPayload, String callbackName) {
        String requestId = null;
        // Returns null without a purchase request while billing is unsupported; the caller's UI
        // handles that case.
        if (!isBillingSupported()) {
            // UI will handle issue.
        } else {
            // get product price
            String price = GameProperties.getInstance().getProperty(productId);
            // Prices are game properties keyed by product id; a product with no entry is tracked
            // at "0.00".
            if (price == null) {
                price = "0.00";
            }
            String currency = GameProperties.getInstance().getProperty("game.currency");
            // track purchase start
            XMen xmen = (XMen)mActivity.getApplication();
            xmen.getMarketingTracker().trackPurchaseStart(productId, price, currency);

            // The request id returned here is also the value PurchaseAsyncTask later sends as
            // order_id.
            requestId = PurchasingManager.initiatePurchaseRequest(productId);
        }
        return requestId;
    }
    
    /**
     * Only called from onSdkAvailable in this class, with MainActivity's web view.
     */
    public void initiateProductDataRequest(WebView webView) {
        mWebView = webView;
        String socialId = UserID.getUUID(mActivity.getApplicationContext());
        socialId = Uri.encode(socialId);
        String serverURL = GameProperties.getInstance().getProperty("game.url");
        String app_version = GameProperties.getInstance().getProperty("game.app.version");
        String urlparas = "purchase/amazon/products";

        StringBuilder sb = new StringBuilder();
        // serverURL is joined to the path with no separator, so it must end in "/": a base B gives
        // B + "purchase/amazon/products?app_version=...&social_id=...&urlpara=...".
        sb.append(serverURL);
        sb.append(urlparas);
        sb.append("?app_version=");
        sb.append(app_version);        
        sb.append("&social_id=");
        sb.append(socialId);
        sb.append("&urlpara=");
        
        String encodedParas = Util.urlEncode(urlparas);
        sb.append(encodedParas);

        String productURL = sb.toString();
        // A fetch already in flight makes this call a no-op, although mWebView is still replaced;
        // RequestProductsTask clears the field when it finishes.
        if (mProductsTask == null) {
            mProductsTask = new RequestProductsTask();
            mProductsTask.execute(productURL);
        }
    }

    /**
     * @return true if in app billing is supported by this device
     */
    @Override
    public boolean isBillingSupported() {
        return mBillingSupported;
    }
    
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        // listen for in app purchase responses
        Log.i(TAG, "registering observer...");
        // Support is reset before registering, so requestPurchase is refused until onSdkAvailable
        // reports in again.
        mBillingSupported = false;
        PurchasingManager.registerObserver(this);
    }
    
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
    }
    
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
    }
    
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        // Asks for the user id on every resume, so mCurrentUser follows an account change made
        // while the app was in the background.
        PurchasingManager.initiateGetUserIdRequest();
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // cancel(true) interrupts each running task; a cancelled AsyncTask skips onPostExecute, so
        // the fields are cleared here instead.
        if (mProductsTask != null) {
            mProductsTask.cancel(true);
            mProductsTask = null;
        }
        if (mItemDataTask != null) {
            mItemDataTask.cancel(true);
            mItemDataTask = null;
        }
        if (mPurchaseTask != null) {
            mPurchaseTask.cancel(true);
            mPurchaseTask = null;
        }
    }

    /**
     * Returns the SkuDetails object for the given product ID.
     */
    @Override
    public SkuDetails getSkuDetails(String sku) {
    	// not needed for amazon
        return null;
    }
    
    /**
     * Activity result handler; not used for amazon.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
      Log.v(TAG, "onSdkAvailable recieved: is sandbox mode: " + isSandboxMode);
      // Sets support before the follow-up requests so that purchases can start as soon as the SDK
      // is ready.
      mBillingSupported = true;
      // reconnect to the amazon IAP and get current user
      PurchasingManager.initiateGetUserIdRequest();
      // the item data reach the page through updateCrystalInfos
      initiateProductDataRequest(((MainActivity) mActivity).getWebView());
    }
    
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
      Log.v(TAG, "onGetUserIdResponse recieved: Response -" +getUserIdResponse);
      Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
      Log.v(TAG, "IdRequestStatus:" +getUserIdResponse.getUserIdRequestStatus());
      // Handled off the main thread; on success GetUserIdAsyncTask updates mCurrentUser.
      new GetUserIdAsyncTask().execute(getUserIdResponse);
    }
    
    @Override
    public void onItemDataResponse(final ItemDataResponse response) {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + response.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + response.getRequestId());
        // A response that arrives while an ItemDataAsyncTask is still running is ignored.
        if (mItemDataTask == null) {
            mItemDataTask = new ItemDataAsyncTask();
            mItemDataTask.execute(response);
        }
    }
    
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse received");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        // this is sent when a purchase happens
        if (mPurchaseTask == null) {
            mPurchaseTask = new PurchaseAsyncTask();
            mPurchaseTask.execute(purchaseResponse);
        }
    }
    
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
    
    private void printReceipt(final Receipt r) {
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
    }
    
    /**
     * Fetches the product list from the given URL and requests the
     * Amazon item data for the listed product ids.
     */
    private class RequestProductsTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            String url = params[0];
            HTTPRequest req = new HTTPRequest(mActivity);
            String results = req.get(url);
            // A failed GET ends the task with false and no item data request.
            if (results == null)
                return false;
            
            boolean result = true;
            // A TreeSet drops duplicate product ids and sorts the rest, so ["a","b","a"] gives {a,
            // b}.
            Set<String> productIds = new TreeSet<String>();
            try {
                JSONArray jProdDataArray = new JSONArray(results);
                int length = jProdDataArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = jProdDataArray.getJSONObject(i);
                    // Each array element must be an object with "product_id"; a missing key or
                    // malformed JSON throws, and the task returns false.
                    String productId = obj.getString("product_id");
                    productIds.add(productId);
                }
                // An empty list sends no item data request but still counts as success.
                if (productIds.size() > 0) { 
                    PurchasingManager.initiateItemDataRequest(productIds);
                }
            } catch(JSONException e) {
                result = false;
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean success) { 
            // Runs on the main thread and frees the guard so a later call can fetch again.
            mProductsTask = null;
        }
    }


    /**
     * Processes the revoked skus and receipts of a purchase updates response.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            Boolean result = true;
            final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            
            String userId = AmazonPurchaseObserver.this.getCurrentUser();
            // Do not change state of subscription if the user is not current
            if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
                result = false;
            } else {
                for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) { 
                    Log.v(TAG, "Revoked Sku:" + sku);
                }
                switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                    case SUCCESSFUL: {
                        SubscriptionPeriod latestSubscriptionPeriod = null;
                        final LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
                        for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
                            switch (r.getItemType()) {
                                case SUBSCRIPTION: {
                                    final SubscriptionPeriod subscriptionPeriod = r.getSubscriptionPeriod();
                                    // Always track the most recent subscription period.
                                    final Date startDate = subscriptionPeriod.getStartDate();
                                    // Keeps every period that shares the latest start time: with
                                    // starts t1 < t2 = t3, t1 is kept first, t2 clears it and
                                    // replaces it, and t3 is appended, leaving two periods.
                                    if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
                                        currentSubscriptionPeriods.clear();
                                        latestSubscriptionPeriod = subscriptionPeriod;
                                        currentSubscriptionPeriods.add(latestSubscriptionPeriod);
                                    } else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
                                        currentSubscriptionPeriods.add(r.getSubscriptionPeriod());
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Each receipt is logged, whatever its type.
                            printReceipt(r);
                        }
                        result = true;
                        break;
                    }
                    case FAILED:
                        result = false;
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
            }
        }
        
    }
    
    /**
     * Sends a completed purchase to the game server.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            Boolean result = true;
            final PurchaseResponse purchaseResponse = params[0];
            
            String userId = AmazonPurchaseObserver.this.getCurrentUser();
            // it's possible that the purchase happened to a different account from the time the request was sent.
            if (!purchaseResponse.getUserId().equals(userId)) {
                AmazonPurchaseObserver.this.setCurrentUser(purchaseResponse.getUserId());
            }
            
            switch (purchaseResponse.getPurchaseRequestStatus()) {
              case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                switch (receipt.getItemType()) {
                    // Only consumables are reported to the server; entitlements and subscriptions
                    // succeed without any network call.
                    case CONSUMABLE:
                        // push the purchase to the server:
                        HTTPRequest req = new HTTPRequest(mActivity);
                        String socialId = UserID.getUUID(mActivity.getApplicationContext());
                        String urlparas = "purchase/amazon/purchase";
                        String serverURL = GameProperties.getInstance().getProperty("game.url");
                        String app_version = GameProperties.getInstance().getProperty("game.app.version");
                        // Gives serverURL +
                        // "purchase/amazon/purchase?social_id=...&product_id=...&order_id=...&amazon_user_id=...&purchase_token=...&app_version=...&urlpara=...",
                        // where order_id is the encoded Amazon request id.
                        String productURL = serverURL + urlparas;

                        String product_id = receipt.getSku();
                        String order_id = Uri.encode(purchaseResponse.getRequestId());
                        String purchase_token = Uri.encode(receipt.getPurchaseToken());
                        String amazon_user_id = Uri.encode(purchaseResponse.getUserId());
                        
                        Log.i(TAG, "encoded request id: " + order_id);
                        Log.i(TAG, "encoded amazon user id: " + amazon_user_id);
                        
                        StringBuilder sb = new StringBuilder();
                        sb.append("?");
                        sb.append("social_id=");
                        sb.append(socialId);
                        sb.append("&");
                        sb.append("product_id=");
                        sb.append(product_id);
                        sb.append("&");
                        sb.append("order_id=");
                        sb.append(order_id);      
                        sb.append("&");
                        sb.append("amazon_user_id=");
                        sb.append(amazon_user_id);
                        sb.append("&");
                        sb.append("purchase_token=");
                        sb.append(purchase_token);
                        sb.append("&");
                        sb.append("app_version=");
                        sb.append(app_version);                 
                        sb.append("&urlpara=");
                        
                        String encodedParas = Util.urlEncode(urlparas);
                        sb.append(encodedParas);
                       
                        productURL += sb.toString();
                        
                        // get product price
                        String iap_price = "0";
                        // The price falls back to "0" when item data has not arrived or lacks this
                        // SKU.
                        if (mItems != null && mItems.size() > 0) {
                            if (mItems.containsKey(product_id)) {
                                Item i = mItems.get(product_id);
                                iap_price = i.getPrice();
                            }
                        }
                        String iap_currency = GameProperties.getInstance().getProperty("game.currency");
                        // track purchase
                        XMen xmen = (XMen)mActivity.getApplicationContext();
                        // Tracking happens before the server call, so it does not depend on that
                        // call's result.
                        xmen.getMarketingTracker().trackPurchase(order_id, packageName, product_id, iap_price, iap_currency);
                        
                        String jsonResults = req.get(productURL);
                        // No server response makes the task return false.
                        if (jsonResults == null) return false;
                        
                        Log.i(TAG, "JSON response: " + jsonResults);                        
                        try {
                            JSONObject jsonProduct = new JSONObject(jsonResults);
                            int error = jsonProduct.optInt("error_code");
                            // A non-zero error_code is only logged and the result stays true; only
                            // unparseable JSON turns it false.
                            if (error != 0) {
                                String errMesg = jsonProduct.optString("message");
                                Log.e(TAG, errMesg);
                            }
                          } catch(JSONException e) {
                              result = false;
                          }
                        break;
                    // we can't consume entitlement and subscription
                    case ENTITLED:
                        break;
                    case SUBSCRIPTION:
                        break;
                    default:
                        break;
                }
                break;

              case INVALID_SKU:
                // the sku is most likely no longer available for purchase.
                Log.v(TAG, "Invalid Sku for request " +purchaseResponse.getRequestId());
                result = false;
                break;
              // A product the user already owns counts as success.
              case ALREADY_ENTITLED:
                result = true;
                break;
              case FAILED:
                Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
                result = false;
                break;
              default:
                result = false;
                break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Frees the guard so the next purchase response can be processed.
            mPurchaseTask = null;
            if (success) {
            }
        }
        
    }

    /**
     * Stores the item data from the Amazon response and passes it as JSON
     * to the web view.
     * Called in response to onItemDataResponse.
     */
    
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        private JSONObject mJsonProds = null;

        @Override
        protected Void doInBackground(ItemDataResponse... params) {
            final ItemDataResponse itemDataResponse = params[0];
            switch (itemDataResponse.getItemDataRequestStatus()) {
                // No break here: after the unavailable SKUs are logged, control falls into
                // SUCCESSFUL so the available items are still stored.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that you can not purchased will be here.
                    for (final String sku : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + sku);
                    }
                case SUCCESSFUL:
                    // Obtain MAP: key SKU, value Item
                    mItems = itemDataResponse.getItemData();
                    mJsonProds = new JSONObject();
                    try {
	                    for (String sku : mItems.keySet()) {
	                        Item i = mItems.get(sku);
	                        JSONObject jsonObj = new JSONObject();
	                        jsonObj.put("localizedTitle", i.getTitle());
	                        jsonObj.put("localizedPrice", i.getPrice());
	                        // Produces {sku: {localizedTitle, localizedPrice}} per item; a
	                        // JSONException partway through leaves the entries added so far.
	                        mJsonProds.put(i.getSku(), jsonObj);
	                    }
                    } catch(JSONException e) { }
                    break;
                default:
                    break;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            mItemDataTask = null;
            // Runs on the main thread, where the web view may be called; the page is only called
            // when at least one item was stored.
            if (mWebView != null && mItems != null && mItems.size() > 0 && mJsonProds != null) {
                String jsProds = mJsonProds.toString();
                Log.v(TAG, "json products: " + jsProds);
                // escape for the single-quoted javascript string literal
                String jsArg = jsProds.replace("\\", "\\\\").replace("'", "\\'");
                mWebView.loadUrl(String.format("javascript:updateCrystalInfos('%s');", jsArg));
            }
        }
    }
    
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            boolean result;
            final GetUserIdResponse getUserIdResponse = params[0];
            // Any status other than SUCCESSFUL leaves mCurrentUser as it was.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String user = getUserIdResponse.getUserId();
                AmazonPurchaseObserver.this.setCurrentUser(user);
                result = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
    
}
