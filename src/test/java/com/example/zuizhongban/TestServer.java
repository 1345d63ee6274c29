package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.zuizhongban.stubserver.StubServer;

import java.util.function.BooleanSupplier;

/** The stub server for all tests, and the server setting pointing the app at it. */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) server = StubServer.start(0);
        // Each Robolectric sandbox (e.g. another graphics mode) has its own server: point the app at this one.
        System.setProperty(MyApplication.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    /** Runs the main looper (without moving the clock) until the condition holds or 10 s pass. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
