/*
 * Draws the NDVI history of a point as a single line series on the chart of its layout. The
 * entries of the InfoGeoPoint in the arguments go unchanged into one LineDataSet labelled "NDVI";
 * for example, entries (130, 0.41) and (165, 0.63) give a two-point line.
 */
package com.example.davide.myapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.davide.myapplication.R;
import com.example.davide.myapplication.model.objects.InfoGeoPoint;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class GraphicsFragment extends Fragment
{
    public GraphicsFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_graphics, container, false);

        // The arguments must hold "infoGeoPoint"; its entries are the NDVI of the crop by date.
        InfoGeoPoint infoGeoPoint = getArguments().getParcelable("infoGeoPoint");

        LineChart chart = view.findViewById(R.id.chart);
        chart.setData(new LineData(new LineDataSet(infoGeoPoint.getEntries(), "NDVI")));
        // Asks the chart to redraw now that it holds data.
        chart.invalidate();

        return view;
    }
}
