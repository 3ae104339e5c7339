/*
 * Static parsers turn server JSON text into the app's model objects: available dates with their
 * bounds, polygon features, trap points, trap detail records, and one point's info with its chart
 * series. parseAvailableDate and parseVectorLayer pass JSONException on to the caller. parseTraps
 * and parseInfoGeoPoint catch it, log it and return null. parseTrapDetails returns the records
 * added before the error. No state is kept between calls.
 */
package com.example.davide.myapplication.model.helper;

import android.text.TextUtils;

import com.example.davide.myapplication.model.objects.AvailableDate;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.example.davide.myapplication.model.objects.Trap;
import com.example.davide.myapplication.model.objects.TrapDetails;
import com.example.davide.myapplication.model.objects.VectorLayer;
import com.github.mikephil.charting.data.Entry;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Helper for JSON parsing
 *
 */

public class JSONHelper {
    /**
     * Expects an object whose availableDates array holds, per entry, the date under key "0" and
     * four bound values as strings; the result is sized to the array length and filled by index.
     */
    public static AvailableDate parseAvailableDate(String res) throws JSONException{
        JSONObject json = new JSONObject(res);
        JSONArray availableDate = json.getJSONArray("availableDates");
        AvailableDate availableDt = new AvailableDate(availableDate.length());
        for(int i =0;  i < availableDate.length();i++){
            // A new format per entry means each setDateArray call receives a different calendar
            // object.
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
            // The parsed date is read back from the format's calendar
            simpledateformat.parse(availableDate.getJSONObject(i).get("0").toString(), new ParsePosition(0));
            availableDt.setDateArray(simpledateformat.getCalendar(),i);
            // These values arrive as strings and go through Double.parseDouble, so a non-numeric
            // one throws NumberFormatException, not JSONException.
            availableDt.getPng(i).setSt_xmax(Double.parseDouble(availableDate.getJSONObject(i).getString("st_xmax4326")));
            availableDt.getPng(i).setSt_ymax(Double.parseDouble(availableDate.getJSONObject(i).getString("st_ymax4326")));
            availableDt.getPng(i).setSt_xmin(Double.parseDouble(availableDate.getJSONObject(i).getString("st_xmin4326")));
            availableDt.getPng(i).setSt_ymin(Double.parseDouble(availableDate.getJSONObject(i).getString("st_ymin4326")));
        }
        return availableDt;
    }

    /**
     * Reads a GeoJSON-style feature collection; only features whose geometry type is Polygon, in
     * any case, are returned, each with gid and name from its properties, and features of other
     * types are dropped.
     */
    public static List<VectorLayer> parseVectorLayer(String result) throws JSONException {

        JSONObject json = new JSONObject(result);
        JSONArray polygonArray = json.getJSONArray("features");
        List<VectorLayer> listPoints = new ArrayList<VectorLayer>();
        for (int i = 0; i < polygonArray.length(); i++) {
            VectorLayer vectorLayer = new VectorLayer();
            JSONObject innerPolygonObj = polygonArray.getJSONObject(i);
            JSONObject geometry = innerPolygonObj.getJSONObject("geometry");
            JSONObject properties = innerPolygonObj.getJSONObject("properties");
            if(properties != null){
                vectorLayer.setGid(properties.getInt("gid"));
                vectorLayer.setName(properties.getString("name"));
            }
            if (geometry != null) {
                String geometryType = geometry.getString("type");
                if (!TextUtils.isEmpty(geometryType) && geometryType.equalsIgnoreCase("Polygon")) {
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    // Only the first ring of the polygon's coordinates is read.
                    JSONArray coordinateArray = coordinates.getJSONArray(0);
                    for (int lc = 0; lc < coordinateArray.length(); lc++) {
                        JSONArray point = coordinateArray.getJSONArray(lc);
                        // Points come as [x, y], longitude first, while GeoPoint takes latitude
                        // first, hence index 1 then 0; for example [11.3, 44.5] becomes latitude
                        // 44.5, longitude 11.3.
                        GeoPoint latlng = new GeoPoint(Double.parseDouble(point.get(1).toString()), Double.parseDouble(point.get(0).toString()));
                        vectorLayer.getPolygonPoints().add(latlng);
                    }
                    listPoints.add(vectorLayer);
                }
            }
        }
        return listPoints;
    }

    /**
     * Each feature becomes the Trap at the same array index, with its point swapped to latitude,
     * longitude as in parseVectorLayer; any JSONException makes the whole result null.
     */
    public static Trap[] parseTraps(String result){
        Trap[] listTrapPoints;
        try {
            JSONObject json = new JSONObject(result);
            JSONArray polygonArray = json.getJSONArray("features");
            listTrapPoints = new Trap[polygonArray.length()];
            for (int i = 0; i < polygonArray.length(); i++) {
                GeoPoint coord = new GeoPoint(polygonArray.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), polygonArray.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0));
                // tid must arrive as a JSON integer for the Integer cast to succeed.
                listTrapPoints[i] = new Trap(coord, (Integer)polygonArray.getJSONObject(i).getJSONObject("properties").get("tid"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listTrapPoints = null;
        }
        return listTrapPoints;
    }

    /**
     * The input is a top-level JSON array whose elements give date, bug, num and filename, all
     * read as strings; on a parse error the list built so far is returned, so unreadable input
     * gives an empty list rather than null.
     */
    public static ArrayList<TrapDetails> parseTrapDetails(String result){
        TrapDetails trapDet;
        ArrayList<TrapDetails> trapsDet = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(result);
            for (int i = 0; i < json.length(); i++) {
                trapDet = new TrapDetails(
                        json.getJSONObject(i).getString("date"),
                        json.getJSONObject(i).getString("bug"),
                        json.getJSONObject(i).getString("num"),
                        json.getJSONObject(i).getString("filename"));
                trapsDet.add(trapDet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trapsDet;
    }

    /**
     * Every listed key must be present; the two coord values go to GeoPoint unchanged, x as the
     * first argument and y as the second, and ndvi_crop_date is converted to chart entries first.
     */
    public static InfoGeoPoint parseInfoGeoPoint(String result){
        InfoGeoPoint infoGeoPoint;
        try{
            JSONObject jsonObject = new JSONObject(result);
            List<Entry> list = new ArrayList<>(convertDataToEntry(jsonObject.getString("ndvi_crop_date")));
            infoGeoPoint = new InfoGeoPoint(
                    jsonObject.getString("crop"),
                    jsonObject.getString("nome_pro"),
                    jsonObject.getString("nome_com"),
                    jsonObject.getString("ndvi_crop"),
                    new GeoPoint(jsonObject.getDouble("coord_x_32632"), jsonObject.getDouble("coord_y_32632")),
                    jsonObject.getString("ndvi_point"),
                    list);
        }catch (JSONException e){
            e.printStackTrace();
            infoGeoPoint = null;
        }
        return infoGeoPoint;
    }

    /**
     * Converts a string of the form "[[x,y],[x,y],...]" into chart entries
     */
    private static List<Entry> convertDataToEntry(String ndviDate){
        List<Entry> list;
        // A length of exactly 2 means the string is "[]", which gives an empty list.
        if(ndviDate.length() != 2){
            // Stripping the outer brackets and splitting on "]" turns "[[1,2],[3,4]]" into "[1,2"
            // and ",[3,4", the trailing empty piece being dropped by split.
            String[] pairArray = ndviDate.substring(1, ndviDate.length() - 1).split("]");
            list = new ArrayList<Entry>();
            for(int i = 0; i< pairArray.length; i++){
                // The first piece loses only its "[", the later ones also the leading comma, so
                // the example yields "1,2" and "3,4".
                if(i != 0)
                    pairArray[i] = pairArray[i].substring(2,pairArray[i].length());
                else pairArray[i] = pairArray[i].substring(1,pairArray[i].length());
                String[] float_couple = pairArray[i].split(",");
                // The first number becomes the entry's x and the second its y.
                list.add(new Entry(Float.valueOf(float_couple[0]),Float.valueOf(float_couple[1])));
            }
        }else list = new ArrayList<Entry>();

        return list;
    }

}
