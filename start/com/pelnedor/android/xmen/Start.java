package com.pelnedor.android.xmen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import gameserver.GameServer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine (mvn -B -q test -Pstart): starts the game-server stand-in on the
 * port that game.properties names, then runs the app in its host, Robolectric, from the manifest's
 * launcher. It does the device's part only: time passes, the main looper and background tasks run,
 * started activities and services are started, the media player reports a duration. It prints what
 * the app shows and does, and ends by itself once the start page has loaded and all is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<Object> mSeen = new ArrayList<Object>();
    private String mLastUrl;
    private CharSequence mLastToast;

    @Test
    public void start() throws Exception {
        Properties props = new Properties();
        props.load(new FileInputStream("src/main/assets/game.properties"));
        String host = props.getProperty("game.host");
        GameServer server = new GameServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)),
                props.getProperty("game.sharedSecret"));
        server.start();
        System.out.println("Game-server stand-in on http://" + host + "/");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity top = null;
            long quietSince = System.currentTimeMillis();
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                if (intent != null) {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("Activity on top: " + type.getSimpleName());
                    top = Robolectric.buildActivity(type, intent).setup().get();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(top).getNextStartedActivity();
                if (report(top) || runStartedServices(app)) {
                    quietSince = System.currentTimeMillis();
                }
                boolean started = mLastUrl != null && mLastUrl.endsWith("start");
                if (started && System.currentTimeMillis() - quietSince > 3000) {
                    break;
                }
            }
            System.out.println("Done: " + top.getClass().getSimpleName() + " shows " + mLastUrl);
        } finally {
            server.stop();
        }
    }

    private boolean report(Activity top) {
        boolean changed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!mSeen.contains(dialog)) {
                mSeen.add(dialog);
                changed = true;
                if (dialog instanceof AlertDialog) {
                    System.out.println("Dialog: " + dialog.getClass().getSimpleName() + " title=\""
                            + shadowOf((AlertDialog) dialog).getTitle() + "\" message=\""
                            + shadowOf((AlertDialog) dialog).getMessage() + "\"");
                } else {
                    System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                }
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) {
            mLastToast = toast;
            System.out.println("Toast: " + toast);
        }
        WebView webView = top instanceof MainActivity ? ((MainActivity) top).getWebView() : null;
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(mLastUrl)) {
            mLastUrl = url;
            changed = true;
            System.out.println("Web view loads: " + url);
        }
        return changed;
    }

    private boolean runStartedServices(Application app) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            return false;
        }
        System.out.println("Service started: " + service.getComponent().getShortClassName() + " " + service.getAction());
        Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, service).create().startCommand(0, 1);
        return true;
    }
}
