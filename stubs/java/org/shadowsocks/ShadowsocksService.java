/*
 * Stand-in for a Shadowsocks engine (type B): a device tunnel can't run here. A bound service that
 * logs what it is asked to open and moves through its states; a connect ends CONNECTED once the
 * main looper runs. Listeners hear each change from the main looper.
 */
package org.shadowsocks;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShadowsocksService extends Service {
    public enum State { IDLE, CONNECTING, CONNECTED, STOPPING, STOPPED }

    public interface StateListener {
        void stateChanged();
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StateListener> listeners = new ArrayList<>();
    private State state = State.IDLE;

    public class LocalBinder extends Binder {
        public ShadowsocksService getService() {
            return ShadowsocksService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    /** apps: the packages whose traffic goes through the tunnel, null for all traffic. */
    public void start(String host, int port, String password, String method, List<String> apps) {
        Log.i("ShadowsocksService", "open " + host + ":" + port + " method " + method + " password " + password
                + " apps " + (apps == null ? "all" : apps));
        moveTo(State.CONNECTING, State.CONNECTED);
    }

    public void stop() {
        Log.i("ShadowsocksService", "close");
        moveTo(State.STOPPING, State.STOPPED);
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
            for (StateListener listener : new ArrayList<>(listeners)) listener.stateChanged();
        });
    }
}
