/*
 * Wraps an Activity to check the GPS provider and to follow the device position on an osmdroid
 * map. checkGPS offers a dialog whose positive button opens the system location settings for a
 * result; findMyLocation builds and enables a MyLocationNewOverlay and keeps it in a field that
 * isMyLocationOn and getMyLocation then read. Before findMyLocation runs, those two report false
 * and null.
 */
package com.example.davide.myapplication.model.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.example.davide.myapplication.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Helper for the GPS position shown on the map
 *
 */

public class GPSUtils {
    /**
     * Request code of the location settings screen, matched in MapActivity.onActivityResult.
     */
    private static final int GPS_CODE = 1;

    private Activity activity;
    /**
     * Set only by findMyLocation; a later call replaces it, and the getters then read the newest
     * overlay.
     */
    private MyLocationNewOverlay myLocationOverlay;

    public GPSUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * If the GPS is off, asks the user to open the location settings.
     */
    public void checkGPS() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only a disabled GPS provider triggers the dialog; other providers are not looked at, and
        // the no button just closes it.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.gps_disabled)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_CODE);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    /**
     * Builds the overlay that follows the GPS position; the map is centred on the first fix.
     */
    public MyLocationNewOverlay findMyLocation(MapView map, final IMapController mapController) {
        myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(activity), map);
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                // The first-fix runnable may run off the main thread, so the map animation is
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapController.animateTo(myLocationOverlay.getMyLocation());
                    }
                });
            }
        });
        return myLocationOverlay;
    }

    public boolean isMyLocationOn() {
        return myLocationOverlay != null && myLocationOverlay.isMyLocationEnabled();
    }

    public GeoPoint getMyLocation() {
        // Null also when the overlay exists but has no fix yet.
        return myLocationOverlay == null ? null : myLocationOverlay.getMyLocation();
    }
}
