/*
 * Checks what the marketing trackers log in one session: Google Analytics, AGConnect and Apsalar,
 * each read back from its log tag. play runs the session, a paid crystal_100 purchase, a home page
 * load and a tutorial completion event, then stops the activity so stop events are logged too.
 * Properties set before start turn trackers off, and those then log nothing. Prices written with a
 * decimal comma and a currency sign are tracked at their numeric value.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.android.vending.billing.google.IabHelper;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MarketingTest extends AppTest {

    private static String logs(String tag) {
        // Joins every message of a tag into one string, so assertions search across lines and an
        // empty string means nothing was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Buys crystal_100, loads the home page, completes the tutorial, waits until done holds and
     * stops the activity.
     */
    private void play(BooleanSupplier done) {
        IabHelper.addProduct("crystal_100", "100 Crystals", "$0.99");
        IabHelper.setPaid("crystal_100", true);
        MainActivity main = startMain();
        waitFor(() -> !IAPManager.getInstance().getSkus().isEmpty());
        assertEquals("[1,]", bridge(main, "purchase", "crystal_100"));
        WebView web = main.getWebView();
        // Calls the web view client as if the page had loaded game.url plus home; the wait below
        // sees the resulting touchEnabled change, and Google Analytics logs the home screen view.
        shadowOf(web).getWebViewClient().onLoadResource(web, GameProperties.getInstance().getProperty("game.url") + "home");
        waitFor(() -> !((GameWebView) web).touchEnabled);
        load(main, "jsbridge:onTrackedEvent:cb:" + Uri.encode("[\"tutorial_completion\",\"3\",\"intro\",\"done\"]"));
        waitFor(done);
        // Stopping the activity produces the onActivityStop and session-end logs that the
        // assertions read.
        controller.pause().stop();
    }

    @Test
    public void eventsReachEveryTrackerThatIsOn() {
        play(() -> logs("GoogleAnalytics").contains("hitType=item") && logs("Apsalar").contains("event(tutorial_completion)")
                && logs("AGConnect").contains("trackAppPurchaseComplete") && logs("AGConnect").contains("trackGameFunnel"));
        String ga = logs("GoogleAnalytics"), ag = logs("AGConnect"), aps = logs("Apsalar");
        // The purchase shows in Google Analytics as a transaction with revenue 0.99 and an item
        // line in USD, and AGConnect logs the same item JSON for the start and the completion.
        assertTrue(ga, ga.contains("screen=home {hitType=appview}")
                && ga.contains("{hitType=transaction, transactionId=GPA.STANDIN-1, affiliation=Google Play In-App Store, revenue=0.99")
                && ga.contains("sku=crystal_100, category=X-Coins, price=0.99, quantity=1, currencyCode=USD}"));
        String item = "{\"Item_Name\":\"crystal_100\",\"Item_ID\":\"crystal_100\",\"Currency_Code\":\"USD\",\"Item_Cost\":0.99})";
        assertTrue(ag, ag.contains("onActivityStart(") && ag.contains("onActivityStop(")
                && ag.contains("trackAppPurchaseStart(" + item) && ag.contains("trackAppPurchaseComplete(" + item)
                && ag.contains("trackGameFunnelWithName(tutorial_completion, 3, intro, done)"));
        assertTrue(aps, aps.contains("startSession(") && aps.contains("event(Launch)")
                && aps.contains("event(purchase, {\"Item_ID\":\"crystal_100\",\"Currency_Code\":\"USD\",\"Item_Cost\":0.99})"));
    }

    @Test
    public void pricesWithADecimalCommaAreTrackedAtTheirValue() throws Exception {
        useProperties("marketing.ga.enabled=false");
        startMain();
        // The dot is read as a thousands separator and the comma as the decimal mark, so 1.234,56
        // € becomes 1234.56 and 0,99 € becomes 0.99.
        MarketingTracker.getInstance().trackPurchaseStart("crystal_500", "1.234,56 €", "EUR");
        MarketingTracker.getInstance().trackPurchase("GPA.1", "com.pelnedor.android.xmen", "crystal_100", "0,99 €", "EUR");
        waitFor(() -> logs("AGConnect").contains("trackAppPurchaseComplete"));
        String ag = logs("AGConnect");
        assertTrue(ag, ag.contains("\"Item_Cost\":1234.56}") && ag.contains("\"Item_Cost\":0.99}"));
    }

    @Test
    public void trackersThatAreOffGetNothing() throws Exception {
        useProperties("marketing.ga.enabled=false", "marketing.ignite.enabled=false");
        play(() -> logs("Apsalar").contains("event(purchase") && logs("Apsalar").contains("event(tutorial_completion)"));
        // With both properties off, Google Analytics and AGConnect log nothing, so
        // marketing.ignite.enabled governs the AGConnect tag; Apsalar still logs.
        assertEquals("", logs("GoogleAnalytics") + logs("AGConnect"));
    }
}
