package com.example.davide.myapplication;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.GroundOverlay;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;

import static com.example.davide.myapplication.StandIn.choose;
import static com.example.davide.myapplication.StandIn.count;
import static com.example.davide.myapplication.StandIn.moveMap;
import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    private MapActivity activity;

    @Before
    public void startWithDates() throws Exception {
        StandIn.useServer();
        activity = StandIn.startMap();
        SeekBar seekBar = activity.findViewById(R.id.verticaleDate);
        waitUntil(() -> seekBar.getMax() == 2);
    }

    @Test
    public void rasterLayersLieUnderTheOthersUntilOpenStreetMap() throws Exception {
        choose(activity, R.id.nav_satellite);
        MapView map = moveMap(activity, 44.145779, 12.242646, 12);
        waitUntil(() -> map.getOverlays().get(0) instanceof GroundOverlay);

        choose(activity, R.id.nav_ndvi);
        waitUntil(() -> activity.findViewById(R.id.rasterBar).getVisibility() != View.VISIBLE);
        assertEquals(1, count(map, GroundOverlay.class));
        assertTrue(map.getOverlays().get(0) instanceof GroundOverlay);

        choose(activity, R.id.nav_openStreetMap);
        assertEquals(0, count(map, GroundOverlay.class));
    }

    @Test
    public void vectorLayersDrawTheirOutlinesAtTheirZoomUntilNoVector() throws Exception {
        View vectorBar = activity.findViewById(R.id.vectorBar);
        MapView map = moveMap(activity, 44.1455, 12.2445, 14);
        choose(activity, R.id.nav_AGREA);
        assertEquals(View.INVISIBLE, vectorBar.getVisibility());
        moveMap(activity, 44.1455, 12.2445, 15);
        waitUntil(() -> count(map, Polygon.class) == 3);

        moveMap(activity, 44.1455, 12.2445, 10);
        choose(activity, R.id.nav_municipalities);
        assertEquals(View.INVISIBLE, vectorBar.getVisibility());
        assertEquals(0, count(map, Polygon.class));
        moveMap(activity, 44.1455, 12.2445, 11);
        waitUntil(() -> count(map, Polygon.class) == 2);

        moveMap(activity, 44.15, 12.0, 8);
        choose(activity, R.id.nav_provinces);
        waitUntil(() -> count(map, Polygon.class) == 2 && vectorBar.getVisibility() == View.INVISIBLE);

        choose(activity, R.id.nav_no_vector);
        assertEquals(0, count(map, Polygon.class));
    }

    @Test
    public void trapsEntryShowsTheTrapsOfTheViewAndDateThenRemovesThem() throws Exception {
        MapView map = moveMap(activity, 44.1455, 12.2445, 15);
        choose(activity, R.id.nav_traps);
        waitUntil(() -> count(map, TrapItemizedOverlay.class) == 1);
        TrapItemizedOverlay traps = (TrapItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
        assertEquals(2, traps.size());
        assertEquals("1", traps.getItem(0).getTitle());

        choose(activity, R.id.nav_traps);
        assertEquals(0, count(map, TrapItemizedOverlay.class));
    }
}
