package com.yandex.browser.crashreports;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    public static final long a_4 = TimeUnit.SECONDS.toMillis(1L);
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Thread d = new b();
    public final AtomicBoolean e = new AtomicBoolean();
    // Runs on the main thread to mark it as responsive
    public final Runnable f = new Runnable() {
        @Override
        public void run() {
            a.a(a.this).set(true);
        }
    };
    public final a_2 b;

    public a(a_2 b1) {
        b = b1;
    }

    /**
     * These static accessors let the inner thread class reach the fields.
     */
    public static AtomicBoolean a(a a1) {
        return a1.e;
    }

    public static Runnable b(a a1) {
        return a1.f;
    }

    public static long c() {
        return a_4;
    }

    public static Handler c(a a1) {
        return a1.c;
    }

    public void a() {
        // Naming can be refused with a SecurityException, and the thread is started regardless.
        try {
            d.setName("CR-WatchDog");
        } catch (SecurityException e) {}
        d.start();
    }

    @VisibleForTesting
    public void b() {
        b.a();
    }

    // Posts a marker to the main thread and reports a hang once it has gone unanswered for four checks
    public class b extends Thread {
        @Override
        public void run() {
            int i = 0;
            int i1 = 0;
            while (!isInterrupted()) {
                // i is 0 once the last marker was answered. Only then is the flag cleared, a new
                // marker posted and the miss count reset.
                if (i == 0) {
                    a.a(a.this).set(false);
                    a.c(a.this).post(a.b(a.this));
                    i1 = 0;
                }
                try {
                    // Checks once per second (a_4 = 1000 ms), so four misses means about four
                    // seconds without an answer.
                    Thread.sleep(a.c());
                } catch (InterruptedException e) {
                    // Interrupting the thread during its sleep stops the watchdog.
                    return;
                }
                if (!a.a(a.this).get()) {
                    // Fires only when the count reaches exactly 4, so one stalled stretch calls
                    // b() once. No further marker is posted until the main thread answers. Checks
                    // are skipped while a debugger is attached, since breakpoints stall the main
                    // thread.
                    if (++i1 == 4 && !Debug.isDebuggerConnected()) {
                        a.this.b();
                    }
                    i = 1;
                    continue;
                }
                i = 0;
            }
        }
    }

    public interface a_2 {
        @WorkerThread
        void a();
    }
}
