/*
 * Map overlay of trap markers. Tapping a marker uses its title as the trap id, fetches that trap's
 * details for currentDate through RestHelper behind a blocking progress dialog, and opens
 * ListDateActivity with the resulting list. The gesture listener passed to the superclass returns
 * false for both gestures; taps are handled by overriding onSingleTapUpHelper.
 */
package com.example.davide.myapplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.davide.myapplication.model.IObjectFetcher;
import com.example.davide.myapplication.model.helper.RestHelper;
import com.example.davide.myapplication.model.objects.TrapDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TrapItemizedOverlay extends ItemizedIconOverlay<OverlayItem>
{
    protected Context mContext;
    /**
     * Stored as given, not copied, so changes the caller later makes to this Calendar apply to
     * later taps.
     */
    private Calendar currentDate;

    RestHelper restHelper;
    protected Activity mainActivity;

    public TrapItemizedOverlay(Context context, List<OverlayItem> aList, Activity activity, Calendar currentDate)
    {
        super(context, aList, new OnItemGestureListener<OverlayItem>()
        {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item)
            {
                return false;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item)
            {
                return false;
            }
        });
        mContext = context;
        mainActivity = activity;
        this.currentDate = currentDate;
    }

    @Override
    protected boolean onSingleTapUpHelper(final int index, final OverlayItem item, MapView mapView)
    {
        // The marker's title is the id sent to getDetailsTrap below.
        Log.d("tid", "" + item.getTitle());

        final ProgressDialog dialog = new ProgressDialog(mainActivity);
        dialog.setTitle("Download details  ");
        dialog.setMessage("Loading, please wait");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        restHelper = new RestHelper();
        restHelper.getDetailsTrap(item.getTitle(), currentDate, new IObjectFetcher.OnDetailsTrapFetcherListener()
        {
            @Override
            public void onTrapDetailsReady(ArrayList<TrapDetails> trapsDetails)
            {
                dialog.hide();
                dialog.dismiss();

                Intent myIntent = new Intent(mainActivity, ListDateActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("traps_details", trapsDetails);
                myIntent.putExtras(bundle);
                // NEW_TASK lets mContext start the activity even when it is not an Activity
                // context.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(myIntent);
            }
        });
        // Returning true marks the tap as consumed, so it isn't passed on to other handlers.
        return true;
    }
}
