/*
 * Tests GCM push handling: registration at start, the token sent with register and login, a pushed
 * message shown as a notification and a toast, the deleted-messages notice, and unregistering when
 * reminders are off. handle delivers an intent to GCMIntentService by building the service and
 * running one start command. push builds a RECEIVE intent from name and value pairs, and
 * notifications lists what the notification manager shows.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.pelnedor.android.gcm.GCMIntentService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {

    private static void handle(Intent intent) {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Extras come in pairs, a name at an even index and its value after it, so the count must be
     * even.
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registersAtStartSendsTheTokenAndShowsAPushedMessage() {
        MainActivity main = startMain();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(regId.length() > 0);
        // The registration arrives as a started GCMIntentService intent carrying the registration
        // id, and the first request, the register post, carries it as device_token.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.CLASS_NAME, registration.getComponent().getClassName());
        assertEquals(regId, registration.getStringExtra("registration_id"));
        assertTrue(server.requests().get(0).contains(" device_token=" + regId));
        // The login posted on resume carries the same token.
        controller.pause().resume();
        String login = server.requests().get(server.requests().size() - 1);
        assertTrue(login, login.startsWith("POST /account/login ") && login.contains(" device_token=" + regId));

        // A message extra becomes a toast and a notification titled from the title extra that
        // opens MainActivity.
        handle(push("message", "Your energy is full", "title", "Energy"));
        waitFor(() -> notifications().size() == 1 && "Your energy is full".equals(ShadowToast.getTextOfLatestToast()));
        Notification notification = notifications().get(0);
        assertEquals("Energy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        handle(push("message_type", "deleted_messages", "total_deleted", "3"));
        // deleted_messages formats gcm_deleted with the total, 3 here, showing it as a toast and
        // as the text of the first listed notification.
        String deleted = app.getString(com.pelnedor.android.xmen.lib.R.string.gcm_deleted, 3);
        waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> deleted.equals(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }

    @Test
    public void withRemindersOffTheNextStartUnregistersAndTheCallbackClearsTheServerFlag() {
        // reminderState 0 in the MainActivity preferences with the server flag set: start sends no
        // token and starts an unregister intent, and handling it clears the flag.
        app.getSharedPreferences("MainActivity", 0).edit().putInt("reminderState", 0).commit();
        GCMRegistrar.setRegisteredOnServer(app, true);
        startMain();
        assertTrue(server.requests().get(0).startsWith("POST /account/register "));
        assertEquals(0, count("device_token="));
        Intent unregister = shadowOf(app).getNextStartedService();
        assertTrue(unregister.hasExtra("unregistered"));
        handle(unregister);
        waitFor(() -> !GCMRegistrar.isRegisteredOnServer(app));
    }
}
