/*
 * Checks how GameProperties rebuilds itself on reinitialize. game.url and game.resource.path are
 * computed from game.host and game.package rather than taken from the file, and game.sound.bgm
 * comes out as "1" whatever the file says. Host, test branch and environment chosen on the branch
 * switch screen override the file only when game.debug is true, and empty selections fall back to
 * the file's host.
 */
package com.pelnedor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.pelnedor.android.xmen.AppTest;

import org.junit.Test;

public class GamePropertiesTest extends AppTest {
    /**
     * Prefix of the preference keys that the branch switch screen writes; the keys below are
     * spelled as the app reads them.
     */
    private static final String SWITCH = "com.pelnedor.android.branchswitch.";

    private static String get(String key) {
        return GameProperties.getInstance().getProperty(key);
    }

    @Test
    public void derivedValuesReplaceTheFile() throws Exception {
        useProperties("game.package=com.example.other", "game.host=example.test:81", "game.sound.bgm=5");
        GameProperties.reinitialize(app);
        assertEquals("http://example.test:81/", get("game.url"));
        assertEquals("/data/data/com.example.other/files/", get("game.resource.path"));
        // The file asks for 5, yet the loaded value is "1".
        assertEquals("1", get("game.sound.bgm"));
    }

    @Test
    public void branchSwitchSelectionsOverrideOnlyInDebugBuilds() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(property("user.pref.key"), 0);
        // Selections live in the preferences named by user.pref.key; without game.debug they are
        // ignored and the file's host stays.
        prefs.edit().putString(SWITCH + "SELECTED_HOST", "qa.example.test").putString(SWITCH + "SELECTED_BRANCH", "b7")
                .putString(SWITCH + "SELECTED_ENVIORONMENT", "qa").commit();
        GameProperties.reinitialize(app);
        assertEquals(property("game.host"), get("game.host"));
        assertNull(get("game.test.branch"));
        assertNull(get("game.environment"));

        useProperties("game.debug=true");
        GameProperties.reinitialize(app);
        assertEquals("qa.example.test", get("game.host"));
        assertEquals("http://qa.example.test/", get("game.url"));
        assertEquals("http://qa.example.test/layout/android.xml", get("game.layout"));
        assertEquals("b7", get("game.test.branch"));
        assertEquals("qa", get("game.environment"));

        // Empty strings count as no selection, so the host falls back to the file and the branch
        // property disappears.
        prefs.edit().putString(SWITCH + "SELECTED_HOST", "").putString(SWITCH + "SELECTED_BRANCH", "").commit();
        GameProperties.reinitialize(app);
        assertEquals(property("game.host"), get("game.host"));
        assertNull(get("game.test.branch"));
    }
}
