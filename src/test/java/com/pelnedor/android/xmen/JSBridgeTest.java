/*
 * Drives the JavaScript bridge through the activity's web view, loading URLs of the form
 * jsbridge:function:cb:args with the arguments as a URL-escaped JSON array. Calls that answer are
 * read through bridge, whose result is the callback's argument list written as "[value,]". Calls
 * sent through call give no callback, so each test waits for their side effects instead: the media
 * player, saved preferences, the test server's requests, started activities, the clipboard or the
 * tracker logs. The tests cover audio, quality levels, viewport and store details, music and sound
 * effects, links, login and tracked events.
 */
package com.pelnedor.android.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.pelnedor.android.util.GameProperties;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

public class JSBridgeTest extends AppTest {

    /** Calls a bridge function that sends no callback. */
    private static void call(MainActivity main, String function, Object... args) {
        // Wraps the arguments in a JSON array and escapes it; for example ("onMusicLevel", 0.5)
        // loads jsbridge:onMusicLevel:cb:%5B0.5%5D.
        load(main, "jsbridge:" + function + ":cb:" + Uri.encode(new JSONArray(List.of(args)).toString()));
    }

    private static long logs(String tag, String text) {
        // Counts the log lines of a tag that contain the text, so a wait can demand an exact
        // number of matching events.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void audioSettings() {
        MainActivity main = startMain();
        // Audio starts on (1); toggleAudio with 0 stops the music player and turns the state to 0,
        // and toggleAudio with 1 starts the player again.
        assertEquals("[1,]", bridge(main, "getAudioState"));
        call(main, "toggleAudio", 0);
        waitFor(() -> !player().isPlaying());
        assertEquals("[0,]", bridge(main, "getAudioState"));
        call(main, "toggleAudio", 1);
        waitFor(() -> player().isPlaying());

        // The music level goes straight to the player's volume, while the effects level shows only
        // in the saved user.pref.sound.sfx preference; getAudioLevel then reports both.
        call(main, "onMusicLevel", 0.5);
        waitFor(() -> shadowOf(player()).getLeftVolume() == 0.5f);
        call(main, "onSFXLevel", 0.25);
        waitFor(() -> main.getPreferences(Context.MODE_PRIVATE).getFloat("user.pref.sound.sfx", 1) == 0.25f);
        assertEquals("[{\"musicLevel\":0.5,\"sfxLevel\":0.25},]", bridge(main, "getAudioLevel"));
    }

    @Test
    public void qualityLevelsAndTheDpPostedToTheServer() {
        MainActivity main = startMain();
        // Quality starts at 2; setting 0 posts dp=1.0 and setting 1 posts dp=2.0 to
        // /rest/user/dp.json, one request each.
        assertEquals("[2,]", bridge(main, "getQualityLevel"));
        call(main, "onQualityLevel", 0);
        waitFor(() -> count("/rest/user/dp.json dp=1.0") == 1);
        assertEquals("[0,]", bridge(main, "getQualityLevel"));
        call(main, "onQualityLevel", 1);
        waitFor(() -> count("/rest/user/dp.json dp=2.0") == 1);

        // The maximum quality starts at 1 and is kept in the user.pref.qualitymax preference,
        // which getQualityLevelMax reads back.
        assertEquals("[1,]", bridge(main, "getQualityLevelMax"));
        call(main, "onQualityLevelMax", 2);
        waitFor(() -> main.getPreferences(Context.MODE_PRIVATE).getInt("user.pref.qualitymax", 0) == 2);
        assertEquals("[2,]", bridge(main, "getQualityLevelMax"));
    }

    @Test
    public void viewportStoreAndExists() {
        MainActivity main = startMain();
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        Locale locale = Locale.getDefault();
        // a device set to a language that writes a decimal comma
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("[{w:" + m.widthPixels + ", h:" + m.heightPixels + ", dp:1.0},]", bridge(main, "getViewport"));
        } finally {
            Locale.setDefault(locale);
        }
        // exists answers 1 for a bridge function it knows and 0 for any other name.
        assertEquals("['google',]", bridge(main, "getStore"));
        assertEquals("[1,]", bridge(main, "exists", "playSFX"));
        assertEquals("[0,]", bridge(main, "exists", "noSuchFunction"));
    }

    @Test
    public void aRecreatedActivityGetsTheCallbacks() {
        // After the first activity is destroyed, a second startMain still gets its answer, so
        // callbacks reach the new activity.
        assertEquals("['google',]", bridge(startMain(), "getStore"));
        controller.pause().stop().destroy();
        assertEquals("['google',]", bridge(startMain(), "getStore"));
    }

    @Test
    public void musicAndEffectsPlayByFileName() throws Exception {
        // on a device the sound files' path is the app's files folder
        String files = app.getFilesDir() + "/";
        // Sound names resolve as this path plus the name plus .mp3, so battle plays
        // files/battle.mp3; the property is set before startMain.
        GameProperties.getInstance().setProperty("game.resource.path", files);
        MainActivity main = startMain();
        call(main, "playMusic", "battle");
        waitFor(() -> DataSource.toDataSource(files + "battle.mp3").equals(shadowOf(player()).getDataSource()));
        // A track started with one argument loops, while title started with the extra argument 2
        // does not.
        assertTrue(player().isLooping());
        call(main, "playMusic", "title", 2);
        waitFor(() -> DataSource.toDataSource(files + "title.mp3").equals(shadowOf(player()).getDataSource()));
        assertFalse(player().isLooping());
        // Calls bridgeCall directly with no callback and a name the test has no file for: the
        // player keeps title.mp3 and goes on playing.
        JSBridge.getInstance(main).bridgeCall("playMusic", null, new JSONArray("[\"nothing\"]"));
        assertEquals(DataSource.toDataSource(files + "title.mp3"), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());

        // Reads the private SoundPool of the Sound singleton by reflection so its shadow can
        // report which paths were played.
        Field field = Sound.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(Sound.getInstance()));
        call(main, "playSFX", "coin");
        waitFor(() -> pool.wasPathPlayed(files + "coin.mp3"));
        // An effect name with no file plays no click.mp3 and does not replay coin.mp3, which stays
        // at one playback.
        JSBridge.getInstance(main).bridgeCall("playSFX", null, new JSONArray("[\"nothing\"]"));
        assertFalse(pool.wasPathPlayed(files + "click.mp3"));
        assertEquals(1, pool.getPathPlaybacks(files + "coin.mp3").size());
    }

    @Test
    public void openUrlRateAndCopy() {
        MainActivity main = startMain();
        call(main, "openURL", "http://example.com/news");
        // openURL starts an activity for the URL with the browsable category; rate then starts the
        // market page for the app's package.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://example.com/news", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        call(main, "rate");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.pelnedor.android.xmen", shadowOf(main).getNextStartedActivity().getDataString());

        // copy answers an empty argument list and puts the text on the clipboard as its first
        // item.
        assertEquals("[,]", bridge(main, "copy", "code 123"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forcedLoginAndTrackedEvents() {
        MainActivity main = startMain();
        // Each forced login posts to /account/login, and each wait checks the running count of
        // those posts.
        call(main, "login");
        waitFor(() -> count("POST /account/login") == 1);
        // a second forced login right after the first still goes to the server
        call(main, "login");
        waitFor(() -> count("POST /account/login") == 2);

        // Arguments are the event name, a step and two optional fields, passed to AGConnect with
        // null for missing ones; battle_won reaches only AGConnect, while tutorial_completion also
        // logs an Apsalar event.
        call(main, "onTrackedEvent", "battle_won", "2");
        waitFor(() -> logs("AGConnect", "trackGameFunnelWithName(battle_won, 2, null, null)") == 1);
        assertEquals(0, logs("Apsalar", "event(tutorial_completion)"));
        call(main, "onTrackedEvent", "tutorial_completion", "5", "step", "done");
        waitFor(() -> logs("AGConnect", "trackGameFunnelWithName(tutorial_completion, 5, step, done)") == 1);
        waitFor(() -> logs("Apsalar", "event(tutorial_completion)") == 1);
    }
}
