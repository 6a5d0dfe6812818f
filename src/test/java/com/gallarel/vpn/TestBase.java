/*
 * Shared base for the Robolectric tests. It makes HTTPS requests trust the stub backend and binds
 * the two engine services, so the activity's bindService calls reach them. It also gives helpers
 * to launch MainActivity, click, read text and logs, and install fake apps. waitFor is how tests
 * let background work finish: it alternates running the main looper with real sleeps. Backends
 * started through startBackend are stopped after each test, and the Firebase folder property is
 * cleared so an override doesn't carry into the next test.
 */
package com.gallarel.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.shadowsocks.ShadowsocksService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

import stub.backend.Backend;

/**
 * The phone's part for the tests and the start example: the backend and its certificate, the
 * engines' binding, the main looper. Conscrypt is off: the JDK's TLS serves both ends.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class TestBase {
    public static final int PORT1 = 8443, PORT2 = 8444;
    /**
     * Holds the servers this test started, which stopBackends shuts down.
     */
    private final List<HttpsServer> backends = new ArrayList<>();
    protected MainActivity activity;

    @Before
    public void trustBackend() throws Exception {
        // Set before each test so that requests made through HttpsURLConnection trust the
        // backend's certificate from backend.p12.
        HttpsURLConnection.setDefaultSSLSocketFactory(Backend.sslContext().getSocketFactory());
    }

    @After
    public void stopBackends() {
        for (HttpsServer server : backends) server.stop(0);
        System.clearProperty("firebase.storage.dir");
    }

    protected void startBackend(int... ports) throws Exception {
        for (int port : ports) backends.add(Backend.start(port));
    }

    /** Both engines answer bindService with their LocalBinder, as the phone would. */
    public static void registerEngines() {
        Application app = RuntimeEnvironment.getApplication();
        // Each service is created with setupService, and its binder is registered for an intent
        // naming that class, so a bindService with such an intent gets that binder back.
        for (Class<? extends android.app.Service> engine : List.of(VpnStateService.class, ShadowsocksService.class)) {
            Intent intent = new Intent(app, engine);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, engine),
                    Robolectric.setupService(engine).onBind(intent));
        }
    }

    /** Runs the main looper, 10 ms at a time, until done, for at most about 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // Runs up to 1000 rounds of 10 ms looper time plus a 10 ms real sleep. The sleep lets
        // executor and server threads progress, and idleFor runs what they posted. A condition
        // true after 3 rounds returns after about 30 ms; one never true ends after about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last check turns a timeout into a failed assertion.
        assertTrue(done.getAsBoolean());
    }

    /** Launches MainActivity once the start's server list has loaded. */
    public static MainActivity launch() {
        // The engines are registered before the activity is built, so its binding during setup
        // finds them.
        registerEngines();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> StrongSwanApplication.getCurrentCountry() != null);
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work posted by the click runs before the caller reads views;
        // work on other threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives an empty string when the tag has no logs, so startsWith and endsWith checks fail
        // instead of throwing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    protected static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel supplies the label the apps list shows, with no resource behind it.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
