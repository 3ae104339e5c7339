/*
 * Robolectric tests of the drawer's map layers: raster images (satellite, NDVI, OpenStreetMap),
 * vector outlines (AGREA, municipalities, provinces, none) and traps. Each test starts from the
 * server of StandIn.useServer with its three dates loaded, changes the drawer entry with choose
 * and the view with moveMap, and waits for the overlays to settle. A GroundOverlay is the raster
 * image and each Polygon an outline.
 */
package com.example.davide.myapplication;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.GroundOverlay;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.example.davide.myapplication.StandIn.choose;
import static com.example.davide.myapplication.StandIn.count;
import static com.example.davide.myapplication.StandIn.moveMap;
import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    /**
     * Started fresh before each test by startWithDates.
     */
    private MapActivity activity;

    @Before
    public void startWithDates() throws Exception {
        StandIn.useServer();
        activity = StandIn.startMap();
        SeekBar seekBar = activity.findViewById(R.id.verticaleDate);
        // A maximum of 2 means all three dates have loaded.
        waitUntil(() -> seekBar.getMax() == 2);
    }

    @Test
    public void rasterLayersLieUnderTheOthersUntilOpenStreetMap() throws Exception {
        View rasterBar = activity.findViewById(R.id.rasterBar);
        choose(activity, R.id.nav_satellite);
        MapView map = moveMap(activity, 44.145779, 12.242646, 12);
        // The view moves on while the image is on its way: it is placed where it was asked for.
        BoundingBox asked = map.getBoundingBox();
        // The box comes back in west, north, east, south order, the same order findSatelliteBox
        // takes.
        double[] box = activity.findSatelliteBox(asked.getLonWest(), asked.getLatNorth(), asked.getLonEast(), asked.getLatSouth());
        map.getController().setCenter(new GeoPoint(44.145779, 12.33));
        // Unlike waitUntil, the clock stays put, so the move's own request (500 ms later) isn't sent.
        for (int i = 0; i < 500 && count(map, GroundOverlay.class) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The image's centre longitude is the midpoint of the asked box's west and east, not of
        // the moved view.
        assertEquals((box[0] + box[2]) / 2, ((GroundOverlay) map.getOverlays().get(0)).getPosition().getLongitude(), 1e-9);

        choose(activity, R.id.nav_ndvi);
        waitUntil(() -> rasterBar.getVisibility() != View.VISIBLE);
        // Switching to NDVI replaces the satellite image instead of adding a second, and it stays
        // first in the overlay list so it draws under the rest.
        assertEquals(1, count(map, GroundOverlay.class));
        assertTrue(map.getOverlays().get(0) instanceof GroundOverlay);

        // Chosen while an image is on its way, OpenStreetMap leaves none.
        moveMap(activity, 44.145779, 12.242646, 12);
        choose(activity, R.id.nav_openStreetMap);
        waitUntil(() -> rasterBar.getVisibility() != View.VISIBLE);
        assertEquals(0, count(map, GroundOverlay.class));
    }

    @Test
    public void vectorLayersDrawTheirOutlinesAtTheirZoomUntilNoVector() throws Exception {
        View vectorBar = activity.findViewById(R.id.vectorBar);
        // Zoom 14 is below where AGREA outlines are drawn; they appear only after moving to 15.
        MapView map = moveMap(activity, 44.1455, 12.2445, 14);
        choose(activity, R.id.nav_AGREA);
        assertEquals(View.INVISIBLE, vectorBar.getVisibility());
        moveMap(activity, 44.1455, 12.2445, 15);
        waitUntil(() -> count(map, Polygon.class) == 3);

        // Municipalities: none at zoom 10, two outlines from zoom 11.
        moveMap(activity, 44.1455, 12.2445, 10);
        choose(activity, R.id.nav_municipalities);
        assertEquals(View.INVISIBLE, vectorBar.getVisibility());
        assertEquals(0, count(map, Polygon.class));
        moveMap(activity, 44.1455, 12.2445, 11);
        waitUntil(() -> count(map, Polygon.class) == 2);

        // Provinces already draw at zoom 8.
        moveMap(activity, 44.15, 12.0, 8);
        choose(activity, R.id.nav_provinces);
        waitUntil(() -> count(map, Polygon.class) == 2 && vectorBar.getVisibility() == View.INVISIBLE);

        // Chosen while outlines are on their way, No vector leaves none.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_provinces, 0);
        choose(activity, R.id.nav_no_vector);
        waitUntil(() -> vectorBar.getVisibility() == View.INVISIBLE);
        assertEquals(0, count(map, Polygon.class));
    }

    @Test
    public void trapsEntryShowsTheTrapsOfTheViewAndDateThenRemovesThem() throws Exception {
        MapView map = moveMap(activity, 44.1455, 12.2445, 15);
        choose(activity, R.id.nav_traps);
        // A single traps overlay, with one item per trap of the view and selected date.
        waitUntil(() -> count(map, TrapItemizedOverlay.class) == 1);
        // The traps overlay is the last in the list, so it draws on top of the others.
        TrapItemizedOverlay traps = (TrapItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
        assertEquals(2, traps.size());
        assertEquals("1", traps.getItem(0).getTitle());

        // The traps entry toggles: a second choice removes the overlay at once.
        choose(activity, R.id.nav_traps);
        assertEquals(0, count(map, TrapItemizedOverlay.class));

        // With no server, choosing traps again reports the failure in a toast.
        StandIn.useNoServer();
        choose(activity, R.id.nav_traps);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can't reach the server.", ShadowToast.getTextOfLatestToast());
    }
}
