/*
 * Fills a statistics screen from the InfoGeoPoint found in its arguments under "infoGeoPoint":
 * province, municipality, crop and their NDVI values, plus the point's coordinates shortened for
 * display. Arguments must be set before the view is created; without them getArguments() returns
 * null and onCreateView throws.
 */
package com.example.davide.myapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.davide.myapplication.R;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;

public class StatisticsFragment extends Fragment
{
    private TextView twProvince, twMunicipality, twFarming, twFarmingNDVI, twCoordinates, twCoordinatesNDVI;

    private InfoGeoPoint infoGeoPoint;

    public StatisticsFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        // Read each time the view is built, so a recreated view shows the same point again.
        infoGeoPoint = getArguments().getParcelable("infoGeoPoint");

        twProvince = view.findViewById(R.id.twProvince);
        twMunicipality = view.findViewById(R.id.twMunicipality);
        twFarming = view.findViewById(R.id.twFarming);
        twFarmingNDVI = view.findViewById(R.id.twFarmingNDVI);
        twCoordinates = view.findViewById(R.id.twCoordinates);
        twCoordinatesNDVI = view.findViewById(R.id.twCoordinatesNDVI);

        twProvince.setText(infoGeoPoint.getProvincia());
        twMunicipality.setText(infoGeoPoint.getComune());
        twFarming.setText(infoGeoPoint.getCrop());
        twFarmingNDVI.setText(infoGeoPoint.getNdviCrop());
        // Longitude is treated as X and latitude as Y, matching the request parameters sent by the
        // caller.
        String coordX = String.valueOf(infoGeoPoint.getCoord().getLongitude());
        String coordY = String.valueOf(infoGeoPoint.getCoord().getLatitude());
        // Long decimal strings lose their last six characters, e.g. "11.3421123456789" (16 chars)
        // becomes "11.3421123". Each is cut only if it is itself longer than 11 characters.
        if(coordX.length() > 11)
        {
            coordX = coordX.substring(0, coordX.length() - 6);
        }
        if(coordY.length() > 11)
        {
            coordY = coordY.substring(0, coordY.length() - 6);
        }
        // Latitude is shown first, e.g. "44.4949 - 11.3426".
        twCoordinates.setText(coordY + " - " + coordX);
        twCoordinatesNDVI.setText(infoGeoPoint.getNdviCoord());

        return view;
    }
}
