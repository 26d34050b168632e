/*
 * With game.billing=amazon, checks the purchase path end to end. Item data reach the page as a
 * javascript: call once the products route has been fetched. A purchase of an unknown SKU is only
 * logged as failed. A paid purchase is pushed to the server with the uuid and store user and
 * reported to AGConnect. Finally, a getPrices bridge call is checked for not failing.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelnedor.android.iap.AmazonPurchaseObserver;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AmazonPurchaseTest extends AppTest {

    private static boolean logged(String tag, String text) {
        // Matches a substring of any message Robolectric captured for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void sendsItemsToThePageAndPushesAPaidPurchase() throws Exception {
        useProperties("game.billing=amazon");
        // Makes crystal_100 known to PurchasingManager with the title and price the page should
        // receive.
        PurchasingManager.addItem("crystal_100", "100 Crystals", "$0.99");
        // startMain() would wait for the start page, which the item data follow at once
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getWebView() != null
                && String.valueOf(shadowOf(main.getWebView()).getLastLoadedUrl()).startsWith("javascript:updateCrystalInfos"));
        // The item map is keyed by SKU and passed as a single-quoted JSON string inside the
        // javascript: URL.
        assertEquals("javascript:updateCrystalInfos('{\"crystal_100\":{\"localizedTitle\":\"100 Crystals\",\"localizedPrice\":\"$0.99\"}}');",
                shadowOf(main.getWebView()).getLastLoadedUrl());
        assertEquals(1, count("GET /purchase/amazon/products"));
        Field observer = IAPManager.class.getDeclaredField("mObserver");
        observer.setAccessible(true);
        // Reads IAPManager's private observer to confirm it picked up the current store user.
        assertEquals("stand-in-sandbox-user", ((AmazonPurchaseObserver) observer.get(IAPManager.getInstance())).getCurrentUser());

        // crystal_500 was never added, so this purchase fails and only the log shows it.
        load(main, "jsbridge:purchase:cb:" + Uri.encode("[\"crystal_500\"]"));
        waitFor(() -> logged("AmazonPurchaseObserver", "Failed purchase"));
        // Marks crystal_100 as paid so the next purchase completes.
        PurchasingManager.setPaid("crystal_100", true);
        load(main, "jsbridge:purchase:cb:" + Uri.encode("[\"crystal_100\"]"));
        // Waits for both the server push and the tracking log, which arrive from background work.
        waitFor(() -> count("purchase/amazon/purchase") == 1 && logged("AGConnect", "trackAppPurchaseComplete"));
        String push = server.requests().get(server.requests().size() - 1);
        // Parameters appear in the server's record in the order sent, with social_id set to the
        // install's uuid.
        assertTrue(push, push.startsWith("GET /purchase/amazon/purchase social_id=" + UserID.getUUID(app) + " product_id=crystal_100 order_id="));
        assertTrue(push, push.contains(" amazon_user_id=stand-in-sandbox-user purchase_token=")
                && push.endsWith(" app_version=1.0 urlpara=purchase/amazon/purchase"));

        // LogUtil.debug is static and shared with later tests, so it is raised only for this call
        // and restored in finally.
        LogUtil.debug = true;
        try {
            JSBridge.getInstance(main).bridgeCall("getPrices", "cb", new JSONArray());
        } finally {
            LogUtil.debug = false;
        }
        // No "invoke failed" log means the bridge dispatched getPrices without error.
        assertFalse(logged("JSBridge", "invoke failed"));
    }
}
