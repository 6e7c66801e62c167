/*
 * Shows a list of MediaStream entries as inflated rows, each filled with the stream's external id,
 * bitrate, title and a thumbnail loaded by Glide. The RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to the public createHolder and bindHolder, and the holder fills
 * its views from the list item at that position. A tap on a row's card reads the item at the
 * holder's current adapter position and posts it in a ListItem on the default EventBus, so a
 * subscriber decides what happens next. The list is held by reference and read on each bind and
 * tap.
 */
package com.velrevel.streamplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.model.MediaStream;

import java.util.List;

public class DiscoverAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final int primaryColor;
    private final int primaryLightColor;
    private final int primaryTextColor;
    private final int secondaryTextColor;
    /**
     * Held by reference, not copied; a null list makes getItemCount report zero rows, so nothing
     * reads it.
     */
    private List<MediaStream> items;

    public DiscoverAdapter(Context context, List<MediaStream> items) {

        this.items = items;
        inflater = LayoutInflater.from(context);

        primaryColor = ThemeUtils.resolveThemeAttribute(
                context, R.attr.colorPrimary, 0);
        primaryLightColor = ThemeUtils.resolveThemeAttribute(
                context, R.attr.colorPrimaryLight, 0);
        primaryTextColor = ThemeUtils.resolveThemeAttribute(
                context, R.attr.colorPrimaryText, 0);
        secondaryTextColor = ThemeUtils.resolveThemeAttribute(
                context, R.attr.colorSecondaryText, 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders are made, and it only
        // makes DiscoverHolder.
        bindHolder((DiscoverHolder) holder, position);
    }

    public DiscoverHolder createHolder(ViewGroup parent, int viewType) {

        final View view = inflater.inflate(R.layout.row_discover_stream, parent, false);
        return new DiscoverHolder(view);
    }

    public void bindHolder(final DiscoverHolder holder, int position) {

        final MediaStream item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class DiscoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View rootView;

        private TextView nameView;
        private TextView bitrateView;
        private TextView descriptionView;
        private final ImageView logoView;

        public DiscoverHolder(View itemView) {
            super(itemView);

            // Clicks are taken on the card view with id cv inside the row, not on the whole
            // itemView.
            rootView = itemView.findViewById(R.id.cv);
            nameView = (TextView) itemView.findViewById(R.id.row_discover_name);
            bitrateView = (TextView) itemView.findViewById(R.id.row_discover_bitrate);
            descriptionView = (TextView) itemView.findViewById(R.id.row_discover_description);
            logoView = (ImageView) itemView.findViewById(R.id.row_discover_logo);

            rootView.setOnClickListener(this);
        }

        public void bind(MediaStream item) {

            nameView.setText(item.getExternalId());

            // The bitrate is written only when positive, with a k suffix: a bitrate of 128 shows
            // as "128k".
            if (item.getBitrate() > 0)
                bitrateView.setText(item.getBitrate() + "k");

            descriptionView.setText(item.getTitle());

            // Null or empty thumbnails skip Glide; otherwise the image is center-cropped into the
            // logo and cached on disk in both original and transformed forms.
            if (item.getThumbnail() != null && !item.getThumbnail().isEmpty()) {
                Glide.with(logoView.getContext())
                        .load(item.getThumbnail())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(logoView);
            }

        }

        @Override
        public void onClick(View view) {

            // A tap during removal (NO_POSITION) is dropped rather than passed to items.get.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            MediaStream stream = items.get(getAdapterPosition());

            // The stream goes to whoever subscribes to ListItem on the default bus; the adapter
            // does not act on the tap itself.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(500, stream));
        }
    }
}
