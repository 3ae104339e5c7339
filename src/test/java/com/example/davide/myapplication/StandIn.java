package com.example.davide.myapplication;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.example.davide.stubserver.FarmServer;
import com.sun.net.httpserver.HttpServer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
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

    /** Sends the app's HTTP to a server whose list of available dates is empty. */
    public static void useServerWithNoDates() throws Exception {
        HttpServer noDates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noDates.createContext("/", exchange -> {
            byte[] body = "{\"availableDates\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noDates.start();
        proxyTo(noDates.getAddress().getPort());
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
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000)
                fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Chooses a drawer entry as a tap on it does. */
    public static void choose(MapActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the map as a user does, and lets the map's delayed listener see the move. */
    public static MapView moveMap(MapActivity activity, double latitude, double longitude, int zoom) {
        MapView map = activity.findViewById(R.id.map);
        map.getController().setZoom(zoom);
        map.getController().setCenter(new GeoPoint(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return map;
    }

    /** How many overlays of exactly that class the map holds. */
    public static long count(MapView map, Class<?> overlayClass) {
        return map.getOverlays().stream().filter(o -> o.getClass() == overlayClass).count();
    }
}
