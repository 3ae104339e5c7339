/*
 * Lists the catches passed in its arguments and opens ImageTrapActivity with the tapped catch's
 * file name. The list is read in onActivityCreated and kept in a field, so that onListItemClick
 * can index it by the row position the adapter shows.
 */
package com.example.davide.myapplication.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.example.davide.myapplication.CustomAdapter;
import com.example.davide.myapplication.ImageTrapActivity;
import com.example.davide.myapplication.model.objects.TrapDetails;

import java.util.ArrayList;

public class DetailsTrapListFragment extends ListFragment
{
    /**
     * Same list the adapter was built from, so a row position is also an index here; null until
     * onActivityCreated runs.
     */
    private ArrayList<TrapDetails> trapDetails;

    public DetailsTrapListFragment()
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The catches arrive under "array", one row each.
        trapDetails = getArguments().getParcelableArrayList("array");
        setListAdapter(new CustomAdapter(getActivity(), trapDetails));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // A row opens the photo of its catch.
        Intent myIntent = new Intent(getActivity(), ImageTrapActivity.class);
        myIntent.putExtra("filename", trapDetails.get(position).getFilename());
        startActivity(myIntent);
    }
}
