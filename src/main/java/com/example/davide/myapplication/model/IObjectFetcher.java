/*
 * Declares the data operations the model exposes: traps inside a map bounding box for a date, one
 * trap's details, the available dates, raster and trap images, vector layers and info for a geo
 * point. Every method returns void and delivers its result through a one-method listener passed as
 * its last argument, so callers get the data in a callback instead of from the call. getRaster and
 * getImageTrap share the bitmap listener, while each other method has its own.
 */
package com.example.davide.myapplication.model;

import android.graphics.Bitmap;

import com.example.davide.myapplication.model.objects.AvailableDate;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.example.davide.myapplication.model.objects.Trap;
import com.example.davide.myapplication.model.objects.TrapDetails;
import com.example.davide.myapplication.model.objects.VectorLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.BoundingBox;

public interface IObjectFetcher {
    void getTrap(BoundingBox boundingBox, Calendar calendar, OnTrapFetcherListener listener);
    void getDetailsTrap(String tid, Calendar calendar, OnDetailsTrapFetcherListener listener);
    void getAvailableDate(OnAvailableDateFetcherListener listener);
    void getRaster(String actualRaster, double[] satelliteBox, int zoomLevel, Calendar calendar, OnBitmapFetcherListener listener);
    void getVectorLayer(BoundingBox boundingBox, Calendar calendar, String type, int zoomLevel, OnVectorLayerFetcherListener listener);
    /**
     * Unlike the other methods, the request parameters arrive as a ready-made key-value map, not
     * as typed arguments.
     */
    void getInfoGeoPoint(HashMap<String, String> postDataParams, OnInfoGeoPointFetcherListener listener);
    void getImageTrap(String filename, OnBitmapFetcherListener listener);

    interface OnTrapFetcherListener {
        void onTrapReady(Trap[] array);
    }
    interface OnDetailsTrapFetcherListener {
        void onTrapDetailsReady(ArrayList<TrapDetails> details);
    }
    interface OnAvailableDateFetcherListener {
        void onAvailableDateReady(AvailableDate availableDate);
    }
    interface OnBitmapFetcherListener {
        void onBitmapReady(Bitmap bitmap);
    }
    interface OnVectorLayerFetcherListener {
        void onVectorLayerReady(List<VectorLayer> layer);
    }
    interface OnInfoGeoPointFetcherListener {
        void onInfoGeoPointReady(InfoGeoPoint point);
    }
}
