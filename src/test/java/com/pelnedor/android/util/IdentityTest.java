/*
 * Checks that register and login both post the uuid stored for this install together with a JSON
 * device profile. It also checks that the uuid is stored encrypted and survives a cleared
 * in-memory cache. A second test covers Util's round trips and string helpers, and checks that a
 * POST to a stopped server gives null.
 */
package com.pelnedor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.pelnedor.android.xmen.AppTest;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class IdentityTest extends AppTest {

    private String param(String request, String key) {
        // Skipping key.length() + 2 passes the leading space and "="; e.g. for " uuid=abc
        // device=x" with key "uuid", rest starts at "abc device=x" and the next line cuts it at
        // the space.
        String rest = request.substring(request.indexOf(" " + key + "=") + key.length() + 2);
        return rest.substring(0, rest.indexOf(' ') < 0 ? rest.length() : rest.indexOf(' '));
    }

    @Test
    public void registerAndLoginSendTheStoredUuidAndTheDeviceProfile() throws Exception {
        startMain();
        // Pausing and resuming logs in again, so the last recorded request is a login.
        controller.pause().resume();
        String register = server.requests().get(0);
        String login = server.requests().get(server.requests().size() - 1);
        assertTrue(login, login.startsWith("POST /account/login "));
        String uuid = UserID.getUUID(app);
        assertEquals(uuid, param(register, "uuid"));
        assertEquals(uuid, param(login, "uuid"));
        // the device JSON has no spaces, so it ends at the next parameter
        JSONObject device = new JSONObject(param(register, "device"));
        assertEquals("android", device.getString("os_type"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        assertEquals(device.toString(), param(login, "device"));

        String stored = app.getSharedPreferences(property("user.pref.key"), 0).getString("uuid", "");
        // The preferences hold the encrypted form, which decrypts back to the same uuid.
        assertNotEquals(uuid, stored);
        assertEquals(uuid, Util.decryptString(app, stored));
        Field cache = UserID.class.getDeclaredField("sUUID");
        cache.setAccessible(true);
        // Clearing the cached sUUID forces getUUID to read the stored value, which must give the
        // same uuid.
        cache.set(null, null);
        assertEquals(uuid, UserID.getUUID(app));
    }

    @Test
    public void utilRules() {
        String sealed = Util.encryptString(app, "secret text");
        assertNotEquals("secret text", sealed);
        assertEquals("secret text", Util.decryptString(app, sealed));
        // The first call creates and stores the password; the second reads it back.
        assertEquals(Util.getUUPW(app), Util.getUUPW(app));
        assertEquals("web/start", Util.trim("/web/start/", '/'));
        assertEquals("title.mp3", Util.getFileNameFromPath("sound/bgm/title.mp3"));
        server.stop();
        // With the server stopped the connection fails, and post returns null instead of throwing.
        assertNull(Util.post(app, GameProperties.getInstance().getProperty("game.url") + "account/register", Map.of("a", "b")));
    }
}
