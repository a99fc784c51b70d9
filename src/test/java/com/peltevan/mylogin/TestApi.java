package com.peltevan.mylogin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import apiserver.ApiServer;

/** Starts the API server replacement for a test and waits for MyNetwork replies under Robolectric. */
public final class TestApi {
    private TestApi() {}

    /** Starts the replacement on a free port and points the app's API setting at it. */
    public static ApiServer start() throws IOException {
        ApiServer server = ApiServer.start(0);
        System.setProperty("mylogin.api", server.apiUrl());
        return server;
    }

    /** Lets the requests still running finish on this test's main looper first, so no reply lands in the next test. */
    public static void stop(ApiServer server) {
        try {
            finishRequests();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        System.clearProperty("mylogin.api");
    }

    /** Makes the server hold its reply to name until the returned release runs (see land). */
    public static Runnable hold(ApiServer server, String name, ApiServer.Endpoint reply) {
        CountDownLatch held = new CountDownLatch(1);
        server.on(name, r -> {
            held.await();
            return reply.answer(r);
        });
        return held::countDown;
    }

    /** Releases a held reply and runs it on the main looper, as it arrives late. */
    public static void land(Runnable release) throws InterruptedException {
        release.run();
        finishRequests();
    }

    /** Waits until no request runs or waits, then runs their replies on this test's main looper. */
    private static void finishRequests() throws InterruptedException {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty(), 15000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done is true; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Counts sleeps: Robolectric may fake the clock that System.nanoTime reads.
        for (long waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (waited > timeoutMs) fail("no reply within " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /** Sends one request through MyNetwork (no dialog) and returns the body handed to getData. */
    public static String request(String name, JSONObject extra) throws InterruptedException {
        String[] body = new String[1];
        MyNetwork network = new MyNetwork(name, false, null);
        network.getResponse = data -> {
            body[0] = data;
            return null;
        };
        network.getObjectQ(extra);
        network.execute();
        waitFor(() -> body[0] != null, 15000);
        return body[0];
    }
}
