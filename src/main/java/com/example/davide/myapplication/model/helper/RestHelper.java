/*
 * Implements the IObjectFetcher calls by building a query URL for each server endpoint and handing
 * it to a matching AsyncTask subclass, whose onPostExecute forwards the parsed result to the
 * caller's listener. Map bounds, zoom and the chosen day are written as query parameters, and
 * raster tiles and trap images both go through the bitmap task. The only instance state is the
 * two-digit number format used in the date strings. Each call starts its own task, so results
 * arrive asynchronously and in no guaranteed order.
 */
package com.example.davide.myapplication.model.helper;

import android.graphics.Bitmap;
import android.util.Log;

import com.example.davide.myapplication.model.IObjectFetcher;
import com.example.davide.myapplication.model.asyncTask.AvailableDateAsyncTask;
import com.example.davide.myapplication.model.asyncTask.BitmapAsyncTask;
import com.example.davide.myapplication.model.asyncTask.InfoGeoPointAsyncTask;
import com.example.davide.myapplication.model.asyncTask.TrapAsyncTask;
import com.example.davide.myapplication.model.asyncTask.TrapDetailsAsyncTask;
import com.example.davide.myapplication.model.asyncTask.VectorAsyncTask;
import com.example.davide.myapplication.model.objects.AvailableDate;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.example.davide.myapplication.model.objects.Trap;
import com.example.davide.myapplication.model.objects.TrapDetails;
import com.example.davide.myapplication.model.objects.VectorLayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.BoundingBox;

/**
 * Helper that builds the server URLs and fetches their data
 *
 */

public class RestHelper implements IObjectFetcher{
    /**
     * This URL already ends in "?", so appending TID makes the query start with "?&tid=".
     */
    private final static String URL_DETAILS_TRAP = "http://farming-server.example/morefarming/trap_details.php?";
    private final static String BASE_URL = "http://farming-server.example/morefarming";
    private final static String URL_AVAILABLE_DATE = BASE_URL +"/ajax/loadSelOptions.php";
    private final static String URL_VECTOR = BASE_URL + "/vect_pg.php?";
    private final static String URL_TRAPS = BASE_URL + "/trap_pg.php?";
    private final static String URL_STATISTICS = BASE_URL + "/ndvi_single_pixel.php?";

    /**
     * X_TL alone has no leading "&", so it is always placed first in a query.
     */
    private final static String X_TL = "x_tl=";
    private final static String Y_TL = "&y_tl=";
    private final static String X_BR = "&x_br=";
    private final static String Y_BR = "&y_br=";
    private final static String ZOOM = "&zoom=";
    private final static String DT_DATE = "&dt_date=";
    private final static String VECT = "&vect=";
    private final static String RASTER = "&raster=";
    private final static String TID = "&tid=";
    private final static String ON = "on";
    private final static String URL_EPSG = "&epsg=";
    private final static String URL_COORD_X = "coord_x";
    private final static String URL_COORD_Y = "coord_y";
    private final static String URL_STANDARD_APPLICATION = "4326";
    private final static String URL_TRAP_IMAGE = "http://farming-server.example/morefarming/img/trappole/";


    /**
     * Pads day and month to two digits, so day 5 is written "05".
     */
    private DecimalFormat mFormat = new DecimalFormat("00");

    /**
     * Contatto il server per ottenere le date disponibili per il range elaborato
     * @param listener
     */
    @Override
    public void getAvailableDate(final OnAvailableDateFetcherListener listener){
        // The anonymous subclass overrides only onPostExecute, which AsyncTask runs on the main
        // thread once the background work ends, so the listener is called there.
        new AvailableDateAsyncTask(){
            @Override
            protected void onPostExecute(AvailableDate availableDate) {
                super.onPostExecute(availableDate);
                listener.onAvailableDateReady(availableDate);
            }
        }.execute(URL_AVAILABLE_DATE);
    }

    /**
     * Contatto il server per ricevere il Vettore elaborato dal server
     * @param bb
     * @param currentDate
     * @param type
     * @param zoomLevel
     * @param listener
     */

    @Override
    public void getVectorLayer(BoundingBox bb, Calendar currentDate, String type, int zoomLevel, final OnVectorLayerFetcherListener listener){
        // Top-left is west longitude and north latitude, bottom-right is east and south; zoom is
        // sent three below the map level, so level 15 sends 12; Calendar months start at zero,
        // hence +1, so day 7 of month index 0 gives dt_date=07/01/ followed by the year.
        String urlAPI = URL_VECTOR + X_TL  + bb.getLonWest() + Y_TL  + bb.getLatNorth() + X_BR + bb.getLonEast() + Y_BR + bb.getLatSouth() + ZOOM + (zoomLevel-3) + DT_DATE + mFormat.format(currentDate.get(Calendar.DAY_OF_MONTH)) + "/" + mFormat.format(currentDate.get(Calendar.MONTH)+1) + "/" + currentDate.get(Calendar.YEAR) + VECT + type + URL_EPSG + URL_STANDARD_APPLICATION;
        new VectorAsyncTask(){
            @Override
            protected void onPostExecute(List<VectorLayer> vectorLayers) {
                super.onPostExecute(vectorLayers);
                listener.onVectorLayerReady(vectorLayers);
            }
        }.execute(urlAPI);
    }

    /**
     * Contatto il server per ricevere i dati raster temporanei
     * @param actualRaster
     * @param satelliteBox
     * @param zoomlevel
     * @param currentDate
     * @param listener
     */
    @Override
    public void getRaster(String actualRaster, double[] satelliteBox, int zoomlevel, Calendar currentDate, final OnBitmapFetcherListener listener){
        // satelliteBox is read as x_tl, y_tl, x_br, y_br in that order, so it needs at least four
        // elements; here the corners come from the caller, not from a BoundingBox.
        final double x_tl = satelliteBox[0];
        final double y_tl = satelliteBox[1];
        final double x_br = satelliteBox[2];
        final double y_br = satelliteBox[3];

        // actualRaster serves as the base URL, so the caller chooses the endpoint, and raster=on
        // is added to the query.
        new BitmapAsyncTask(){
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                listener.onBitmapReady(bitmap);
            }
        }.execute(actualRaster + X_TL  + x_tl + Y_TL  + y_tl + X_BR + x_br + Y_BR + y_br + ZOOM + (zoomlevel-3) + RASTER + ON + DT_DATE + mFormat.format(currentDate.get(Calendar.DAY_OF_MONTH)) + "/" + mFormat.format(currentDate.get(Calendar.MONTH)+1) + "/" + currentDate.get(Calendar.YEAR) + URL_EPSG + URL_STANDARD_APPLICATION);
    }

    /**
     * Contatto il server per le trap su schermo
     * @param bb
     * @param currentDate
     * @param listener
     */
    @Override
    public void getTrap(BoundingBox bb, Calendar currentDate, final OnTrapFetcherListener listener) {
        // Same corner, date and epsg parameters as getVectorLayer, but without zoom or vect.
        String urlAPI = URL_TRAPS + X_TL + bb.getLonWest() + Y_TL  + bb.getLatNorth() + X_BR + bb.getLonEast() + Y_BR + bb.getLatSouth() + DT_DATE + mFormat.format(currentDate.get(Calendar.DAY_OF_MONTH)) + "/" + mFormat.format(currentDate.get(Calendar.MONTH)+1) + "/" + currentDate.get(Calendar.YEAR) + URL_EPSG + URL_STANDARD_APPLICATION;
        Log.d("url",urlAPI);
        new TrapAsyncTask(){
            @Override
            protected void onPostExecute(Trap[] traps) {
                super.onPostExecute(traps);
                listener.onTrapReady(traps);
            }
        }.execute(urlAPI);
    }

    /**
     * Contatto il server per dati riferiti alle trap
     * @param tid
     * @param currentDate
     * @param listener
     */
    @Override
    public void getDetailsTrap(String tid, Calendar currentDate, final OnDetailsTrapFetcherListener listener) {
        // Only the trap id and the date are sent, with no epsg value.
        String urlAPI = URL_DETAILS_TRAP + TID + tid + DT_DATE + mFormat.format(currentDate.get(Calendar.DAY_OF_MONTH)) + "/" + mFormat.format(currentDate.get(Calendar.MONTH)+1) + "/" + currentDate.get(Calendar.YEAR);
        new TrapDetailsAsyncTask(){
            @Override
            protected void onPostExecute(ArrayList<TrapDetails> trapDetails) {
                super.onPostExecute(trapDetails);
                listener.onTrapDetailsReady(trapDetails);
            }
        }.execute(urlAPI);
    }

    /**
     * Contatto il server per l'immagine elaborata indirizzata dall'URL contenuto in TrapDetails
     * @param filename
     * @param listener
     */
    @Override
    public void getImageTrap(String filename, final OnBitmapFetcherListener listener){
        // filename is appended as is to the image folder URL.
        new BitmapAsyncTask(){
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                listener.onBitmapReady(bitmap);
            }
        }.execute(URL_TRAP_IMAGE + filename);
    }

    /**
     * Contatto il server per ottenere dati sulla parcella data un GeoPoint e la data
     * @param postDataParams
     * @param listener
     */

    @Override
    public void getInfoGeoPoint(HashMap<String, String> postDataParams, final OnInfoGeoPointFetcherListener listener) {
        // No query string is built here: the parameter map goes to the task's constructor and only
        // the bare endpoint is passed to execute.
        Log.d("URL", URL_STATISTICS);
        new InfoGeoPointAsyncTask(postDataParams){
            @Override
            protected void onPostExecute(InfoGeoPoint infoGeoPoint) {
                super.onPostExecute(infoGeoPoint);
                listener.onInfoGeoPointReady(infoGeoPoint);
            }
        }.execute(URL_STATISTICS);
    }

}
