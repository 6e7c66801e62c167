/*
 * Shows YtdlMediaFormat entries in a spinner. The closed view and every dropdown row come from
 * buildView, which uses the layout given to the constructor. Each row shows the format's label and
 * a video or audio icon chosen by isVideo.
 */
package com.velrevel.streamplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.json.YtdlMediaFormat;

import java.util.List;

public class FormatSpinnerAdapter extends ArrayAdapter<YtdlMediaFormat> {
    private int layoutResId;
    /**
     * The same list that was handed to ArrayAdapter, so a position indexes the spinner's own
     * items.
     */
    private List<YtdlMediaFormat> items;
    private LayoutInflater inflater;

    public FormatSpinnerAdapter(Context context, int resource, List<YtdlMediaFormat> objects) {
        super(context, resource, objects);
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    public View buildView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored. Passing parent with
        // attachToRoot false applies its layout params without adding the row to it.
        View view = inflater.inflate(layoutResId, parent, false);
        YtdlMediaFormat item = items.get(position);

        ImageView imageView = (ImageView) view.findViewById(R.id.spinner_media_type_icon);
        TextView titleView = (TextView) view.findViewById(R.id.spinner_media_label);

        titleView.setText(item.getLabel());
        if (item.isVideo())
            imageView.setImageResource(R.drawable.ic_videocam_grey_300_18dp);
        else
            imageView.setImageResource(R.drawable.ic_volume_up_grey_300_18dp);
        return view;
    }


}
