/*
 * Robolectric tests that start MapActivity through StandIn and check what the screen shows with a
 * server, without one and with an empty date list. The server from StandIn.useServer gives three
 * dates, 10-5-2017, 14-6-2017 and 19-7-2017, so the seek bar runs 0..2 and the date button shows
 * dates as day-month-year without leading zeros. Most tests wait with waitUntil for the
 * asynchronous loading to change the screen before asserting.
 */
package com.example.davide.myapplication;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.SeekBar;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.example.davide.myapplication.StandIn.startMap;
import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Test
    public void startShowsToolbarDrawerMapAndDateButton() throws Exception {
        // Without a server nothing loads, so the button keeps its placeholder text Date and the
        // map its starting zoom of 8.
        StandIn.useNoServer();
        MapActivity activity = startMap();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("MyApplication", toolbar.getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.groupRasterLayers, nav.getMenu().findItem(R.id.nav_satellite).getGroupId());
        assertEquals(R.id.groupVectorLayers, nav.getMenu().findItem(R.id.nav_AGREA).getGroupId());
        assertNotNull(nav.getMenu().findItem(R.id.nav_info_big));
        assertEquals(8, ((MapView) activity.findViewById(R.id.map)).getZoomLevel());
        assertEquals("Date", ((Button) activity.findViewById(R.id.btnDate)).getText().toString());
    }

    @Test
    public void startLoadsTheAvailableDates() throws Exception {
        StandIn.useServer();
        MapActivity activity = startMap();
        Button btnDate = activity.findViewById(R.id.btnDate);
        waitUntil(() -> !btnDate.getText().toString().equals("Date"));

        assertEquals("10-5-2017", btnDate.getText().toString());
        // Three dates give a maximum of 2, one step per date.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.verticaleDate)).getMax());
    }

    @Test
    public void firstStartAsksForLocationAndTheGpsStopsWithTheScreen() throws Exception {
        StandIn.useServer();
        // setup() runs the lifecycle through resume; the location permission request is already
        // recorded once it returns.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric does not call back by itself, so the result is delivered by hand after the
        // grant.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Button btnDate = controller.get().findViewById(R.id.btnDate);
        waitUntil(() -> btnDate.getText().toString().equals("10-5-2017"));

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Recreating destroys the old instance; exactly two listeners afterwards shows the old
        // instance's were not left registered.
        controller.recreate();
        // The screen's own listener and its location overlay's, once each.
        assertEquals(2, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.pause().stop().destroy();
        // Zero after destroy: stopping the screen removes both listeners.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void startWithAnEmptyDateListKeepsWorking() throws Exception {
        StandIn.useServerWithNoDates();
        MapActivity activity = startMap();
        // Waits until the latest dialog is no longer showing before acting on the screen.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        StandIn.choose(activity, R.id.nav_satellite);
        StandIn.moveMap(activity, 44.1455, 12.2445, 12);

        // Choosing satellite and moving the map with no dates leaves the button at Date rather
        // than failing.
        assertEquals("Date", ((Button) activity.findViewById(R.id.btnDate)).getText().toString());
    }

    @Test
    public void startWithoutServerSaysSo() throws Exception {
        StandIn.useNoServer();
        startMap();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Can't reach the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndDatePickerChooseTheDate() throws Exception {
        StandIn.useServer();
        MapActivity activity = startMap();
        Button btnDate = activity.findViewById(R.id.btnDate);
        SeekBar seekBar = activity.findViewById(R.id.verticaleDate);
        waitUntil(() -> seekBar.getMax() == 2);

        // Progress is the index into the date list: 2 is the last of the three.
        seekBar.setProgress(2);
        assertEquals("19-7-2017", btnDate.getText().toString());

        btnDate.performClick();
        FragmentManager fragments = activity.getFragmentManager();
        // show() commits the picker fragment asynchronously; running pending transactions lets
        // findFragmentByTag("title") see it.
        fragments.executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) fragments.findFragmentByTag("title");
        // The picker offers exactly the three loaded dates, from 10 May to July.
        assertEquals(3, picker.getSelectableDays().length);
        assertEquals(10, picker.getMinDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.JULY, picker.getMaxDate().get(Calendar.MONTH));

        picker.onDayOfMonthSelected(2017, Calendar.JUNE, 14);
        // Pressing OK hands the chosen day back to the activity, which moves the seek bar to that
        // date's index, 1 for 14 June.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals(1, seekBar.getProgress());
        assertEquals("14-6-2017", btnDate.getText().toString());
    }
}
