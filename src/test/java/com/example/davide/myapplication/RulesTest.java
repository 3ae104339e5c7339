/*
 * Robolectric tests of rules outside the screen flow: how JSONHelper reads server answers and
 * refuses bad ones, that InfoGeoPoint and TrapDetails survive a Parcel round trip, and how
 * MapActivity.findSatelliteBox clamps a requested box to the image of the selected date.
 */
package com.example.davide.myapplication;

import android.os.Parcel;
import android.widget.SeekBar;

import com.example.davide.myapplication.model.helper.JSONHelper;
import com.example.davide.myapplication.model.objects.AvailableDate;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.example.davide.myapplication.model.objects.TrapDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.example.davide.myapplication.StandIn.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One InfoGeoPoint answer; %s takes the ndvi_crop_date array of [x, y] pairs, so each test
     * picks its own history.
     */
    private static final String INFO = "{\"crop\":\"MAIS\",\"nome_pro\":\"P\",\"nome_com\":\"C\",\"ndvi_crop\":\"0.7\","
            + "\"coord_x_32632\":759290.5,\"coord_y_32632\":4893201.0,\"ndvi_point\":\"0.69\",\"ndvi_crop_date\":\"%s\"}";

    @Test
    public void answersAreParsedOrRefused() throws Exception {
        // Each element holds the date under key "0" and the image extents under st_xmin4326 to
        // st_ymax4326.
        AvailableDate dates = JSONHelper.parseAvailableDate("{\"availableDates\":[{\"0\":\"2017-06-14\",\"st_xmin4326\":\"12.1\","
                + "\"st_ymin4326\":\"44.0\",\"st_xmax4326\":\"12.4\",\"st_ymax4326\":\"44.2\"}]}");
        assertEquals(Calendar.JUNE, dates.getDate(0).get(Calendar.MONTH));
        assertEquals(14, dates.getDate(0).get(Calendar.DAY_OF_MONTH));
        assertEquals(44.2, dates.getPng(0).getSt_ymax(), 0);

        InfoGeoPoint info = JSONHelper.parseInfoGeoPoint(String.format(INFO, "[[130,0.41],[165,0.63]]"));
        assertEquals(2, info.getEntries().size());
        // Each pair becomes one entry, first number X and second Y: [165,0.63] gives X 165 and Y
        // 0.63.
        assertEquals(165f, info.getEntries().get(1).getX(), 0);
        assertEquals(0.63f, info.getEntries().get(1).getY(), 0);
        // An empty history still parses to an object with no entries, while {} without the fields
        // gives null.
        assertEquals(0, JSONHelper.parseInfoGeoPoint(String.format(INFO, "[]")).getEntries().size());
        assertNull(JSONHelper.parseInfoGeoPoint("{}"));

        // The two trap parsers fail differently on bad input: parseTraps returns null,
        // parseTrapDetails an empty list.
        assertNull(JSONHelper.parseTraps("not json"));
        assertEquals(0, JSONHelper.parseTrapDetails("not json").size());
    }

    @Test
    public void parcelsKeepEveryField() {
        InfoGeoPoint info = JSONHelper.parseInfoGeoPoint(String.format(INFO, "[[130,0.41]]"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 is needed before reading back.
        parcel.setDataPosition(0);
        InfoGeoPoint back = InfoGeoPoint.CREATOR.createFromParcel(parcel);
        assertEquals("P", back.getProvincia());
        assertEquals("0.69", back.getNdviCoord());
        // getCoord's longitude holds the coord_y_32632 value.
        assertEquals(4893201.0, back.getCoord().getLongitude(), 0);
        assertEquals(0.41f, back.getEntries().get(0).getY(), 0);

        parcel = Parcel.obtain();
        new TrapDetails("2017-06-12", "Cydia pomonella", "5", "trap.jpg").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TrapDetails details = (TrapDetails) TrapDetails.CREATOR.createFromParcel(parcel);
        assertEquals("5", details.getQuantity());
        assertEquals("trap.jpg", details.getFilename());
    }

    @Test
    public void rasterBoxIsClampedToTheImageOfTheDate() throws Exception {
        StandIn.useServer();
        MapActivity activity = StandIn.startMap();
        SeekBar seekBar = activity.findViewById(R.id.verticaleDate);
        waitUntil(() -> seekBar.getMax() == 2);

        // Arguments and result are west, north, east, south; a box wider than the first date's
        // image shrinks to that image's edges.
        assertArrayEquals(new double[]{12.10, 44.25, 12.40, 44.05}, activity.findSatelliteBox(11.0, 45.0, 13.0, 43.0), 1e-9);
        // A box already inside the image comes back unchanged.
        assertArrayEquals(new double[]{12.2, 44.2, 12.3, 44.1}, activity.findSatelliteBox(12.2, 44.2, 12.3, 44.1), 1e-9);
        // Index 1 selects the second date, whose image has its own edges.
        seekBar.setProgress(1);
        assertArrayEquals(new double[]{12.15, 44.22, 12.38, 44.08}, activity.findSatelliteBox(11.0, 45.0, 13.0, 43.0), 1e-9);
    }
}
