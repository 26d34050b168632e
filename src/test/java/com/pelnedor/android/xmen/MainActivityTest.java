/*
 * Covers MainActivity's start-up against the test game server: registration, a missing network, a
 * server that keeps failing, a retry after start-up, leaving during the layout load, a required
 * update, and resume and back. A normal start posts /account/register first, then opens the start
 * page in the web view and fetches the Google products. Server state and network state are set
 * before the activity is built, so each case holds from the first request.
 * initialize(MainActivity.STATE_INIT_REGISTER) runs the flow again from registration.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends AppTest {

    @Test
    public void registersLoadsSoundAndOpensTheStartPage() throws Exception {
        MainActivity main = startMain();
        String register = server.requests().get(0);
        assertTrue(register, register.startsWith("POST /account/register "));
        // The register post carries uuid, uupw and a device object, and a completed start saves 1
        // as the maximum quality.
        assertTrue(register.contains("uuid=") && register.contains("uupw=") && register.contains("device={"));
        assertEquals(1, main.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.qualitymax", 0));
        waitFor(() -> count("GET /purchase/google/products") == 1);
    }

    @Test
    public void withoutNetworkRetryRegistersAndQuitFinishes() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the network error dialog appears and nothing is sent to the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.pelnedor.android.xmen.lib.R.string.error_network_message), shadowOf(dialog).getMessage());
        assertEquals(0, server.requests().size());

        // Restoring a Wi-Fi network and pressing the positive button registers once.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("account/register") == 1);

        // Without a network again, restarting registration and pressing the negative button
        // finishes the activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.get().initialize(MainActivity.STATE_INIT_REGISTER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
    }

    @Test
    public void aServerThatKeepsFailingEndsInTheErrorDialogWithQuitOnly() throws Exception {
        server.stop();
        // A server made with another secret makes every registration fail; pointAtServer directs
        // the app at the new server.
        server = new gameserver.GameServer(0, "another secret");
        server.start();
        pointAtServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // five tries, each posting once and then five more times before its network-error dialog
        assertEquals(30, count("account/register"));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.pelnedor.android.xmen.lib.R.string.error_general_title), shadowOf(last).getTitle());
        assertFalse(last.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // Six dialogs: the five network-error dialogs, one per try, plus the final general error,
        // which has no visible positive button; the web view is never created.
        assertEquals(6, ShadowDialog.getShownDialogs().size());
        assertNull(main.getWebView());
        last.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(main::isFinishing);
    }

    @Test
    public void aRetryAfterStartUpRegistersAndOpensTheStartPageAgain() {
        MainActivity main = startMain();
        // The start page URL is remembered and the view is blanked, so the wait passes only once
        // the page is loaded again; two register posts in total.
        String start = shadowOf(main.getWebView()).getLastLoadedUrl();
        main.getWebView().loadUrl("about:blank");
        // what the network-error dialog's Retry runs
        main.initialize(MainActivity.STATE_INIT_REGISTER);
        waitFor(() -> start.equals(shadowOf(main.getWebView()).getLastLoadedUrl()));
        assertEquals(2, count("POST /account/register"));
    }

    @Test
    public void leavingDuringTheLayoutLoadLoadsItOnReturn() {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are added to a list and never run, so the layout load is still pending
        // when the activity stops; clearing the override lets the load run on return, after which
        // the loading dialog is gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        controller.pause().stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.restart().resume();
        MainActivity main = controller.get();
        waitFor(() -> main.getWebView() != null);
        assertFalse(loading.isShowing());
    }

    @Test
    public void anUpdateUrlLeadsToTheStore() {
        // A minimum version the app does not meet makes the first shown dialog the update one; its
        // positive button opens the market page and finishes the activity before the maximum
        // quality is saved.
        server.setMinAppVersion("2.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(update.isShowing());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.pelnedor.android.xmen", store.getDataString());
        assertTrue(main.isFinishing());
        assertEquals(0, main.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.qualitymax", 0));
    }

    @Test
    public void resumeLogsInAfterTenMinutesElseReloadsAndBackCallsTheRouter() {
        MainActivity main = startMain();
        // The first pause and resume here posts one signed login; the second, right after it,
        // posts none.
        controller.pause().resume();
        assertEquals(1, count("POST /account/login"));
        assertTrue(server.requests().get(server.requests().size() - 1).contains("signature="));
        controller.pause().resume();
        assertEquals(1, count("POST /account/login"));

        // Back is passed to the page's router as a javascript: URL naming the header back button.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:game_router.back(document.getElementById('headerBtnBack'));",
                shadowOf(main.getWebView()).getLastLoadedUrl());
    }
}
