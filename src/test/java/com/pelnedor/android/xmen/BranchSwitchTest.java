/*
 * Drives the branch switch flow in a debug build. MainActivity hands off to BranchSwitchActivity
 * before making any request, and the preset buttons fill the host and branch fields. Connect
 * returns to MainActivity, which loads the chosen host, registers there and sets branch and
 * environment cookies. A second test shows that connecting with no environment checked sends "qa".
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.pelnedor.android.xmen.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BranchSwitchTest extends AppTest {

    @Test
    public void theChosenHostAndBranchAreSavedSetAsCookiesAndRegisteredWith() throws Exception {
        useProperties("game.debug=true");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In a debug build MainActivity finishes at once and starts the chooser, so no request
        // reaches the server first.
        assertTrue(first.isFinishing());
        Intent toSwitch = shadowOf(first).getNextStartedActivity();
        assertEquals(BranchSwitchActivity.class.getName(), toSwitch.getComponent().getClassName());
        assertEquals(0, server.requests().size());

        BranchSwitchActivity chooser = Robolectric.buildActivity(BranchSwitchActivity.class, toSwitch).setup().get();
        EditText host = chooser.findViewById(R.id.text_host);
        EditText branch = chooser.findViewById(R.id.text_branch);
        // Each preset button fills both fields at once.
        chooser.findViewById(R.id.qa).performClick();
        assertEquals(BranchSwitchActivity.QA_URL, host.getText().toString());
        assertEquals("release-release-candidate-en", branch.getText().toString());
        chooser.findViewById(R.id.local).performClick();
        assertEquals(BranchSwitchActivity.LOCAL_URL, host.getText().toString());
        assertEquals("trunk", branch.getText().toString());
        chooser.findViewById(R.id.test).performClick();
        // Choosing a language after test leaves the host on TEST_URL and the branch empty.
        chooser.findViewById(R.id.lang_en).performClick();
        assertEquals(BranchSwitchActivity.TEST_URL, host.getText().toString());
        assertEquals("", branch.getText().toString());

        // The host has no trailing slash; the app then loads local + "/web/start" and registers at
        // /web/account/register, so paths on a chosen host gain a "web/" prefix.
        String local = "http://localhost:" + server.getPort();
        host.setText(local);
        branch.setText("feature-x");
        ViewGroup form = (ViewGroup) host.getParent();
        // The form's last child acts as the connect button; the test relies on that layout order.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertTrue(chooser.isFinishing());
        Intent back = shadowOf(chooser).getNextStartedActivity();

        // The intent the chooser started carries the choices into the new MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        waitFor(() -> (local + "/web/start").equals(shadowOf(main.getWebView()).getLastLoadedUrl()));
        assertTrue(server.requests().get(0).startsWith("POST /web/account/register "));
        String cookies = CookieManager.getInstance().getCookie(local);
        // The environment is "test" because the test preset was the last environment clicked.
        assertTrue(cookies, cookies.contains("test_branch=feature-x") && cookies.contains("test_env=test"));
    }

    @Test
    public void connectingWithNoEnvironmentCheckedUsesQa() {
        BranchSwitchActivity chooser = Robolectric.buildActivity(BranchSwitchActivity.class).setup().get();
        EditText host = chooser.findViewById(R.id.text_host);
        host.setText("http://localhost:" + server.getPort());
        ViewGroup form = (ViewGroup) host.getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // With no environment checked, EXTRA_ENVIRONMENT is "qa".
        assertEquals("qa", shadowOf(chooser).getNextStartedActivity().getStringExtra(BranchSwitchActivity.EXTRA_ENVIRONMENT));
    }
}
