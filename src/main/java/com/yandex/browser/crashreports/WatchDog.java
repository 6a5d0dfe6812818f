package com.yandex.browser.crashreports;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchDog {
    public static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(1L);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Thread thread = new WatchThread();
    public final AtomicBoolean answered = new AtomicBoolean();
    // Runs on the main thread to mark it as responsive
    public final Runnable marker = new Runnable() {
        @Override
        public void run() {
            answered.set(true);
        }
    };
    public final HangListener listener;

    public WatchDog(HangListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Naming can be refused with a SecurityException, and the thread is started regardless.
        try {
            thread.setName("CR-WatchDog");
        } catch (SecurityException e) {}
        thread.start();
    }

    @VisibleForTesting
    public void reportHang() {
        listener.onHang();
    }

    // Posts a marker to the main thread and reports a hang once it has gone unanswered for four checks
    public class WatchThread extends Thread {
        @Override
        public void run() {
            int waiting = 0;
            int misses = 0;
            while (!isInterrupted()) {
                // waiting is 0 once the last marker was answered. Only then is the flag cleared, a
                // new marker posted and the miss count reset.
                if (waiting == 0) {
                    answered.set(false);
                    mainHandler.post(marker);
                    misses = 0;
                }
                try {
                    // Checks once per second (CHECK_INTERVAL = 1000 ms), so four misses means
                    // about four seconds without an answer.
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    // Interrupting the thread during its sleep stops the watchdog.
                    return;
                }
                if (!answered.get()) {
                    // Fires only when the count reaches exactly 4, so one stalled stretch calls
                    // reportHang() once. No further marker is posted until the main thread
                    // answers. Checks are skipped while a debugger is attached, since breakpoints
                    // stall the main thread.
                    if (++misses == 4 && !Debug.isDebuggerConnected()) {
                        reportHang();
                    }
                    waiting = 1;
                    continue;
                }
                waiting = 0;
            }
        }
    }

    public interface HangListener {
        @WorkerThread
        void onHang();
    }
}
