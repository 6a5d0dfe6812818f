/*
 * Hosts FragmentMain or FragmentHelp in mainFrame and binds to one of two engine services, chosen
 * in onCreate by StrongSwanApplication's current type. Once a service is bound, its
 * ServiceConnection registers the matching listener and calls it at once. Both listeners feed
 * onEngineState, which updates isConnectedVpn and the shared connection time and rebuilds
 * FragmentMain's view. The connect, disconnect and reconnect methods do nothing for an engine
 * whose service is unbound. Both connect methods pass routedApps(), so the two engines use the
 * same app selection.
 */
package com.gallarel.vpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gallarel.vpn.Connection.Connect;
import com.gallarel.vpn.fragments.FragmentHelp;
import com.gallarel.vpn.fragments.FragmentMain;

import java.util.ArrayList;
import java.util.List;

import org.shadowsocks.ShadowsocksService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

/**
 * The launcher: hosts the screens in mainFrame and drives the two engines, A (VpnStateService)
 * and B (ShadowsocksService), for the current connection type.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate so other classes can reach the activity through getInstance; it is null
     * before the first onCreate.
     */
    private static MainActivity instance;

    /** Follows the engine's CONNECTED state. */
    public boolean isConnectedVpn;

    private VpnStateService serviceA;
    private ShadowsocksService serviceB;

    /**
     * Engine A counts as off only while DISABLED or DISCONNECTING. Any other state that is not
     * CONNECTED leaves the connection time as it is.
     */
    private final VpnStateService.VpnStateListener listenerA = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            VpnStateService.State state = serviceA.getState();
            onEngineState(state == VpnStateService.State.CONNECTED,
                    state == VpnStateService.State.DISABLED || state == VpnStateService.State.DISCONNECTING);
        }
    };

    /**
     * Engine B counts as off in every state except CONNECTING and CONNECTED, so IDLE, for example,
     * clears the connection time.
     */
    private final ShadowsocksService.StateListener listenerB = new ShadowsocksService.StateListener() {
        @Override
        public void stateChanged() {
            ShadowsocksService.State state = serviceB.getState();
            onEngineState(state == ShadowsocksService.State.CONNECTED,
                    state != ShadowsocksService.State.CONNECTING && state != ShadowsocksService.State.CONNECTED);
        }
    };

    private final ServiceConnection connectionA = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceA = ((VpnStateService.LocalBinder) binder).getService();
            serviceA.registerListener(listenerA);
            // Calling the listener once at bind time brings isConnectedVpn and the screen in line
            // with whatever state the engine is already in, without waiting for its next change.
            listenerA.stateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceA = null;
        }
    };

    private final ServiceConnection connectionB = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceB = ((ShadowsocksService.LocalBinder) binder).getService();
            serviceB.addListener(listenerB);
            listenerB.stateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceB = null;
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // tagged Main by itself, and a second replace here would build another one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
        }
        // Only one engine is bound here. The other stays unbound, so its connect and disconnect
        // calls below do nothing until bindServiceA or bindServiceB is called.
        if (StrongSwanApplication.getCurrentType().equals("A")) bindServiceA();
        else bindServiceB();
    }

    @Override
    protected void onDestroy() {
        // Both unbinds run. Each returns at once for an engine that was never bound, because its
        // service field is still null.
        unbindServiceA();
        unbindServiceB();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item opens Help, since onCreateOptionsMenu adds only one.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new FragmentHelp(), "Help").commit();
        return true;
    }

    /** Back from any other screen returns to FragmentMain; back on FragmentMain leaves. */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("Main") != null) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
        }
    }

    /**
     * Keeps isConnectedVpn and the connection time in step with the engine, and makes FragmentMain's
     * view again when it is showing, so that its own code shows the state. A rate prompt on show
     * stays shown.
     */
    private void onEngineState(boolean connected, boolean off) {
        isConnectedVpn = connected;
        // Only the first CONNECTED report stamps the time. For example, a connect at t=1000
        // followed by a repeated CONNECTED report at t=5000 keeps 1000.
        if (connected && StrongSwanApplication.getConnectionTime() == 0) {
            StrongSwanApplication.setConnectionTime(System.currentTimeMillis());
        }
        // An off report clears the time, so the next CONNECTED report stamps a new start.
        if (off) StrongSwanApplication.setConnectionTime(0);
        Fragment main = getSupportFragmentManager().findFragmentByTag("Main");
        if (main != null && main.isVisible()) {
            // Saved first because the view is created again from the layout, and the saved value
            // lets the prompt keep its visibility afterwards.
            int rateVisibility = main.getView().findViewById(R.id.rate_layout).getVisibility();
            // Two transactions: within one, detach and attach cancel out and the view stays.
            getSupportFragmentManager().beginTransaction().detach(main).commitNowAllowingStateLoss();
            // commitNow runs each step at once, so the new view exists by the time the visibility
            // is set below; AllowingStateLoss lets this run even after state has been saved.
            getSupportFragmentManager().beginTransaction().attach(main).commitNowAllowingStateLoss();
            main.getView().findViewById(R.id.rate_layout).setVisibility(rateVisibility);
        }
    }

    public void bindServiceA() {
        bindService(new Intent(this, VpnStateService.class), connectionA, BIND_AUTO_CREATE);
    }

    public void unbindServiceA() {
        // Returns early when nothing is bound, so a second call, or a call before binding, does
        // nothing.
        if (serviceA == null) return;
        serviceA.unregisterListener(listenerA);
        serviceA = null;
        unbindService(connectionA);
    }

    public void bindServiceB() {
        bindService(new Intent(this, ShadowsocksService.class), connectionB, BIND_AUTO_CREATE);
    }

    public void unbindServiceB() {
        if (serviceB == null) return;
        serviceB.removeListener(listenerB);
        serviceB = null;
        unbindService(connectionB);
    }

    /** Null while engine A is unbound. */
    public VpnStateService getServiceA() {
        return serviceA;
    }

    public ShadowsocksService.State getStateB() {
        // An unbound engine B reports IDLE instead of null, so callers can compare the state
        // without a null check.
        return serviceB == null ? ShadowsocksService.State.IDLE : serviceB.getState();
    }

    public void connectA(Country country) {
        // Does nothing while engine A is unbound. country must not be null, because its fields are
        // read here.
        if (serviceA != null) serviceA.connect(country.host, country.user, country.password, country.ports, routedApps());
    }

    public void connectB(Country country) {
        if (serviceB != null) serviceB.start(country.host, country.port, country.password, country.method, routedApps());
    }

    /** fromUser: true for the user's disconnect, false for a type switch; both stop the engine. */
    public void disconnectA(boolean fromUser) {
        if (serviceA != null) serviceA.disconnect();
    }

    public void disconnectB(boolean fromUser) {
        if (serviceB != null) serviceB.stop();
    }

    /**
     * Stops and then opens the stored current country, so a setCountry call made just before this
     * switches the server.
     */
    public void reconnectA() {
        disconnectA(false);
        connectA(StrongSwanApplication.getCurrentCountry());
    }

    public void reconnectB() {
        disconnectB(false);
        connectB(StrongSwanApplication.getCurrentCountry());
    }

    /** CountryFragment's choice: it becomes the current server. */
    public void setCountry(Country country) {
        StrongSwanApplication.setCurrentCountry(country);
    }

    public void connectVpnCountry() {
        new Connect().connectVpn();
    }

    /** Null routes every app; else only the packages chosen on the apps screen. */
    private List<String> routedApps() {
        // The "all" preference defaults to true, so every app is routed until the apps screen
        // stores false. Otherwise the list holds the package of each app from AppList.getEnabled,
        // and it is empty if none are enabled.
        if (StrongSwanApplication.RoutePrefs.getBoolean("all", true)) return null;
        List<String> packages = new ArrayList<>();
        for (AppList app : AppList.getEnabled()) packages.add(app.getPkg());
        return packages;
    }
}
