// Stand-in for the Amazon Appstore in-app purchasing SDK, written for this app: a sandbox store
// that knows only the items a test adds, and lets a purchase through only for a sku a test marked
// paid. Every other purchase answers FAILED. Answers reach the registered observer on the main
// thread, after the call that asked for them.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final String USER_ID = "stand-in-sandbox-user";

    // What the store knows. Filled only by the test hooks below.
    private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
    private static final Set<String> sPaid = new HashSet<String>();
    private static BasePurchasingObserver sObserver = null;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        synchronized (PurchasingManager.class) {
            sObserver = observer;
        }
        post(new Answer() {
            @Override
            void to(BasePurchasingObserver o) {
                o.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newId();
        post(new Answer() {
            @Override
            void to(BasePurchasingObserver o) {
                o.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    /**
     * May be called from a background thread; the answer still arrives on the main thread.
     */
    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newId();
        final Map<String, Item> items = new HashMap<String, Item>();
        final Set<String> unavailable = new HashSet<String>();
        synchronized (PurchasingManager.class) {
            for (String sku : skus) {
                Item item = sCatalogue.get(sku);
                if (item != null)
                    items.put(sku, item);
                else
                    unavailable.add(sku);
            }
        }
        final ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        post(new Answer() {
            @Override
            void to(BasePurchasingObserver o) {
                o.onItemDataResponse(new ItemDataResponse(requestId, status, unavailable, items));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newId();
        final PurchaseResponse response;
        synchronized (PurchasingManager.class) {
            if (sPaid.contains(sku)) {
                Receipt receipt = new Receipt(sku, Item.ItemType.CONSUMABLE, newId(), null);
                response = new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
            } else {
                response = new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null);
            }
        }
        post(new Answer() {
            @Override
            void to(BasePurchasingObserver o) {
                o.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    // ---- test hooks ----

    public static synchronized void addItem(String sku, String title, String price) {
        sCatalogue.put(sku, new Item(sku, title, price));
    }

    public static synchronized void setPaid(String sku, boolean paid) {
        if (paid)
            sPaid.add(sku);
        else
            sPaid.remove(sku);
    }

    public static synchronized void reset() {
        sCatalogue.clear();
        sPaid.clear();
        sObserver = null;
    }

    // ---- delivery ----

    private abstract static class Answer implements Runnable {
        abstract void to(BasePurchasingObserver observer);

        @Override
        public void run() {
            BasePurchasingObserver observer;
            synchronized (PurchasingManager.class) {
                observer = sObserver;
            }
            // Nothing is answered while no observer is registered.
            if (observer != null)
                to(observer);
        }
    }

    private static void post(Answer answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
