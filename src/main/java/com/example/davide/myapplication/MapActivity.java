/*
 * Shows an osmdroid map on which the user can turn on a raster image layer, a vector polygon layer
 * and a trap marker layer. Each layer is fetched from a server through RestHelper for the visible
 * box and for the date chosen with a seek bar or a date picker. onCreate asks for location
 * permission, starts GPS updates and loads the list of available dates, and initGUI wires up the
 * drawer, the date controls, the map listeners and the buttons. Shared fields carry state between
 * these callbacks: bb is the last visible box, currentDate the chosen date, isRasterOn, isPolygon,
 * vectorType and trapLevel the layer choices, and pointToSearch the point the info button sends to
 * StatisticsActivity. Each map scroll or zoom calls the raster and polygon request methods again,
 * and request counters let only the newest answer reach the map.
 */
package com.example.davide.myapplication;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.davide.myapplication.model.IObjectFetcher;
import com.example.davide.myapplication.model.helper.GPSUtils;
import com.example.davide.myapplication.model.helper.RestHelper;
import com.example.davide.myapplication.model.objects.AvailableDate;
import com.example.davide.myapplication.model.objects.ParcelableGeoPoint;
import com.example.davide.myapplication.model.objects.Trap;
import com.example.davide.myapplication.model.objects.VectorLayer;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.GroundOverlay;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MapActivity extends AppCompatActivity
        implements
        DatePickerDialog.OnDateSetListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in initGUI, so every method that touches it runs only after location permission was
     * granted in onCreate.
     */
    private MapView map;
    /**
     * The point the info button sends for statistics. It is filled by a GPS fix, a map tap or the
     * my-location button, and cleared by the remove-marker menu item.
     */
    private GeoPoint pointToSearch;
    /**
     * Null until the server answers in onCreate. Raster requests, traps, the date button and the
     * seek bar all check it before use.
     */
    private AvailableDate availableDate;
    private DrawerLayout drawer;
    private IMapController mapController;
    /**
     * True while a server raster (satellite, NDVI or spectral) is chosen. It gates
     * runRasterAsyncTask and lets a late raster answer be dropped once OpenStreetMap is chosen.
     */
    private boolean isRasterOn = false;
    /**
     * True while a polygon layer is chosen. runPolygonAsync sends nothing while it is false.
     */
    private boolean isPolygon = false;


    private Button btnDate;
    private TextView twZoom;
    private RestHelper restHelper;

    private GPSUtils gpsUtils;

    /**
     * Set only by the delayed map listener and by a raster answer. It stays null until the first
     * scroll or zoom event, so raster, polygon and trap requests do nothing before that.
     */
    private BoundingBox bb;

    /**
     * Rebuilt from scratch on each trap answer and handed to the trap overlay.
     */
    ArrayList<OverlayItem> overlayItemArray;

    /**
     * Base addresses of the three raster images. One of them is copied into actualRaster by the
     * drawer menu.
     */
    private static final String URL_SATELLITE = "http://maps.example/raster/img_pg.php?";
    private static final String URL_SPECTRAL = "http://maps.example/raster/img_pg_spectral.php?";
    private static final String URL_NDVI = "http://maps.example/raster/img_pg_ndvi.php?";

    /**
     * The raster address passed to RestHelper.getRaster. It is set before isRasterOn becomes true,
     * so runRasterAsyncTask never reads it unset.
     */
    private String actualRaster;

    private Toolbar toolbar;
    private NavigationView navigationView;

    private FloatingActionButton fabMylocation;
    private FloatingActionButton fabGetInfo;

    /**
     * The last checked item in each drawer group, unchecked by hand when another item in the same
     * group is picked.
     */
    MenuItem prevItemOfRasterGroup;
    MenuItem prevItemOfVectorGroup;

    /**
     * Request code matched in onActivityResult and onRequestPermissionsResult.
     */
    private static final int GPS_CODE = 1;

    /**
     * Its progress is the index into availableDate's date and image lists. Its max is set to the
     * count minus one when the dates arrive.
     */
    private VerticalSeekBar verticalSeekBar;

    /**
     * An invisible overlay whose only job is to turn single taps into the search marker.
     */
    private Overlay touchOverlay;
    /**
     * Holds at most one marker, the tapped point. The GPS listener checks whether this overlay is
     * on the map to decide if GPS may overwrite pointToSearch.
     */
    private ItemizedIconOverlay<OverlayItem> markerItemizedIconOverlay = null;
    private TrapItemizedOverlay trapItemizedIconOverlay = null;

    /**
     * One of AGREA, PROV, COM or empty. runPolygonAsync switches on it, and a polygon answer is
     * kept only if it still matches.
     */
    private String vectorType = "";
    /**
     * Toggle for the trap layer. The trap menu item flips it on each press.
     */
    private Boolean trapLevel = false;

    /**
     * Layer type strings sent to RestHelper.getVectorLayer and matched in runPolygonAsync.
     */
    private static final String AGREA = "agrea";
    private static final String PROV = "prov";
    private static final String COM = "com";

    /**
     * The date sent with every raster, polygon and trap request. The seek bar, the date picker and
     * the date load in onCreate keep it in step with the date button text.
     */
    private Calendar currentDate;

    /**
     * Raised with each raster or vector request, so that an answer can tell whether it is still the
     * latest.
     */
    private int rasterRequests = 0;
    private int vectorRequests = 0;


    /**
     * Shows the info button only when there is a point and the map zoom is at least 15. The tap
     * handler uses the same zoom threshold.
     */
    private void checkPosition() {
        if (pointToSearch != null && map.getZoomLevel() >= 15) {
            fabGetInfo.setVisibility(View.VISIBLE);
        } else
            fabGetInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Obtained before the permission check, so onDestroy can always call removeUpdates on it.
     */
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setto la vista
        setContentView(R.layout.activity_main);

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // If neither location permission is granted, nothing below runs: the permission is asked
        // for, and the screen is built again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes no more often than every 2000 ms or 10 m of movement, delivered
            // to locationListenerGPS.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListenerGPS);


            //inizializzo il server
            this.restHelper = new RestHelper();
            gpsUtils = new GPSUtils(this);

            // The dialog can't be cancelled, so the user waits for the date list, or for the
            // failure toast, before using the screen.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("Download settings  ");
            dialog.setMessage("Loading, please wait");

            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();


            // Loads the dates that have imagery. Only the answer sets availableDate and
            // currentDate, so until it comes back the date controls stay inert.
            restHelper.getAvailableDate(new IObjectFetcher.OnAvailableDateFetcherListener() {
                @Override
                public void onAvailableDateReady(AvailableDate availableDates) {
                    dialog.hide();
                    dialog.dismiss();
                    if (availableDates != null) {
                        availableDate = availableDates;
                        currentDate = Calendar.getInstance();
                        // currentDate is created only here, when the dates arrive. Code that reads
                        // it is guarded by availableDate being non-null, because both are set
                        // together.
                        // An empty list leaves today's date, and the seek bar and button as they are.
                        if (availableDate.getDateArray().length > 0) {
                            // The first date in the list becomes the starting date, matching seek
                            // bar progress 0.
                            currentDate.set(Calendar.YEAR, availableDate.getDate(0).get(Calendar.YEAR));
                            currentDate.set(Calendar.MONTH, availableDate.getDate(0).get(Calendar.MONTH));
                            currentDate.set(Calendar.DAY_OF_MONTH, availableDate.getDate(0).get(Calendar.DAY_OF_MONTH));
                            // For example, 5 dates give a max of 4, so progress always stays a
                            // valid index into the lists.
                            verticalSeekBar.setMax(availableDate.getDateArray().length - 1);
                            // MONTH is zero-based in Calendar, so 1 is added: 3 March reads
                            // "3-3-2020", not "3-2-2020".
                            btnDate.setText(currentDate.get(Calendar.DAY_OF_MONTH) + "-" + (currentDate.get(Calendar.MONTH) + 1) + "-" + currentDate.get(Calendar.YEAR));
                        }

                    } else
                        Toast.makeText(getApplicationContext(), "Can't reach the server.", Toast.LENGTH_SHORT).show();


                }
            });

            // The views are wired only when permission is already granted, so every handler set up
            // here can assume the map exists.
            initGUI();
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only FINE location is requested, so the first result is the one checked. recreate runs
        // onCreate again, which now takes the granted branch.
        if (requestCode == GPS_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onDestroy() {
        // The GPS listener registered in onCreate goes with the screen.
        locationManager.removeUpdates(locationListenerGPS);
        super.onDestroy();
    }


    /**
     * Feeds GPS fixes into pointToSearch and refreshes the info button after each one.
     */
    LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // Each GPS fix (at most every 2 s or 10 m) overwrites pointToSearch, unless a point
            // chosen by tapping is marked on the map.
            if (!map.getOverlays().contains(markerItemizedIconOverlay))
                pointToSearch = new GeoPoint(location.getLatitude(), location.getLongitude());
            Log.d("coord", pointToSearch.getLatitude() + " " + pointToSearch.getLongitude());
            checkPosition();

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        //this will refresh the osmdroid configuration on resuming.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Back first closes an open drawer and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Keeps one checked item per drawer group and runs the action for the picked item. Raster
     * items switch the image layer, vector items switch the polygon layer, the trap item toggles
     * trap markers, and the rest remove the marker or open info screens.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        //mantenere selezionato il menu item selezionato
        int groupId = item.getGroupId();
        // Drawer items in different groups would otherwise stay checked together. Unchecking the
        // previous item of the same group keeps one raster and one vector choice shown.
        if (groupId == R.id.groupRasterLayers) {
            if (prevItemOfRasterGroup != null)
                prevItemOfRasterGroup.setChecked(false);
            prevItemOfRasterGroup = item;
        } else if (groupId == R.id.groupVectorLayers) {
            if (prevItemOfVectorGroup != null)
                prevItemOfVectorGroup.setChecked(false);
            prevItemOfVectorGroup = item;
        }
        // Checking is done here by hand. Items that are actions rather than layers uncheck
        // themselves again below.
        item.setChecked(true);

        int id = item.getItemId();

        // RASTER LAYERS
        if (id == R.id.nav_openStreetMap) {
            // Clearing the flag also makes a raster answer still in flight drop itself when it
            // arrives.
            isRasterOn = false;
            // Removes only GroundOverlay instances, so polygons, markers and traps stay.
            deleteLayers(GroundOverlay.class);
            map.invalidate();

        } else if (id == R.id.nav_satellite) {
            //parte download immagine satellitare
            isRasterOn = true;
            // The raster is fetched at once for the current box and date, if bb and the date list
            // allow it.
            actualRaster = URL_SATELLITE;
            runRasterAsyncTask();

        } else if (id == R.id.nav_ndvi) {
            isRasterOn = true;
            actualRaster = URL_NDVI;
            runRasterAsyncTask();

        } else if (id == R.id.nav_spectral) {
            isRasterOn = true;
            actualRaster = URL_SPECTRAL;
            runRasterAsyncTask();

            //VECTOR LAYERS
        } else if (id == R.id.nav_AGREA) {
            // Old polygons are removed before the new type is requested. Whether anything is
            // fetched depends on the zoom rules in runPolygonAsync.
            map.setMinZoomLevel(8);
            isPolygon = true;
            vectorType = AGREA;
            deleteLayers(Polygon.class);

            runPolygonAsync(vectorType);


        } else if (id == R.id.nav_provinces) {
            deleteLayers(Polygon.class);
            map.setMinZoomLevel(8);
            isPolygon = true;
            vectorType = PROV;
            runPolygonAsync(vectorType);

        } else if (id == R.id.nav_municipalities) {
            deleteLayers(Polygon.class);
            map.setMinZoomLevel(8);
            isPolygon = true;
            vectorType = COM;
            runPolygonAsync(vectorType);

        } else if (id == R.id.nav_traps) {
            map.setMinZoomLevel(8);

            // A second press removes the trap overlay and unchecks the item, so the item acts as
            // an on/off switch.
            if (trapLevel) {
                trapLevel = false;
                deleteLayers(TrapItemizedOverlay.class);
                item.setChecked(false);
                map.invalidate();
            } else {
                trapLevel = true;
                // Traps are fetched only at map zoom 11 or more. A lower zoom is raised first,
                // which also fires the map listener and refreshes the other layers.
                if (map.getZoomLevel() < 11) {
                    mapController.setZoom(11);
                }
                runTrapsAsync();

            }


        } else if (id == R.id.nav_no_vector) {
            // Clearing isPolygon and vectorType stops later scrolls from fetching polygons again.
            item.setChecked(false);
            map.setMinZoomLevel(8);
            isPolygon = false;
            vectorType = "";
            deleteLayers(Polygon.class);
            map.invalidate();

        }

        // si eliminano anche i marker se ci sono
        else if (id == R.id.nav_no_marker) {
            item.setChecked(false);
            // Clearing pointToSearch and removing the overlay lets the next GPS fix fill the point
            // again.
            if (markerItemizedIconOverlay != null) {
                map.getOverlays().remove(markerItemizedIconOverlay);
                map.invalidate();
                pointToSearch = null;
            }
        }


        ///INFO ACTIVITY
        else if (id == R.id.nav_info) {
            item.setChecked(false);
            Intent myIntent = new Intent(this, InfoActivity.class);
            startActivity(myIntent);

        } else if (id == R.id.nav_info_big) {
            item.setChecked(false);
            // Opens the page in whatever app handles ACTION_VIEW for a web address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://info.example"));
            startActivity(browserIntent);

        }

        // Every choice closes the drawer, whatever item was picked.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }


    /**
     * Builds the toolbar, the drawer and the date controls, sets up the map with its tap and move
     * listeners, centres it on a fixed start point, and wires the two floating buttons. onCreate
     * calls it once, after the date request is sent, and the fields it assigns are used by every
     * later callback.
     */
    private void initGUI() {

        /*NAVIGATION VIEW*/
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's menu icon to the drawer and syncs the icon with the drawer's open or
        // closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        twZoom = findViewById(R.id.twZoom);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Seeds the previous-item fields from the group ids. If findItem returns null, the first
        // pick in each group simply has nothing to uncheck.
        prevItemOfRasterGroup = navigationView.getMenu().findItem(R.id.groupRasterLayers);
        prevItemOfVectorGroup = navigationView.getMenu().findItem(R.id.groupVectorLayers);

        /* Button per selezionare la data */
        btnDate = findViewById(R.id.btnDate);
         /* progress Bar date seekBar */
        verticalSeekBar = findViewById(R.id.verticaleDate);


        // Dragging changes the date and the button text at each step. The raster is fetched once,
        // when the finger is lifted.
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Before the dates arrive, or when the list is empty, the bar is held at 0 so no
                // index is read.
                if (availableDate != null && availableDate.getDateArray().length > 0) {
                    // Progress is used as an index. For example, progress 2 picks the third date,
                    // and findSatelliteBox reads the image extent at the same index.
                    currentDate.set(Calendar.YEAR, availableDate.getDate(progress).get(Calendar.YEAR));
                    currentDate.set(Calendar.MONTH, availableDate.getDate(progress).get(Calendar.MONTH));
                    currentDate.set(Calendar.DAY_OF_MONTH, availableDate.getDate(progress).get(Calendar.DAY_OF_MONTH));
                    btnDate.setText(currentDate.get(Calendar.DAY_OF_MONTH) + "-" + (currentDate.get(Calendar.MONTH) + 1) + "-" + currentDate.get(Calendar.YEAR));
                } else
                    seekBar.setProgress(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only a shown raster depends on the date here. Polygons pick up the new date on
                // the next map move.
                if (isRasterOn)
                    runRasterAsyncTask();
            }
        });

        // Opens a date picker limited to the dates in the list. The picked date comes back through
        // onDateSet.
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without loaded dates the click does nothing, because currentDate and the bounds
                // would be missing.
                if (availableDate != null) {
                    if (availableDate.getDateArray().length > 0) {
                        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(MapActivity.this, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
                        // The range runs from element 0 to the last element, and setSelectableDays
                        // limits the choice to the listed days.
                        datePickerDialog.setMinDate(availableDate.getDate(0));
                        datePickerDialog.setMaxDate(availableDate.getDate(availableDate.getDateArray().length - 1));
                        datePickerDialog.setSelectableDays(availableDate.getDateArray());
                        datePickerDialog.setTitle("Date disponibili");
                        datePickerDialog.show(getFragmentManager(), "title");
                    }
                }
            }
        });


        // The osmdroid configuration must be loaded from the preferences before the MapView is
        // used.
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        map = findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        // Zoom is kept between 8 and 17, so the zoom text, which shows level minus 3, runs from 5
        // to 14.
        map.setMinZoomLevel(8);
        map.setMaxZoomLevel(17);

        // Shows a distance scale on the map.
        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map);
        map.getOverlays().add(myScaleBarOverlay);


        // The controller is kept in a field because the buttons and the trap toggle move and zoom
        // the map with it.
        mapController = map.getController();
        mapController.setZoom(17);

        // The shown value is the map level minus 3: level 17 reads "Zoom: 14".
        twZoom.setText("Zoom: " + (map.getZoomLevel() - 3));

        // draw is empty, so the overlay only catches taps.
        touchOverlay = new Overlay(this) {
            @Override
            public void draw(Canvas canvas, MapView arg1, boolean arg2) {
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
                // A marker is placed only at map zoom 15 or more. This matches the threshold in
                // checkPosition, so a placed point always makes the info button visible.
                if (map.getZoomLevel() >= 15) {
                    Drawable marker = getResources().getDrawable(R.mipmap.ic_position);
                    Projection proj = mapView.getProjection();
                    // Converts the tap's screen pixel into map coordinates with the current
                    // projection.
                    pointToSearch = (GeoPoint) proj.fromPixels((int) e.getX(), (int) e.getY());
                    ArrayList<OverlayItem> overlayArray = new ArrayList<OverlayItem>();
                    OverlayItem mapItem = new OverlayItem("", "", new GeoPoint(pointToSearch.getLatitude(), pointToSearch.getLongitude()));
                    mapItem.setMarker(marker);
                    overlayArray.add(mapItem);


                    // The old marker overlay is replaced rather than given another item, so only
                    // the latest tap is marked.
                    if (markerItemizedIconOverlay == null) {
                        markerItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), overlayArray, null);
                        mapView.getOverlays().add(markerItemizedIconOverlay);
                        checkPosition();
                        mapView.invalidate();
                    } else {
                        mapView.getOverlays().remove(markerItemizedIconOverlay);

                        markerItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), overlayArray, null);
                        mapView.getOverlays().add(markerItemizedIconOverlay);
                        checkPosition();
                        mapView.invalidate();
                    }

                } else {
                    // Below map zoom 15 a tap gives a hint and pointToSearch is kept as it was.
                    Toast.makeText(getApplicationContext(), getString(R.string.not_min_zoom), Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the tap so other overlays don't act on it.
                return true;
            }
        };
        // Added after the scale bar, so it sits above it in the overlay list.
        map.getOverlays().add(touchOverlay);


        // DelayedMapListener reports a scroll or zoom only after 500 ms without further events, so
        // one pan of many steps sends one round of requests instead of dozens.
        map.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onZoom(final ZoomEvent e) {
                checkPosition();
                // bb is refreshed before the requests so they use the box now shown.
                bb = map.getBoundingBox();
                Log.d("zoom", e.toString());
                twZoom.setText("Zoom: " + (map.getZoomLevel() - 3));
                // Both calls check their own flags and thresholds, so with no raster or polygon
                // layer chosen nothing is sent.
                runRasterAsyncTask();
                runPolygonAsync(vectorType);
                return true;
            }

            @Override
            public boolean onScroll(final ScrollEvent e) {
                checkPosition();
                bb = map.getBoundingBox();
                twZoom.setText("Zoom: " + (map.getZoomLevel() - 3));
                Log.d("SIZE MAP", bb.getLonWest() + " " + bb.getLatNorth() + " " + bb.getLonEast() + " " + bb.getLatSouth());
                runRasterAsyncTask();
                runPolygonAsync(vectorType);
                return true;
            }
        }, 500));


        //prendo la posizione del gps
        gpsUtils.checkGPS();
        // The map starts at this fixed point at zoom 8 until the user moves it.
        IGeoPoint p = new GeoPoint(44.145779, 12.242646);
        mapController.animateTo(p);
        mapController.setZoom(8);
        twZoom.setText("Zoom: " + (map.getZoomLevel() - 3));

        // The overlay GPSUtils builds supplies the location the floating buttons read with
        // getMyLocation.
        map.getOverlays().add(gpsUtils.findMyLocation(map, mapController));


        /*OSM FAB*/
        fabMylocation = findViewById(R.id.fabMyPosition);
        // The info button's later visibility is set by checkPosition on each GPS fix, tap, scroll
        // and zoom.
        fabGetInfo = findViewById(R.id.fabGetInfo);

        // Only the initial state is set here. Later changes go through checkPosition.
        if (pointToSearch != null && map.getZoomLevel() >= 9) {
            fabGetInfo.setVisibility(View.VISIBLE);
        } else
            fabGetInfo.setVisibility(View.INVISIBLE);


        // The point sent is chosen in order: pointToSearch, then the location overlay's fix. With
        // neither, the user gets a toast and a GPS check.
        fabGetInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (gpsUtils.isMyLocationOn() && gpsUtils.getMyLocation() != null) {
                    if (pointToSearch != null)
                        sendCoordToStatistics(pointToSearch);
                    else {
                        sendCoordToStatistics(gpsUtils.getMyLocation());
                    }
                } else if (pointToSearch != null) {
                    sendCoordToStatistics(pointToSearch);

                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_no_location),
                            Toast.LENGTH_SHORT)
                            .show();
                    gpsUtils.checkGPS();
                }
            }
        });


        // Centres on the current location and makes it the search point. Removing the tap marker
        // lets later GPS fixes keep pointToSearch up to date.
        fabMylocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (gpsUtils.isMyLocationOn() && gpsUtils.getMyLocation() != null) {
                    mapController.animateTo(gpsUtils.getMyLocation());
                    pointToSearch = gpsUtils.getMyLocation();
                    map.getOverlays().remove(markerItemizedIconOverlay);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_no_location),
                            Toast.LENGTH_SHORT)
                            .show();
                    gpsUtils.checkGPS();
                }


            }
        });

    }

    /**
     * Clips the requested box to the image extent stored for the date at the seek bar's position,
     * and returns it as {west lon, north lat, east lon, south lat}. Each side is only pulled
     * inward: with west at 11.5 and st_xmin at 12.0, element 0 becomes 12.0, while a west of 12.3
     * is kept. availableDate must be loaded and the progress must be a valid index.
     */
    public double[] findSatelliteBox(double x_tl, double y_tl, double x_br, double y_br) {

        double[] satelliteBox = new double[4];
        // x grows eastward, so a left edge below the minimum is raised to it.
        if (x_tl < availableDate.getPng(verticalSeekBar.getProgress()).getSt_xmin()) {
            x_tl = availableDate.getPng(verticalSeekBar.getProgress()).getSt_xmin();
            satelliteBox[0] = x_tl;
            Log.d("BOX", "X_TL");
        } else
            satelliteBox[0] = x_tl;

        // y grows northward, so a top edge above the maximum is lowered to it.
        if (y_tl > availableDate.getPng(verticalSeekBar.getProgress()).getSt_ymax()) {
            y_tl = availableDate.getPng(verticalSeekBar.getProgress()).getSt_ymax();
            satelliteBox[1] = y_tl;
            Log.d("BOX", "Y_TL");
        } else
            satelliteBox[1] = y_tl;

        // A right edge past the maximum is pulled back to it.
        if (x_br > availableDate.getPng(verticalSeekBar.getProgress()).getSt_xmax()) {
            x_br = availableDate.getPng(verticalSeekBar.getProgress()).getSt_xmax();
            satelliteBox[2] = x_br;
            Log.d("BOX", "X_BR");

        } else
            satelliteBox[2] = x_br;


        // A bottom edge below the minimum is raised to it.
        if (y_br < availableDate.getPng(verticalSeekBar.getProgress()).getSt_ymin()) {
            y_br = availableDate.getPng(verticalSeekBar.getProgress()).getSt_ymin();
            satelliteBox[3] = y_br;
            Log.d("BOX", "Y_BR");
        } else
            satelliteBox[3] = y_br;
        return satelliteBox;
    }

    /**
     * Fetches the polygons of the chosen vector type for the current box and date, after checking
     * the zoom rule for that type. Old polygons are cleared at once and a new set is drawn when
     * the answer arrives, unless a newer request or another type has replaced it.
     */
    private void runPolygonAsync(String type) {
        if (bb != null && isPolygon) {
            boolean execute = false;

            // Callers pass vectorType itself as type, so the switch and the request use the same
            // value.
            switch (vectorType) {
                case AGREA:
                    // Compares the shown zoom, which is the map level minus 3. AGREA needs shown
                    // 12, that is map level 15 or more: level 15 gives 12 and fetches, level 14
                    // gives 11 and skips.
                    if (map.getZoomLevel() - 3 >= 12)
                        execute = true;
                    else
                        execute = false;
                    break;

                // Provinces are fetched at every allowed zoom.
                case PROV:
                    execute = true;
                    break;

                // Municipalities need shown zoom 8, that is map level 11 or more.
                case COM:
                    if (map.getZoomLevel() - 3 >= 8)
                        execute = true;
                    else
                        execute = false;
                    break;

                case "":
                    execute = false;
                    break;

            }


            // When the zoom rule fails, the existing polygons stay on the map as they are.
            if (execute) {
                // Old polygons go before the request so a moved view doesn't show stale shapes
                // while it waits.
                deleteLayers(Polygon.class);
                map.invalidate();
                // Each request takes the next number. The answer compares it with the counter to
                // learn whether it is still the latest.
                final int request = ++vectorRequests;
                // Hidden again when the answer arrives, even when that answer is then dropped.
                final ProgressBar vectorBar = findViewById(R.id.vectorBar);
                vectorBar.setVisibility(View.VISIBLE);
                restHelper.getVectorLayer(map.getBoundingBox(), currentDate, type, map.getZoomLevel(), new IObjectFetcher.OnVectorLayerFetcherListener() {

                    @Override
                    public void onVectorLayerReady(List<VectorLayer> data) {
                        vectorBar.setVisibility(View.INVISIBLE);
                        // An answer that a later request or another layer choice has replaced is
                        // dropped.
                        if (request != vectorRequests || !type.equals(vectorType))
                            return;
                        if (data != null) {
                            // Each VectorLayer becomes one red polygon added on top of the overlay
                            // list.
                            for (int i = 0; i < data.size(); i++)
                                addPolygon(data.get(i).getPolygonPoints());
                            map.invalidate();
                        } else {
                            Toast.makeText(getApplicationContext(), "Can't reach the server.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Requires bb, a selected raster and a date list that isn't empty. Without all three, no request
     * is sent and the progress bar stays hidden.
     */
    private void runRasterAsyncTask() {
        // Only one request's image ends up shown, because of the request counter checked in the
        // answer.
        if (bb != null && isRasterOn) {
            if (availableDate != null && availableDate.getDateArray().length > 0) {
                final ProgressBar rasterBar = findViewById(R.id.rasterBar);
                rasterBar.setVisibility(View.VISIBLE);
                // Taken at send time so the answer can measure the wait in whole seconds.
                Calendar c = Calendar.getInstance();
                final long secondsStart = c.getTimeInMillis() / 1000;
                final int request = ++rasterRequests;
                // The visible box, clipped to the chosen date's image extent, is both what is
                // asked for and where the image is placed.
                final double[] satelliteBox = findSatelliteBox(bb.getLonWest(), bb.getLatNorth(),
                        bb.getLonEast(), bb.getLatSouth());
                // Map zoom and currentDate go with the request. actualRaster selects which image
                // the server builds.
                restHelper.getRaster(actualRaster, satelliteBox, map.getZoomLevel(), currentDate, new IObjectFetcher.OnBitmapFetcherListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                        Calendar c = Calendar.getInstance();
                        long secondsEnd = c.getTimeInMillis() / 1000;
                        Log.d("seconds", secondsStart + " " + secondsEnd);
                        // Hidden first, so the bar clears even when this answer is dropped.
                        rasterBar.setVisibility(View.INVISIBLE);
                        // An answer that a later request has replaced, or that comes after
                        // OpenStreetMap was chosen, is dropped.
                        if (request != rasterRequests || !isRasterOn)
                            return;
                        // Both values are whole seconds since the epoch. A wait over 30 s drops the
                        // bitmap and keeps whatever raster is already shown.
                        if ((secondsEnd - secondsStart) <= 30) {
                            // The previous image is removed even if this answer holds no bitmap,
                            // leaving no raster shown.
                            deleteLayers(GroundOverlay.class);
                            if (bitmap != null) {

                                // The view may have moved while the request ran. bb follows the
                                // current view, but the overlay is placed on the box the image was
                                // asked for.
                                bb = map.getBoundingBox();

                                // Wraps the bitmap so GroundOverlay can draw it.
                                Drawable d1 = new BitmapDrawable(getResources(), bitmap);

                                // The four corners come from the clipped box, with latitude first
                                // as GeoPoint takes it.
                                GeoPoint SW = new GeoPoint(satelliteBox[3], satelliteBox[0]);
                                GeoPoint SE = new GeoPoint(satelliteBox[3], satelliteBox[2]);
                                GeoPoint NE = new GeoPoint(satelliteBox[1], satelliteBox[2]);
                                GeoPoint NW = new GeoPoint(satelliteBox[1], satelliteBox[0]);

                                // Sizes are in metres: height along the east edge, width along the
                                // north edge.
                                float height = SE.distanceTo(NE);
                                float width = NW.distanceTo(NE);
                                Log.d("height img", String.valueOf(height));
                                Log.d("width img", String.valueOf(width));

                                // The projection is read only to log the map's centre next to the
                                // image's centre.
                                Projection projection = map.getProjection();


                                int mapHeight = map.getHeight() / 2;
                                int mapWidth = map.getWidth() / 2;

                                GeoPoint geoPointMap = (GeoPoint) projection.fromPixels(mapWidth, mapHeight);
                                // The image centre is the midpoint of the clipped box, and the
                                // overlay is positioned by this centre.
                                GeoPoint geoPoint = new GeoPoint((satelliteBox[3] + satelliteBox[1]) / 2, (satelliteBox[2] + satelliteBox[0]) / 2);

                                Log.d("geoPoint", geoPoint.toString());

                                Log.d("Mappa_LONG-W", String.valueOf(bb.getLonWest()) + " " + String.valueOf(satelliteBox[0]));
                                Log.d("Mappa_LAT-N", String.valueOf(bb.getLatNorth()) + " " + String.valueOf(satelliteBox[1]));
                                Log.d("Mappa_LONG-E", String.valueOf(bb.getLonEast()) + " " + String.valueOf(satelliteBox[2]));
                                Log.d("Mappa_LAT-S", String.valueOf(bb.getLatSouth()) + " " + String.valueOf(satelliteBox[3]));

                                Log.d("MAPPA_CENTER_MAP", "Long: " + geoPointMap.getLongitude() + ", Lat: " + geoPointMap.getLatitude());
                                Log.d("MAPPA_CENTER_IMG", "Long: " + geoPoint.getLongitude() + ", Lat: " + geoPoint.getLatitude());

                                GroundOverlay myGroundOverlay = new GroundOverlay();

                                myGroundOverlay.setImage(d1);
                                myGroundOverlay.setPosition(geoPoint);
                                // setDimensions takes the metre sizes measured above, so the image
                                // covers the clipped box.
                                myGroundOverlay.setDimensions(width, height);

                                // A transparency of 0.4 keeps the base map visible through the
                                // image.
                                myGroundOverlay.setTransparency(0.4f);
                                // Inserting at index 0 makes osmdroid draw the image first, under
                                // polygons, markers and the scale bar.
                                map.getOverlays().add(0, myGroundOverlay);

                            }
                            map.invalidate();
                        } else
                            Toast.makeText(getApplicationContext(), "Can't reach the server.", Toast.LENGTH_SHORT).show();

                    }
                });

            }
        }


    }


    /**
     * Fetches the traps in the current box for the current date and shows each one as a marker in
     * a TrapItemizedOverlay. It runs only after a map event has set bb and the dates are loaded.
     * An empty date array still allows the request, unlike the raster.
     */
    private void runTrapsAsync() {

        if (bb != null) {

            if (availableDate != null && availableDate.getDateArray() != null) {
                // A dialog that can't be cancelled blocks the screen until the trap answer comes
                // back.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle("Connecting to the server  ");
                dialog.setMessage("Loading, please wait");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();

                restHelper.getTrap(map.getBoundingBox(), currentDate, new IObjectFetcher.OnTrapFetcherListener() {
                    @Override
                    public void onTrapReady(Trap[] trapAll) {

                        dialog.hide();
                        dialog.dismiss();
                        // A null answer means the request failed. An empty array draws an empty
                        // overlay.
                        if (trapAll == null) {
                            Toast.makeText(getApplicationContext(), "Can't reach the server.", Toast.LENGTH_SHORT).show();
                            return;
                        }


                        // Every trap shares one marker drawable.
                        Drawable marker = getResources().getDrawable(R.drawable.marker_trap);

                        overlayItemArray = new ArrayList<>();
                        for (int i = 0; i < trapAll.length; i++) {
                            // The trap id serves as both title and snippet, and the trap's
                            // coordinate places the item.
                            OverlayItem olItem = new OverlayItem(String.valueOf(trapAll[i].gettID()), String.valueOf(trapAll[i].gettID()), trapAll[i].getCoordinate());
                            olItem.setMarker(marker);
                            overlayItemArray.add(olItem);

                        }
                        // The overlay gets the activity and currentDate, so a trap tap can use the
                        // date shown.
                        trapItemizedIconOverlay = new TrapItemizedOverlay(getApplicationContext(), overlayItemArray, MapActivity.this, currentDate);
                        map.getOverlays().add(trapItemizedIconOverlay);
                        map.invalidate();

                    }
                });
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GPS_CODE is also the request code used with the location settings screen, so its result
        // comes back here.
        if (requestCode == GPS_CODE) {
            // The location overlay is added again only if some location provider is now allowed.
            if (resultCode == RESULT_CANCELED) {
                // A non-null list of allowed providers is taken as location being on, and the
                // location overlay is added again.
                String provider = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (provider != null) {
                    map.getOverlays().add(gpsUtils.findMyLocation(map, mapController));
                }
            }
        }
    }

    /**
     * Opens StatisticsActivity with the point wrapped as a ParcelableGeoPoint under the key
     * "myLocation". A null point shows a toast instead.
     */
    private void sendCoordToStatistics(GeoPoint point) {

        if (point != null) {
            Intent myIntent = new Intent(this, StatisticsActivity.class);
            ParcelableGeoPoint myLocation = new ParcelableGeoPoint(point);
            Bundle bundle = new Bundle();
            bundle.putParcelable("myLocation", myLocation);
            myIntent.putExtras(bundle);
            startActivity(myIntent);
        } else {
            Toast.makeText(getApplicationContext(), "Posizione non rilevata", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Receives the date picked in the dialog, moves the seek bar to the same entry in the list and
     * refreshes a shown raster. The picker only offers listed days, so a match is expected.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // MONTH arrives zero-based from the picker, the same base Calendar uses, so it is stored
        // as is.
        currentDate.set(Calendar.YEAR, year);
        currentDate.set(Calendar.MONTH, monthOfYear);
        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        btnDate.setText(currentDate.get(Calendar.DAY_OF_MONTH) + "-" + (currentDate.get(Calendar.MONTH) + 1) + "-" + currentDate.get(Calendar.YEAR));
        // Compares year, month and day only, ignoring time. setProgress fires onProgressChanged,
        // which sets currentDate again from the matched entry, so the seek bar index and the date
        // stay in step.
        for (int i = 0; i < availableDate.getDateArray().length; i++) {
            if (availableDate.getDate(i).get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) && availableDate.getDate(i).get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                    && availableDate.getDate(i).get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH))
                verticalSeekBar.setProgress(i);

        }

        // The raster uses the new date at once. The seek bar index read by findSatelliteBox has
        // already been updated above.
        if (isRasterOn)
            runRasterAsyncTask();


    }

    /**
     * Adds one red outline to the top of the overlay list. AGREA shapes get a 1 px stroke and
     * provinces and municipalities 3 px.
     */
    private void addPolygon(ArrayList<GeoPoint> polygonPoint) {


        Polygon polygon = new Polygon();
        polygon.setPoints(polygonPoint);
        if (AGREA.equals(vectorType))
            polygon.setStrokeWidth(1f);
        else
            polygon.setStrokeWidth(3f);
        polygon.setStrokeColor(Color.RED);


        polygon.setVisible(true);
        map.getOverlays().add(polygon);


    }

    /**
     * Removes every overlay whose class is exactly c. Subclasses don't match, so
     * deleteLayers(Overlay.class) leaves the typed overlays alone.
     */
    private void deleteLayers(Class c) {
        for (int i = 0; i < map.getOverlays().size(); i++) {

            if (map.getOverlays().get(i).getClass() == c) {
                map.getOverlays().remove(i);
                // After a removal the next overlay shifts into slot i, so i steps back to check
                // that slot. With [scale, poly, poly, marker], removing slot 1 moves the second
                // poly to slot 1, which is checked next.
                i--;
            }

        }
    }
}
