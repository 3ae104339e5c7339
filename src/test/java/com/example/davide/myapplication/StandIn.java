package com.example.davide.myapplication;

import android.Manifest;
import android.os.Looper;

import com.example.davide.stubserver.FarmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the server stand-in: its HTTP goes through the stand-in as a proxy.
 */
public final class StandIn {
    private static FarmServer server;

    private StandIn() {
    }

    /** Sends the app's HTTP to the stand-in, started once for the whole run. */
    public static void useServer() throws Exception {
        if (server == null)
            server = FarmServer.start(0);
        proxyTo(server.getPort());
    }

    /** Sends the app's HTTP to a port where nothing listens. */
    public static void useNoServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyTo(socket.getLocalPort());
        }
    }

    private static void proxyTo(int port) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** MapActivity started as a user starts it, with location permission granted. */
    public static MapActivity startMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.setupActivity(MapActivity.class);
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
