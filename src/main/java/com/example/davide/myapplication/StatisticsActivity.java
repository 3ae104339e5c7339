/*
 * Loads statistics for the user's location. It takes a ParcelableGeoPoint from the "myLocation"
 * extra, sends its coordinates as a parameter map to RestHelper.getInfoGeoPoint, and on success
 * passes the returned InfoGeoPoint to a StatisticsFragment and a GraphicsFragment. A progress
 * dialog blocks input until the callback runs, and a null result shows a toast instead of the
 * fragments.
 */
package com.example.davide.myapplication;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.example.davide.myapplication.fragments.GraphicsFragment;
import com.example.davide.myapplication.fragments.StatisticsFragment;
import com.example.davide.myapplication.model.IObjectFetcher;
import com.example.davide.myapplication.model.helper.RestHelper;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.example.davide.myapplication.model.objects.ParcelableGeoPoint;

import java.util.HashMap;

public class StatisticsActivity extends AppCompatActivity
{
    /**
     * Sent as the "epsg" value. EPSG 4326 is WGS 84 longitude and latitude in degrees, the form in
     * which the location values below are sent.
     */
    private static final String URL_STANDARD_APPLICATION = "4326";
    private static final String URL_COORD_X = "coord_x";
    private static final String URL_COORD_Y = "coord_y";
    private static final String URL_EPSG = "epsg";
    /**
     * Request parameters: coord_x, coord_y and epsg, all held as strings.
     */
    private HashMap<String, String> postDataParams;
    private ParcelableGeoPoint myLocation;
    private RestHelper restHelper;
    private StatisticsFragment statisticsFragment;
    private GraphicsFragment graphicsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Throws if the intent has no extras or no "myLocation"; the Log call below would also
        // fail on a null location.
        myLocation = getIntent().getExtras().getParcelable("myLocation");

        Log.d("MYLOCATION", myLocation.getLatitude() + " : " + myLocation.getLongitude());

        statisticsFragment = new StatisticsFragment();
        graphicsFragment = new GraphicsFragment();

        postDataParams = new HashMap<>();
        // X is longitude and Y is latitude. Swapping them would query a different point.
        postDataParams.put(URL_COORD_X, String.valueOf(myLocation.getLongitude()));
        postDataParams.put(URL_COORD_Y, String.valueOf(myLocation.getLatitude()));
        postDataParams.put(URL_EPSG, URL_STANDARD_APPLICATION);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Download statistics  ");
        dialog.setMessage("Loading, please wait");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        restHelper = new RestHelper();
        restHelper.getInfoGeoPoint(postDataParams, new IObjectFetcher.OnInfoGeoPointFetcherListener()
        {
            @Override
            public void onInfoGeoPointReady(InfoGeoPoint infoGeoPoint)
            {
                dialog.hide();
                dialog.dismiss();

                if(infoGeoPoint != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("infoGeoPoint", infoGeoPoint);
                    statisticsFragment.setArguments(bundle);
                    // Both fragments get the same Bundle, and each reads "infoGeoPoint" from it.
                    graphicsFragment.setArguments(bundle);

                    // A single transaction puts both fragments together into two separate
                    // containers, replacing those that a recreated screen has restored. After the
                    // state is saved or the screen is gone, the commit is dropped, not thrown.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, statisticsFragment)
                            .replace(R.id.container1, graphicsFragment)
                            .commitAllowingStateLoss();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Can't reach the server", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
