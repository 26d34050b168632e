package com.pelnedor.android.xmen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.google.IabHelper;
import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.Device;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs each test against a fresh app: the app's singletons cleared, the game-server stand-in on a
 * free port with game.url pointed at it, and a media player that knows every data source.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PROPERTIES = "src/main/assets/game.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    private int mCallbacks;

    @Before
    public void startApp() throws Exception {
        clear(JSBridge.class, "sInstance");
        clear(NotificationMGR.class, "sInstance");
        clear(IAPManager.class, "mInstance");
        clear(GCMManager.class, "instance");
        clear(MarketingTracker.class, "sInstance");
        clear(UserID.class, "sUUID");
        clear(Device.class, "sInstance");
        clear(Sound.class, "sSound");
        IabHelper.reset();
        PurchasingManager.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        // On a device, inflating a WebView lets CookieSyncManager.getInstance() work; here it needs this.
        CookieSyncManager.createInstance(app);
        server = new GameServer(0, property("game.sharedSecret"));
        server.start();
        GameProperties.reinitialize(app);
        MarketingTracker.initialize(app);
        pointAtServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static String property(String key) throws Exception {
        java.util.Properties props = new java.util.Properties();
        props.load(Files.newBufferedReader(Paths.get(PROPERTIES), StandardCharsets.UTF_8));
        return props.getProperty(key);
    }

    protected void pointAtServer() {
        GameProperties.getInstance().setProperty("game.url", "http://localhost:" + server.getPort() + "/");
    }

    /**
     * Gives the app a game.properties asset with the given "key=value" lines changed or added, as a
     * build of the app with those settings would have, and reloads GameProperties from it.
     */
    protected void useProperties(String... lines) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(PROPERTIES)), StandardCharsets.UTF_8);
        for (String line : lines) {
            String key = line.substring(0, line.indexOf('='));
            String changed = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + "=.*$", line);
            text = changed.equals(text) ? text + line + "\n" : changed;
        }
        File apk = tmp.newFile("assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/game.properties"));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.close();
        AssetManager assets = app.getResources().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        GameProperties.reinitialize(app);
        pointAtServer();
    }

    /**
     * Runs the main looper and lets background threads work until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /**
     * The media player that plays the music.
     */
    protected static MediaPlayer player() {
        try {
            Field field = Sound.class.getDeclaredField("mPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(Sound.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts MainActivity and waits until the web view shows game.url + "start" and the opening
     * music plays.
     */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> main.getWebView() != null
                && (GameProperties.getInstance().getProperty("game.url") + "start").equals(shadowOf(main.getWebView()).getLastLoadedUrl()));
        waitFor(() -> player().isPlaying());
        return main;
    }

    /**
     * Calls a JS bridge function the way the page does, through the web view client, and waits
     * for its callback. Returns the callback's argument list, e.g. "[1,]".
     */
    protected String bridge(MainActivity main, String function, Object... args) {
        String callback = "cb" + (++mCallbacks);
        load(main, "jsbridge:" + function + ":" + callback + ":" + Uri.encode(new JSONArray(List.of(args)).toString()));
        String prefix = "ClientBridge.onCallbackResult(\"" + callback + "\", ";
        waitFor(() -> String.valueOf(shadowOf(main.getWebView()).getLastEvaluatedJavascript()).startsWith(prefix));
        String js = shadowOf(main.getWebView()).getLastEvaluatedJavascript();
        return js.substring(prefix.length(), js.length() - 1);
    }

    /**
     * Hands a URL the page navigates to to the web view client; true when the client took it.
     */
    protected static boolean load(MainActivity main, String url) {
        WebView webView = main.getWebView();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected int count(String route) {
        int n = 0;
        for (String request : server.requests()) {
            if (request.contains(route)) {
                n++;
            }
        }
        return n;
    }
}
