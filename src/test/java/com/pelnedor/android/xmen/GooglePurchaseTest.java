/*
 * Tests the Google in-app billing path against the test game server: owned items are redeemed at
 * start-up, prices reach the page through the bridge, and a paid purchase is posted to the server
 * before the store item is consumed. Products, owned items and paid flags are set on IabHelper
 * before startMain, so the activity finds them from its first query. A purchase the server refuses
 * answers 0 with the server's message and leaves the item owned. A store with no products brings
 * up the billing-not-available dialog, and with billing set to none a purchase opens the billing
 * dialog instead.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;

import com.android.vending.billing.google.IabHelper;
import com.android.vending.billing.google.Purchase;
import com.pelnedor.android.iap.IAPManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class GooglePurchaseTest extends AppTest {

    /**
     * Counts what the store still reports as owned, using a new helper on each call, so the count
     * drops as the app's own helper consumes items.
     */
    private int owned() {
        return new IabHelper(app, "").queryOwnedItems().size();
    }

    /**
     * The newest request the test server recorded; callers read it right after an action that
     * posts.
     */
    private String lastRequest() {
        return server.requests().get(server.requests().size() - 1);
    }

    @Test
    public void redeemsOwnedListsPricesAndBuysThroughTheServer() {
        IabHelper.addProduct("crystal_100", "100 Crystals", "$0.99");
        IabHelper.addProduct("crystal_500", "500 Crystals", "$3.99");
        // An item already owned at start-up must be sent to the server under its transaction id
        // and then consumed, which the wait on owned() below observes.
        IabHelper.addOwned(new Purchase("crystal_100", "GPA.OWNED", "com.pelnedor.android.xmen", "sig"));
        MainActivity main = startMain();
        waitFor(() -> owned() == 0);
        assertTrue(lastRequest().contains("transaction_id=GPA.OWNED"));
        // getPrices answers one object keyed by SKU, with the localized title and price of each
        // product in the order they were added.
        assertEquals("[{\"crystal_100\":{\"localizedTitle\":\"100 Crystals\",\"localizedPrice\":\"$0.99\"},"
                + "\"crystal_500\":{\"localizedTitle\":\"500 Crystals\",\"localizedPrice\":\"$3.99\"}},]",
                bridge(main, "getPrices"));

        // With the store set to report crystal_500 as paid, purchase answers 1, the server post
        // carries the product id and a signature, and the consumed item leaves owned() at 0.
        IabHelper.setPaid("crystal_500", true);
        assertEquals("[1,]", bridge(main, "purchase", "crystal_500"));
        assertTrue(lastRequest(), lastRequest().startsWith("POST /purchase/google/purchase ")
                && lastRequest().contains("product_id=crystal_500") && lastRequest().contains("signature=stand-in-unsigned"));
        assertEquals("Purchase complete", ShadowToast.getTextOfLatestToast());
        assertEquals(0, owned());
    }

    @Test
    public void anUnpaidAnswerPostsNothingAndARefusedOneAnswersZero() {
        IabHelper.addProduct("crystal_100", "100 Crystals", "$0.99");
        IabHelper.addProduct("crystal_999", "999 Crystals", "$9.99");
        MainActivity main = startMain();
        // The purchase below needs the SKU list, so the test first waits until IAPManager holds
        // it.
        waitFor(() -> !IAPManager.getInstance().getSkus().isEmpty());
        // Starts a crystal_100 purchase with no paid flag: AGConnect logs the start, but no post
        // reaches the server, as the count of 1 below shows.
        load(main, "jsbridge:purchase:cb:" + Uri.encode("[\"crystal_100\"]"));
        waitFor(() -> ShadowLog.getLogsForTag("AGConnect").stream().anyMatch(l -> l.msg.contains("trackAppPurchaseStart")));
        // the store sells crystal_999, the server does not know it
        IabHelper.setPaid("crystal_999", true);
        // The server refuses the product: purchase answers 0, the toast shows the server's text,
        // and the item stays owned because it is not consumed.
        assertEquals("[0,]", bridge(main, "purchase", "crystal_999"));
        assertEquals("unknown product crystal_999", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("/purchase/google/purchase"));
        assertEquals(1, owned());
    }

    @Test
    public void getPricesWhenTheStoreKnowsNoneShowsBillingNotAvailable() {
        MainActivity main = startMain();
        // No products were added, so getPrices answers an empty object and the latest alert
        // carries the billing-not-available message.
        assertEquals("[{},]", bridge(main, "getPrices"));
        assertEquals(app.getString(com.pelnedor.android.xmen.lib.R.string.dialog_billing_not_available_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void withoutBillingPurchaseShowsTheBillingServiceDialog() throws Exception {
        useProperties("game.billing=none");
        MainActivity main = startMain();
        load(main, "jsbridge:purchase:cb:" + Uri.encode("[\"crystal_100\"]"));
        int ok = com.pelnedor.android.xmen.lib.R.id.btnBillingOK;
        // Waits until the latest dialog holds the OK button, then checks that clicking it
        // dismisses the dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ok) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
