/*
 * Robolectric tests of touches on the map and of the position buttons. The static helpers build
 * the events: tap sends a down and up at one point and lets queued work run, redraw advances map
 * animations, gps switches the GPS provider, and fix makes a location to feed the shadow
 * LocationManager. The tests cover where a tap places the marker, centring on a GPS fix, and the
 * prompt to turn the GPS on when no fix exists.
 */
package com.example.davide.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.example.davide.myapplication.model.objects.ParcelableGeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.example.davide.myapplication.StandIn.choose;
import static com.example.davide.myapplication.StandIn.count;
import static com.example.davide.myapplication.StandIn.moveMap;
import static com.example.davide.myapplication.StandIn.startMap;
import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {
    static void tap(MapView map, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share a position 50 ms apart, short enough to count as a tap rather than a
        // long press.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 400 ms of looper time passes the 300 ms double-tap timeout, so a single tap is
        // confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Lets map animations run: the map scrolls as the screen redraws. */
    static void redraw(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bitmap size only gives the draw pass a canvas; its pixels are never checked.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    /** The location manager, with the GPS turned on or off. */
    static LocationManager gps(boolean enabled) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return locationManager;
    }

    /** A GPS fix at that point, now. */
    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void tapPlacesTheMarkerFromZoom15() throws Exception {
        StandIn.useServer();
        LocationManager locationManager = gps(true);
        MapActivity activity = startMap();
        View fabGetInfo = activity.findViewById(R.id.fabGetInfo);
        // At 14 a tap is refused, at 16 it places a marker.
        MapView map = moveMap(activity, 44.1455, 12.2445, 14);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(activity.getString(R.string.not_min_zoom), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(map, ItemizedIconOverlay.class));

        moveMap(activity, 44.1455, 12.2445, 16);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(1, count(map, ItemizedIconOverlay.class));
        // A placed marker also shows the info button.
        assertEquals(View.VISIBLE, fabGetInfo.getVisibility());
        // A GPS fix leaves the tapped point as the one the info button asks about.
        shadowOf(locationManager).simulateLocation(fix(44.2, 12.3));
        shadowOf(Looper.getMainLooper()).idle();
        fabGetInfo.performClick();
        // The request carries the point as a ParcelableGeoPoint under myLocation; 0.001 degrees
        // allows for the tap landing on a pixel centre rather than exactly on 44.1455.
        ParcelableGeoPoint asked = shadowOf(activity).getNextStartedActivity().getParcelableExtra("myLocation");
        assertEquals(44.1455, asked.getLatitude(), 0.001);

        // No marker removes the marker overlay straight away.
        choose(activity, R.id.nav_no_marker);
        assertEquals(0, count(map, ItemizedIconOverlay.class));
    }

    @Test
    public void myPositionCentresOnTheGpsFix() throws Exception {
        // No server is needed; only the GPS matters here.
        StandIn.useNoServer();
        LocationManager locationManager = gps(true);
        MapActivity activity = startMap();
        MapView map = activity.findViewById(R.id.map);
        shadowOf(locationManager).simulateLocation(fix(44.2, 12.3));
        // The location overlay is found by type, since its place in the overlay list isn't relied
        // on.
        MyLocationNewOverlay myLocation = (MyLocationNewOverlay) map.getOverlays().stream().filter(o -> o instanceof MyLocationNewOverlay).findFirst().get();
        waitUntil(() -> myLocation.getMyLocation() != null);
        // The map centres on the first fix; then the user moves away.
        Thread.sleep(200);
        redraw(activity);
        moveMap(activity, 44.0, 12.0, 12);
        // The button animates back to the fix, so a redraw must follow before reading the centre.
        activity.findViewById(R.id.fabMyPosition).performClick();
        redraw(activity);
        IGeoPoint centre = map.getMapCenter();
        assertEquals(44.2, centre.getLatitude(), 0.01);
        assertEquals(12.3, centre.getLongitude(), 0.01);
    }

    @Test
    public void withoutFixMyPositionPromptsForGps() throws Exception {
        StandIn.useNoServer();
        // GPS off, so no fix can arrive and the button has nothing to centre on.
        LocationManager locationManager = gps(false);
        MapActivity activity = startMap();
        MapView map = activity.findViewById(R.id.map);

        activity.findViewById(R.id.fabMyPosition).performClick();
        assertEquals(activity.getString(R.string.toast_no_location), ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The yes button opens the location settings for a result with request code 1, GPS_CODE in
        // GPSUtils.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long before = count(map, MyLocationNewOverlay.class);
        // Even a cancelled result, with the GPS now on, adds one location overlay to the map.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(before + 1, count(map, MyLocationNewOverlay.class));
    }
}
