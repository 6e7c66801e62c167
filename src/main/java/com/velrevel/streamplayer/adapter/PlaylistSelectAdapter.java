/*
 * Backs a ListView of SourceStream records from a Realm collection, one row each with the record's
 * name and a check box that mirrors its selected flag. Rows are reused: a new row is inflated only
 * when the list passes no recycled view, and its looked-up views are kept in a holder stored as
 * the view's tag.
 */
package com.velrevel.streamplayer.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class PlaylistSelectAdapter extends RealmBaseAdapter<SourceStream>
                                   implements ListAdapter {

    private OrderedRealmCollection<SourceStream> playlists;

    public PlaylistSelectAdapter(OrderedRealmCollection<SourceStream> data) {
        super(data);
        this.playlists = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaylistRowHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating against parent with attachToRoot false keeps the layout params while
            // leaving the ListView to attach the row.
            convertView = inflater.inflate(R.layout.row_select_playlist, parent, false);

            holder = new PlaylistRowHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.playlist_name);
            holder.checkBox =  (AppCompatCheckBox) convertView.findViewById(R.id.playlist_listview_checkbox);

            convertView.setTag(holder);
        } else {
            holder = (PlaylistRowHolder) convertView.getTag();
        }

        // adapterData is the collection held by RealmBaseAdapter; name and check state are set on
        // every call, so a recycled row does not keep another record's state.
        SourceStream playlist = adapterData.get(position);
        holder.nameView.setText(playlist.getName());
        holder.checkBox.setChecked(playlist.isSelected());

        return convertView;
    }

    private static class PlaylistRowHolder {
        TextView nameView;
        AppCompatCheckBox checkBox;
    }
}
