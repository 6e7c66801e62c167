/*
 * Lists MediaStream records from a Realm collection in a RecyclerView, with two kinds of row.
 * Active streams get a name and a fixed volume icon; queued or caching ones get a name and a
 * screenshot loaded with Glide. The view type from getItemViewType chooses both the layout in
 * onCreateViewHolder and the holder class that onBindViewHolder casts to, so the three methods
 * must agree. Taps on a row or its menu icon are posted to the default EventBus as ListItem
 * events.
 */
package com.velrevel.streamplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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

import org.greenrobot.eventbus.EventBus;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class RecordedStreamAdapter extends RealmRecyclerViewAdapter<MediaStream, RecyclerView.ViewHolder> {
    /**
     * Colors resolved once, when the adapter is built, from the activity's theme attributes.
     */
    int primaryColor;
    int primaryLightColor;
    int primaryTextColor;
    int secondaryTextColor;
    private Activity activity;
    private LayoutInflater inflater;
    private final String subtitle;

    /**
     * The context must be an Activity, or the cast throws ClassCastException. autoUpdate is passed
     * to RealmRecyclerViewAdapter, which decides whether changes to data refresh the list by
     * themselves.
     */
    public RecordedStreamAdapter(Context context, OrderedRealmCollection<MediaStream> data, boolean autoUpdate, String subtitle) {
        super(data, autoUpdate);
        activity = (Activity) context;
        this.subtitle = subtitle;
        primaryColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimary, 0);
        primaryLightColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryLight, 0);
        primaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryText, 0);
        secondaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorSecondaryText, 0);
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // Active items map to STATE_ACTIVE and queued or caching ones to STATE_QUEUED; anything
        // else gets the STATE_ACTIVE row as well.
        return getData().get(position).isActive() ? MediaStream.STATE_ACTIVE :
                getData().get(position).isQueuedOrCaching() ? MediaStream.STATE_QUEUED : MediaStream.STATE_ACTIVE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null for any view type other than the two handled below.
        RecyclerView.ViewHolder holder = null;
        View view;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // STATE_ACTIVE rows use the first layout with an AudioViewHolder, and STATE_QUEUED rows
        // use the second layout with a VideoViewHolder.
        if (viewType == MediaStream.STATE_ACTIVE) {
            view = inflater.inflate(R.layout.row_recorded_stream_1, viewGroup, false);
            holder = new AudioViewHolder(view);
        }
        if (viewType == MediaStream.STATE_QUEUED) {
            view = inflater.inflate(R.layout.row_recorded_stream_2, viewGroup, false);
            holder = new VideoViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MediaStream mediaItem = getData().get(position);
        // Rows for unplayable items are not bound; only the name a recycled holder last showed is
        // cleared, as the rest of such a row is the same for every item.
        if (!mediaItem.isPlayable()) {
            ((TextView) viewHolder.itemView.findViewById(R.id.row_media_name)).setText("");
            return;
        }

        // The holder's own view type decides the cast, which matches the class onCreateViewHolder
        // made for that type.
        if (viewHolder.getItemViewType() == MediaStream.STATE_ACTIVE) {
            RecordedStreamAdapter.AudioViewHolder holder = (RecordedStreamAdapter.AudioViewHolder) viewHolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The external id is parsed as HTML, so "A &amp; B" shows as "A & B". API 24 and
                // above takes the flags overload; older versions use the single-argument one.
                holder.nameView.setText(Html.fromHtml(mediaItem.getExternalId(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.nameView.setText(Html.fromHtml(mediaItem.getExternalId()));
            }

            // The icon and its tint are set again on every bind, because holders are recycled
            // between items.
            holder.logoView.setImageResource(R.drawable.ic_volume_up_white_24dp);
            holder.logoView.setColorFilter(activity.getResources().getColor(R.color.Grey_600));
        }
        if (viewHolder.getItemViewType() == MediaStream.STATE_QUEUED) {
            RecordedStreamAdapter.VideoViewHolder holder = (RecordedStreamAdapter.VideoViewHolder) viewHolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.nameView.setText(Html.fromHtml(mediaItem.getExternalId(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.nameView.setText(Html.fromHtml(mediaItem.getExternalId()));
            }
            // With no screenshot, an earlier item's image (or its pending load) is cleared.
            if (!TextUtils.isEmpty(mediaItem.getScreenshot()))
                Glide.with(holder.screenshotView.getContext()).load(mediaItem.getScreenshot()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.screenshotView);
            else
                Glide.clear(holder.screenshotView);
        }

    }

    /**
     * Holder for queued rows. It looks up its views once and listens for clicks on both the row
     * and its menu icon.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameView;
        public TextView timestampView;
        public ImageView screenshotView;
        public ImageView menuView;
        public CardView cardView;

        public VideoViewHolder(View rowView) {
            super(rowView);
            nameView = (TextView) rowView.findViewById(R.id.row_media_name);
            screenshotView = (ImageView) rowView.findViewById(R.id.row_media_screenshot);
            menuView = (ImageView) rowView.findViewById(R.id.row_media_menu);
            timestampView = (TextView) rowView.findViewById(R.id.row_media_timestamp);
            cardView = (CardView) rowView.findViewById(R.id.cv);
            menuView.setOnClickListener(this);
            rowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while an item is being removed or before a pending
            // change is laid out, and such clicks are dropped rather than indexing stale data.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                MediaStream mediaItem = RecordedStreamAdapter.this.getData().get(pos);
                // A tap on the menu icon posts ACTION_MENU together with the tapped view; a tap
                // anywhere else on the row posts ACTION_OPEN.
                if (view.getId() == R.id.row_media_menu) {
                    EventBus.getDefault().post(new ListItem(ListItem.ACTION_MENU, mediaItem, view));
                } else {
                    EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, mediaItem));
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    /**
     * Holder for active rows. It handles clicks the same way as VideoViewHolder but shows a logo
     * image instead of a screenshot.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameView;
        public ImageView logoView;
        public CardView cardView;
        public ImageView menuView;
        public TextView timestampView;


        public AudioViewHolder(View rowView) {
            super(rowView);
            nameView = (TextView) rowView.findViewById(R.id.row_media_name);
            logoView = (ImageView) rowView.findViewById(R.id.row_media_logo);
            timestampView = (TextView) rowView.findViewById(R.id.row_media_timestamp);
            cardView = (CardView) rowView.findViewById(R.id.cv);
            menuView = (ImageView) rowView.findViewById(R.id.row_media_menu);
            menuView.setOnClickListener(this);
            rowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                MediaStream mediaItem = RecordedStreamAdapter.this.getData().get(pos);
                if (view.getId() == R.id.row_media_menu) {
                    EventBus.getDefault().post(new ListItem(ListItem.ACTION_MENU, mediaItem, view));
                } else {
                    EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, mediaItem));
                }

            }
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

}
