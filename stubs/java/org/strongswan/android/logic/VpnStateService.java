/*
 * Stand-in for strongSwan's VpnStateService, the IKEv2 engine (type A): a device tunnel can't run
 * here. A bound service that logs what it is asked to open and moves through its states; a connect
 * ends CONNECTED once the main looper runs. Listeners hear each change from the main looper.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public interface VpnStateListener {
        void stateChanged();
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private State state = State.DISABLED;

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    /** apps: the packages whose traffic goes through the tunnel, null for all traffic. */
    public void connect(String host, String user, String password, List<Integer> ports, List<String> apps) {
        Log.i("VpnStateService", "open " + host + " ports " + ports + " user " + user + " password " + password
                + " apps " + (apps == null ? "all" : apps));
        moveTo(State.CONNECTING, State.CONNECTED);
    }

    public void disconnect() {
        Log.i("VpnStateService", "close");
        moveTo(State.DISCONNECTING, State.DISABLED);
    }

    private void moveTo(final State now, final State then) {
        setState(now);
        handler.post(() -> {
            if (state == now) setState(then);
        });
    }

    private void setState(State newState) {
        state = newState;
        handler.post(() -> {
            for (VpnStateListener listener : new ArrayList<>(listeners)) listener.stateChanged();
        });
    }
}
