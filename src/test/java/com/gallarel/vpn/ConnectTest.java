/*
 * Robolectric tests that drive MainActivity's connect button through both engine types. They check
 * the button text, isConnectedVpn, the last log entry for each engine and the connection time.
 * start sets the type before launching the activity and then picks a random server, so the
 * matching engine is bound and a country is set before any click. Further tests cover a missing
 * server, no network, per-app routing, reconnecting, and the rate prompt after a long enough
 * connection.
 */
package com.gallarel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.gallarel.vpn.Connection.Connect;
import com.gallarel.vpn.tools.countryUpdate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.StrongSwanApplication;

/** The connect button through both engines, reconnect, and the rate prompt. */
public class ConnectTest extends TestBase {

    /**
     * The type must be set before launch, because MainActivity chooses which engine to bind in
     * onCreate.
     */
    private Country start(String type) {
        StrongSwanApplication.setCurrentType(type);
        activity = launch();
        new countryUpdate().selectRandomCountry();
        return StrongSwanApplication.getCurrentCountry();
    }

    private void connectAndDisconnect(String type, String engine, String opened) {
        start(type);
        // Runs the pending main-looper work, including the engine binding, before the click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.main_connect_button).performClick();
        // Runs a single queued task, so the intermediate Connecting text can be checked before
        // idle carries the state through to Connected.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Connecting", text(R.id.main_connect_button));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(R.id.main_connect_button));
        assertTrue(activity.isConnectedVpn);
        assertEquals(opened, lastLog(engine));
        click(R.id.main_connect_button);
        assertEquals("Disconnected", text(R.id.main_connect_button));
        assertEquals("close", lastLog(engine));
        // Disconnecting puts the engine in an off state, and onEngineState resets the connection
        // time to 0.
        assertEquals(0, StrongSwanApplication.getConnectionTime());
    }

    @Test
    public void typeAConnectsAndDisconnects() {
        connectAndDisconnect("A", "VpnStateService",
                "open no-sw.firebase.example ports [500, 4500] user vpn-firebase password sw-firebase-3 apps all");
    }

    @Test
    public void typeBConnectsAndDisconnects() {
        connectAndDisconnect("B", "ShadowsocksService",
                "open au-ss.firebase.example:8388 method chacha20-ietf-poly1305 password ss-firebase-7 apps all");
    }

    @Test
    public void noServerWarnsAndRefreshes() {
        start("B");
        // With no server chosen, the click must show the servers-list error and choose a server
        // again. It must not open engine B, so that engine's log stays empty.
        StrongSwanApplication.setCurrentCountry(null);
        click(R.id.main_connect_button);
        assertEquals(activity.getString(R.string.error_servers_list), ShadowToast.getTextOfLatestToast());
        assertTrue(StrongSwanApplication.getCurrentCountry() != null);
        assertEquals("", lastLog("ShadowsocksService"));
    }

    @Test
    public void noNetworkWarns() {
        start("B");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connectivity, so the click must show
        // error_connection_status.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.main_connect_button);
        assertEquals(activity.getString(R.string.error_connection_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenAppsOnlyAreRoutedWhenRouteAllIsOff() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        // With route-all off and only maps enabled, the engine must receive a list holding just
        // that package; mail is installed but not chosen, so it is left out.
        StrongSwanApplication.RoutePrefs.edit().putBoolean("all", false).commit();
        StrongSwanApplication.AppsPrefs.edit().putBoolean("com.example.maps", true).commit();
        start("A");
        click(R.id.main_connect_button);
        assertTrue(lastLog("VpnStateService").endsWith(" apps [com.example.maps]"));
    }

    @Test
    public void reconnectStopsAndOpensTheCurrentServerAgain() {
        start("B");
        click(R.id.main_connect_button);
        // Switches to the first server of list B while connected. Reconnecting must open that
        // server, and after idle the button shows Connected again.
        StrongSwanApplication.setCurrentCountry(StrongSwanApplication.getListB().get(0));
        new Connect().reconnectVpn();
        assertEquals("open br-ss.firebase.example:8388 method chacha20-ietf-poly1305 password ss-firebase-5 apps all",
                lastLog("ShadowsocksService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(R.id.main_connect_button));
    }

    /** Connects, dates the connection back by minutes, disconnects: is the prompt shown? */
    private boolean promptAfter(int minutes) {
        click(R.id.main_connect_button);
        // Backdating the start makes the disconnect that follows see a connection lasting that
        // many minutes.
        StrongSwanApplication.setConnectionTime(System.currentTimeMillis() - minutes * 60_000L);
        click(R.id.main_connect_button);
        return activity.findViewById(R.id.rate_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ratePromptAfterTenMinutesOnly() {
        start("B");
        // Nine minutes is under the ten-minute threshold, while eleven is past it.
        assertEquals(false, promptAfter(9));
        assertEquals(true, promptAfter(11));
    }

    @Test
    public void laterWaitsADay() {
        start("B");
        promptAfter(11);
        click(R.id.rate_button_later);
        assertEquals(false, promptAfter(11));
        // A later_ts 25 hours in the past is older than a day, so the prompt shows again.
        StrongSwanApplication.ratePrefs.edit().putLong("later_ts", System.currentTimeMillis() - 25 * 3_600_000L).commit();
        assertEquals(true, promptAfter(11));
    }

    @Test
    public void neverAndYesEndThePrompt() {
        start("B");
        promptAfter(11);
        click(R.id.rate_button_never);
        assertEquals(false, promptAfter(60));
        // Clearing ratePrefs undoes the never choice so that yes can be tested. Yes opens the
        // store page, and after that no prompt appears, even after 60 minutes.
        StrongSwanApplication.ratePrefs.edit().clear().commit();
        promptAfter(11);
        click(R.id.rate_button_yes);
        assertEquals("market://details?id=com.gallarel.vpn",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(false, promptAfter(60));
    }
}
