/*
 * Shows each DataModel of the list passed in as a row_item row. getView reuses the row the list
 * hands back when there is one, inflates a new one otherwise, and sets its two texts from the item
 * at that position.
 */
package com.pritavan.cfs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the seals of a lookup, a row showing SealNo and TID.
 */
public class CustomAdapter extends ArrayAdapter<DataModel> {

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent without attaching gives the row the list's layout params while
            // leaving the list to add it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
        }
        DataModel dataModel = getItem(position);
        ((TextView) convertView.findViewById(R.id.txtSealNo)).setText(dataModel.getSealNo());
        ((TextView) convertView.findViewById(R.id.txtTID)).setText(dataModel.getTID());
        return convertView;
    }
}
