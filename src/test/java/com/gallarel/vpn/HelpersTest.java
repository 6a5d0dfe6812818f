package com.gallarel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yandex.browser.crashreports.WatchDog;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.backend.Backend;

/** Req against a local server, Ping, and the main-thread watchdog. */
public class HelpersTest extends TestBase {

    private MockWebServer server(int port, boolean https, MockResponse... answers) throws Exception {
        MockWebServer server = new MockWebServer();
        // false means the server does not tunnel a proxy.
        if (https) server.useHttps(Backend.sslContext().getSocketFactory(), false);
        for (MockResponse answer : answers) server.enqueue(answer);
        // Port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    @Test
    public void requestsReturnTheTrimmedBodyOn200() throws Exception {
        MockResponse ok = new MockResponse().setBody("  list \n");
        // Three answers are queued for the three https calls and two for the plain-http calls.
        // Req.get on the plain-http server gives null even though a 200 is queued for it.
        try (MockWebServer https = server(0, true, ok, ok, ok); MockWebServer http = server(0, false, ok, ok)) {
            assertEquals("list", Req.get(https.url("/get").toString()));
            assertEquals("list", Req.post(https.url("/post").toString(), "tok"));
            assertEquals("GET", https.takeRequest().getMethod());
            RecordedRequest post = https.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("tok", post.getHeader("X-Token"));
            assertEquals("com.gallarel.vpn.2", post.getHeader("X-AppId"));
            assertEquals("list", Req.postVersion(https.url("/version").toString(), "com.gallarel.vpn"));
            assertEquals("com.gallarel.vpn", https.takeRequest().getHeader("X-Pkg"));

            assertEquals("list", Req.post2(http.url("/post2").toString(), "tok"));
            assertEquals("tok", http.takeRequest().getHeader("X-Token"));
            assertNull(Req.get(http.url("/get").toString()));
        }
    }

    @Test
    public void non200GivesNullOrFailForTheSecondUrl() throws Exception {
        MockResponse missing = new MockResponse().setResponseCode(404).setBody("no");
        try (MockWebServer https = server(PORT2, true, missing, missing, missing, missing, missing)) {
            String second = RuntimeEnvironment.getApplication().getString(R.string.servers2_url);
            assertNull(Req.get(https.url("/get").toString()));
            assertNull(Req.post(https.url("/post").toString(), "tok"));
            // For the servers2_url address, a failed post or post2 gives the string "fail" instead
            // of null.
            assertEquals("fail", Req.post(second, "tok"));
            assertEquals("fail", Req.post2(second, "tok"));
            assertNull(Req.postVersion(https.url("/version").toString(), "pkg"));
        }
    }

    @Test
    public void linkThatNothingAnswers() {
        // Nothing answers on this port, so every call fails to connect; only post to servers2_url
        // turns that failure into "fail".
        String nothing = "https://127.0.0.1:9/servers";
        assertNull(Req.get(nothing));
        assertNull(Req.post(nothing, "tok"));
        assertNull(Req.post2(nothing, "tok"));
        assertNull(Req.postVersion(nothing, "pkg"));
        assertEquals("fail", Req.post(RuntimeEnvironment.getApplication().getString(R.string.servers2_url), "tok"));
    }

    @Test
    public void pingGivesRoundTripOr1000() {
        Float ms = new Ping().ping("127.0.0.1");
        assertTrue(ms > 0 && ms < 1000);
        // An argument that cannot be pinged gives the 1000 fallback, while the loopback round trip
        // must come in below it.
        assertEquals(1000f, new Ping().ping("--no-such-option"), 0);
    }

    @Test
    public void watchdogCallsBackWhenTheMainThreadHangs() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        WatchDog watchdog = new WatchDog(calls::incrementAndGet);
        watchdog.start();
        // Robolectric's main looper does not run by itself here, so the marker is never answered.
        // Six seconds covers four one-second misses, and the count must still be 1 because one
        // stalled stretch reports only once.
        Thread.sleep(6000);
        assertEquals(1, calls.get());
        // The interrupt ends the thread during its sleep, and join waits up to two seconds for it
        // to finish.
        watchdog.thread.interrupt();
        watchdog.thread.join(2000);
        assertFalse(watchdog.thread.isAlive());
    }

    @Test
    public void watchdogStaysQuietWhileTheLooperRuns() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        WatchDog watchdog = new WatchDog(calls::incrementAndGet);
        watchdog.start();
        // Idling every 50 ms runs each posted marker well within its one-second check, for about
        // six seconds in all, so four misses in a row never happen.
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, calls.get());
        watchdog.thread.interrupt();
    }
}
