/*
 * Hosts a DetailsTrapListFragment that shows the trap details passed in under "traps_details",
 * forwarding that list unchanged under the key "array".
 */
package com.example.davide.myapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.davide.myapplication.fragments.DetailsTrapListFragment;
import com.example.davide.myapplication.model.objects.TrapDetails;

import java.util.ArrayList;

public class ListDateActivity extends AppCompatActivity
{
    DetailsTrapListFragment detailsTrapListFragment;
    ArrayList<TrapDetails> trapDetails = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_date_new);
        detailsTrapListFragment = new DetailsTrapListFragment();
        trapDetails = getIntent().getParcelableArrayListExtra("traps_details");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("array", trapDetails);

        detailsTrapListFragment.setArguments(bundle);
        // After recreation the restored fragment is kept and the one built above is discarded;
        // adding it again would put a second copy in the container.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, detailsTrapListFragment).commit();
        }
    }
}
