package com.zalsatec.mezmur;

import android.os.Looper;

import com.zalsatec.mezmur.api.ClientAPI;
import com.zalsatec.mezmur.stubapi.StubApiServer;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host-side helpers: the stub API server that the app is pointed at, and waiting on the main
 * looper for Retrofit's answers.
 */
public class TestSupport {

    public static StubApiServer startServer() throws Exception {
        StubApiServer server = new StubApiServer();
        server.start();
        System.setProperty(ClientAPI.API_URL_SETTING, server.getBaseUrl());
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen to change");
            }
            Thread.sleep(20);
        }
    }
}
