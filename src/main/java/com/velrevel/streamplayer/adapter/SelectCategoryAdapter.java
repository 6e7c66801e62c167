/*
 * Feeds a ListView with Realm categories, one row per category showing its name, a check box for
 * its stored selected flag, an icon and a delete icon. Two flags shape the rows: selection mode
 * swaps the check box and icon for the delete icon and makes the name tappable, and delete mode
 * decides what a name tap reports. Taps are reported to a ParseCallback: the delete icon and a
 * delete-mode name tap pass the category id and name, and a plain name tap passes the id alone.
 * The listener starts as a callback that does nothing, and clearListener sets it to null, which
 * each call site checks.
 */
package com.velrevel.streamplayer.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.playlist.ParseCallback;
import com.velrevel.streamplayer.model.Category;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class SelectCategoryAdapter extends RealmBaseAdapter<Category> implements ListAdapter {

    private boolean selectionMode = false;
    private boolean deleteMode = false;
    private final Context context;
    /**
     * The default does nothing, so taps before setListener are dropped.
     */
    private ParseCallback listener= new ParseCallback() {
        @Override
        public void onResult(String value) {

        }

        @Override
        public void onResultPair(String value, String secondaryValue) {

        }
    };

    public SelectCategoryAdapter(OrderedRealmCollection<Category> data, Context context){
        super(data);
        this.context = context;
    }

    public void setListener(ParseCallback listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Toggles selection mode
     * @return mode
     */
    public boolean toggleSelectionMode() {
        selectionMode = !selectionMode;
        // A refresh is needed because the visibility of the check box, icon and delete icon is set
        // from selectionMode at bind time.
        notifyDataSetChanged();

        return selectionMode;
    }

    /**
     * No refresh here: rows read deleteMode only when a name is tapped.
     */
    public boolean toggleDeleteMode() {
        deleteMode = !deleteMode;

        return deleteMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private static class SelectCategoryHolder {
        TextView nameView;
        AppCompatCheckBox checkBox;
        ImageView iconView;
        ImageView deleteIconView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // position indexes the Realm collection held by the base adapter.
        final Category category = adapterData.get(position);
        SelectCategoryHolder holder;
        // A new row is inflated once and keeps its looked-up views in the tag; a recycled row
        // reuses them.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_select_category, parent, false);

            holder = new SelectCategoryHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.category_name);
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.category_listview_checkbox);
            holder.iconView = (ImageView) convertView.findViewById(R.id.category_row_icon);
            holder.deleteIconView = (ImageView) convertView.findViewById(R.id.category_row_delete_icon);

            convertView.setTag(holder);
        } else {
            holder = (SelectCategoryHolder) convertView.getTag();
        }

        // Bound on every call so a recycled row reports its current category
        holder.deleteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the row's bound category at click time. It may have been deleted after
                // the row was bound.
                if(adapterData != null && category.isValid()) {
                    if(listener != null)
                        listener.onResultPair(category.getId(), category.getName());
                }
            }
        });

        holder.nameView.setText(category.getName());

        if(selectionMode) {
            // INVISIBLE keeps the check box's space in the row, while GONE gives up the icon's.
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.deleteIconView.setVisibility(View.VISIBLE);

            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(deleteMode) {
                        if(listener != null) {
                            listener.onResultPair(category.getId(), category.getName());
                            // The list is refreshed only after a listener has been called, inside
                            // the null check.
                            notifyDataSetChanged();
                        }
                    } else {
                        // A plain name tap reports only the id, and only for a category still
                        // present in Realm.
                        if (adapterData != null && category.isValid()) {
                            if (listener != null)
                                listener.onResult(category.getId());
                        }
                    }
                }
            });
        } else {
            holder.deleteIconView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Cleared so a row recycled from selection mode keeps no name listener.
            holder.nameView.setOnClickListener(null);
        }

        // Set on every bind so a recycled row does not show another category's check state.
        holder.checkBox.setChecked(category.isSelected());


        return convertView;
    }
}
