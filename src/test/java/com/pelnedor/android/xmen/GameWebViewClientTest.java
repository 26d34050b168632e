package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class GameWebViewClientTest extends AppTest {

    private static String gameUrl() {
        return GameProperties.getInstance().getProperty("game.url");
    }

    @Test
    public void mailAndBrowserLinksOpenOutsideTheApp() {
        MainActivity main = startMain();
        // false hands the URL back to the web view, while the client itself starts an
        // ACTION_SENDTO intent with the same URI.
        assertFalse(load(main, "mailto:help@example.com"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        // Everything after "url=" becomes the target, including its own "?id=7" query.
        assertFalse(load(main, "browser://open?url=http://example.com/news?id=7"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news?id=7", browser.getDataString());
    }

    @Test
    public void gameHostLinksGetTheUuidAndHeadersAndAccountRegistersAgain() {
        MainActivity main = startMain();
        String uuid = UserID.getUUID(app);
        assertTrue(load(main, gameUrl() + "shop"));
        // With no query on the link, the uuid is added after "?".
        assertEquals(gameUrl() + "shop?uuid=" + uuid, shadowOf(main.getWebView()).getLastLoadedUrl());
        assertEquals("UTF-8", shadowOf(main.getWebView()).getLastAdditionalHttpHeaders().get("Accept-Charset"));
        assertTrue(load(main, gameUrl() + "shop?tab=2"));
        // When the link already has a query, the uuid is added after "&".
        assertEquals(gameUrl() + "shop?tab=2&uuid=" + uuid, shadowOf(main.getWebView()).getLastLoadedUrl());

        // Links off the game host return false, and the client loads nothing, so the last loaded
        // URL stays the same.
        assertFalse(load(main, "http://example.com/shop"));
        assertEquals(gameUrl() + "shop?tab=2&uuid=" + uuid, shadowOf(main.getWebView()).getLastLoadedUrl());

        load(main, gameUrl() + "web/account");
        // One registration at startup and one more from opening web/account.
        assertEquals(2, count("POST /account/register"));
    }

    @Test
    public void aGamePageLoadShowsTheDialogLocksInputAndIsTracked() {
        MainActivity main = startMain();
        GameWebView view = (GameWebView) main.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, gameUrl() + "quest", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // waitFor runs the main looper until the lock applies; the analytics log names the screen
        // by the path after game.url.
        client.onLoadResource(view, gameUrl() + "quest");
        waitFor(() -> !view.touchEnabled);
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("screen=quest ")));
        // Finishing a different URL keeps input locked; only the URL that locked it unlocks it.
        client.onPageFinished(view, gameUrl() + "other");
        assertFalse(view.touchEnabled);
        client.onPageFinished(view, gameUrl() + "quest");
        assertTrue(view.touchEnabled);
        // After that page finishes, store and audio state are set through a javascript: URL.
        assertEquals("javascript:window.store='google';window.audioState=1", shadowOf(view).getLastLoadedUrl());
        assertFalse(loading.isShowing());
    }

    @Test
    public void aLoadErrorShowsABlankPageWithRetryAndQuitAndSslErrorsAreCancelled() {
        MainActivity main = startMain();
        WebView view = main.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", gameUrl() + "quest");
        // The failed page is replaced with empty HTML so the web view's own error page is not
        // shown.
        assertTrue(shadowOf(view).getLastLoadData().data.contains("<body></body>"));
        // The positive button retries by loading the failed URL again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> (gameUrl() + "quest").equals(shadowOf(view).getLastLoadedUrl()));

        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", gameUrl() + "quest");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.pelnedor.android.xmen.lib.R.string.error_quit_button),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button quits by finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(main::isFinishing);

        boolean[] cancelled = {false};
        // Only cancel is overridden, so the flag shows whether the client refused the connection.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
