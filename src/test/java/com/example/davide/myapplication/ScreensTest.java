/*
 * Drives the app's screens in Robolectric against the local HTTP server that StandIn routes the
 * app's traffic through, and checks what each screen shows. A test starts MapActivity or a
 * follow-on screen and waits with waitUntil, which runs the main looper until background answers
 * arrive. It then takes the Intent that was started and builds the next screen from it with
 * Robolectric. Shared helpers pick a date and an area on the map, tap a geographic point, and
 * recreate a screen twice so that its content is checked after recreation. The expected texts and
 * counts come from the server's data file.
 */
package com.example.davide.myapplication;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.davide.myapplication.StandIn.choose;
import static com.example.davide.myapplication.StandIn.count;
import static com.example.davide.myapplication.StandIn.moveMap;
import static com.example.davide.myapplication.StandIn.startMap;
import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the container holds no fragment.
     */
    private static Fragment fragmentIn(AppCompatActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** MapActivity at the second date, on the parcels at zoom 16. */
    private static MapActivity mapAtSecondDate() throws Exception {
        StandIn.useServer();
        MapActivity activity = startMap();
        SeekBar seekBar = activity.findViewById(R.id.verticaleDate);
        // The seek bar has one step per available date, so a max of 2 means all three dates have
        // loaded; only then is index 1, the second date, chosen.
        waitUntil(() -> seekBar.getMax() == 2);
        seekBar.setProgress(1);
        // moveMap idles the looper for 600 ms, long enough for the map's delayed listener to
        // request the parcels for this area at this date.
        moveMap(activity, 44.1455, 12.2445, 16);
        return activity;
    }

    /** Turns the screen while its answer is on its way, and again once it is shown. */
    private static <T extends AppCompatActivity> T turnedTwice(ActivityController<T> controller) throws Exception {
        // Each recreate() builds a new activity instance, so the state must pass through the saved
        // instance and any request still running.
        for (int turn = 0; turn < 2; turn++) {
            controller.recreate();
            // The wait counts any dialog still showing as an answer that has not arrived; with no
            // dialog shown at all, noneMatch is true at once.
            waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        }
        // Gives the newest instance built by the last recreate(), not the one that setup() built.
        return controller.get();
    }

    private static void tapAt(MapView map, GeoPoint point) {
        // With a null reuse point, toPixels returns a new Point in the current projection's screen
        // pixels, so the map must already show the area being tapped.
        Point pixel = map.getProjection().toPixels(point, null);
        MapTouchTest.tap(map, pixel.x, pixel.y - 4);
    }

    @Test
    public void tappingATrapListsItsCatchesUpToTheDate() throws Exception {
        MapActivity activity = mapAtSecondDate();
        MapView map = activity.findViewById(R.id.map);
        // Turns on the traps layer; the wait below checks for exactly one trap overlay, so a
        // second overlay added by the layer would make it time out.
        choose(activity, R.id.nav_traps);
        waitUntil(() -> count(map, TrapItemizedOverlay.class) == 1);
        MapTouchTest.redraw(activity);
        tapAt(map, new GeoPoint(44.1460, 12.2430));
        // The trap's list is started through the application rather than the activity, so the test
        // watches the application's shadow.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        // getNextStartedActivity removes the Intent it returns, unlike the peek above.
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListDateActivity catches = Robolectric.buildActivity(ListDateActivity.class, list).setup().get();
        ListView rows = ((android.support.v4.app.ListFragment) fragmentIn(catches, R.id.container)).getListView();
        // Only the two catches up to the chosen second date are listed; the server leaves out
        // catches dated after it.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("2017-06-12", ((TextView) row.findViewById(R.id.txtListDate)).getText().toString());
        assertEquals("Halyomorpha halys", ((TextView) row.findViewById(R.id.txtListBug)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(R.id.txtListQuantity)).getText().toString());

        // Clicking a row is expected to start the photo screen, with that catch's photo name as
        // the "filename" extra.
        rows.performItemClick(row, 1, 1);
        Intent photo = shadowOf(catches).getNextStartedActivity();
        assertEquals("trap 1 0612.jpg", photo.getStringExtra("filename"));
    }

    @Test
    public void aCatchShowsTheTrapPhotoOrSaysItCant() throws Exception {
        StandIn.useServer();
        // This name belongs to a catch in the server data, so the server answers with a JPEG.
        ImageTrapActivity activity = turnedTwice(Robolectric.buildActivity(ImageTrapActivity.class,
                new Intent().putExtra("filename", "trap 2 0613.jpg")).setup());
        // A single fragment after two recreations shows that recreating the screen does not add a
        // second one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageTrap)).getDrawable());

        // This name matches no catch, so the server answers 404 and the screen is expected to show
        // the toast below.
        Robolectric.buildActivity(ImageTrapActivity.class, new Intent().putExtra("filename", "trap 9.jpg")).setup();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can't reach the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonShowsTheStatisticsOfThePoint() throws Exception {
        MapActivity activity = mapAtSecondDate();
        // The tap selects the point whose statistics the info button then asks for.
        tapAt(activity.findViewById(R.id.map), new GeoPoint(44.1460, 12.2420));
        activity.findViewById(R.id.fabGetInfo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        StatisticsActivity statistics = turnedTwice(Robolectric.buildActivity(StatisticsActivity.class, intent).setup());
        // Both fragments must be present after the two recreations.
        assertEquals(2, statistics.getSupportFragmentManager().getFragments().size());
        assertEquals("Forli-Cesena", text(statistics, R.id.twProvince));
        assertEquals("Cesena", text(statistics, R.id.twMunicipality));
        assertEquals("MAIS", text(statistics, R.id.twFarming));
        assertEquals("0.720", text(statistics, R.id.twFarmingNDVI));
        // Only the first digits are compared because the point's NDVI is derived from its position
        // within the parcel.
        assertEquals("0.69", text(statistics, R.id.twCoordinatesNDVI).substring(0, 4));
        // The first four digits of the easting that the server computes in UTM zone 32N.
        assertEquals("7592", text(statistics, R.id.twCoordinates).substring(0, 4));
        // One chart entry per available date.
        assertEquals(3, ((LineChart) statistics.findViewById(R.id.chart)).getData().getEntryCount());
    }

    @Test
    public void statisticsOutsideEveryParcelSaySo() throws Exception {
        StandIn.useServer();
        MapActivity activity = startMap();
        moveMap(activity, 44.1600, 12.2600, 16);
        // No parcel holds this point, so the server answers the statistics request with 404.
        tapAt(activity.findViewById(R.id.map), new GeoPoint(44.1600, 12.2600));
        activity.findViewById(R.id.fabGetInfo).performClick();

        Robolectric.buildActivity(StatisticsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can't reach the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoEntriesOpenInfoAndTheBrowser() throws Exception {
        // The info entries don't depend on the server, so no server is running and requests fail
        // straight away.
        StandIn.useNoServer();
        MapActivity activity = startMap();
        choose(activity, R.id.nav_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // InfoActivity's content view is expected to hold a single TextView as its first child.
        TextView content = (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.info_text), content.getText().toString());

        choose(activity, R.id.nav_info_big);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser entry opens a fixed web address with ACTION_VIEW instead of starting a
        // screen in the app.
        assertEquals(Uri.parse("http://info.example"), browser.getData());
    }
}
