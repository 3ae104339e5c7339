/*
 * Supplies rows for a list view, one per TrapDetails, with each row showing the item's date, bug
 * and quantity at its position. A row is inflated from R.layout.row only when none is recycled,
 * and its three TextViews are cached in a ViewHolder stored as the view's tag. The list passed in
 * goes both to ArrayAdapter and to the list field, so getView reads the same list that backs the
 * adapter.
 */
package com.example.davide.myapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.davide.myapplication.model.objects.TrapDetails;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends ArrayAdapter
{
    private List<TrapDetails> list;
    private Context context;

    public CustomAdapter(Context context, ArrayList<TrapDetails> objectsList)
    {
        super(context, R.layout.row, objectsList);
        this.context = context;
        this.list = objectsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        View row = convertView;

        // A null convertView means there is no recycled row to reuse; otherwise the holder set on
        // that row earlier is fetched from its tag, which skips the findViewById lookups.
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters of the row's root element are not
            // applied.
            row = inflater.inflate(R.layout.row, null);
            viewHolder = new ViewHolder();
            viewHolder.trap_date = row.findViewById(R.id.txtListDate);
            viewHolder.trap_Bug = row.findViewById(R.id.txtListBug);
            viewHolder.trap_Quantity = row.findViewById(R.id.txtListQuantity);
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) row.getTag();
        }

        // position comes from the adapter, whose count is taken from this same list, so it stays
        // in range while the list is unchanged.
        TrapDetails details = list.get(position);

        viewHolder.trap_date.setText(details.getDate());
        viewHolder.trap_Bug.setText(details.getBug());
        viewHolder.trap_Quantity.setText(details.getQuantity());

        return row;
    }

    /**
     * Holds one row's three TextViews so a recycled row can be refilled without searching its view
     * tree.
     */
    protected static class ViewHolder
    {
        protected TextView trap_date;
        protected TextView trap_Bug;
        protected TextView trap_Quantity;
    }
}
