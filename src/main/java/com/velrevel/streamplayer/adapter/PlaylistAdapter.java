/*
 * Lists SourceStream playlists as cards showing the name, relative update time, category and
 * import-method icons, a refresh spinner, a selection highlight, a total stream count and up to
 * four cover images from the playlist's MediaStreams. Selection lives in each playlist's Realm
 * "selected" field. A long press, or a tap while anything is selected, flips that field in an
 * asynchronous transaction whose success callback rebinds the row and posts a ListItem event
 * describing the new count. A plain tap with nothing selected posts MODE_13 with the playlist
 * instead, and refreshing playlists ignore both gestures. Selection calls use an instance reopened
 * on each attach, while cover lookups open and close their own instance on every bind.
 */
package com.velrevel.streamplayer.adapter;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.activities.PlaylistActivity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import org.greenrobot.eventbus.EventBus;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.Date;

public class PlaylistAdapter extends RealmRecyclerViewAdapter<SourceStream, PlaylistAdapter.PlaylistViewHolder> {
    /**
     * The generator hashes its key, so a given letter always maps to the same palette color.
     */
    com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    private final PlaylistActivity activity;
    private OrderedRealmCollection<SourceStream> playlists;
    private io.realm.Realm realm;
    private LayoutInflater inflater;
    int primaryColor, primaryLightColor, primaryTextColor, secondaryTextColor;
    private boolean selectionMode;

    public PlaylistAdapter(PlaylistActivity activity, OrderedRealmCollection<SourceStream> playlists) {
        // The collection goes to the superclass and is also kept in playlists. Only getItemId
        // reads playlists; binding and clicks read rows through getData().
        super(playlists, true);
        this.activity = activity;
        this.playlists = playlists;
        this.selectionMode = false;
        this.inflater = LayoutInflater.from(activity);
        // This instance is opened here (again on a later attach) and closed in
        // onDetachedFromRecyclerView. The selection queries and writes below all go through it, so
        // they belong between attach and detach.
        this.realm = io.realm.Realm.getDefaultInstance();

        this.primaryColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimary, 0);
        this.primaryLightColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryLight, 0);
        this.primaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryText, 0);
        this.secondaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorSecondaryText, 0);

        // Stable ids come from getItemId, letting RecyclerView match rows across data changes
        // instead of treating each change as new.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The update time serves as the stable id; a playlist without one (the bind code allows
        // it) has none
        if (playlists.get(position).getUpdatedAt() == null)
            return RecyclerView.NO_ID;
        // Example: a playlist whose update time is epoch millisecond 1000 gets id 1000; when that
        // time changes, so does the id.
        return playlists.get(position).getUpdatedAt().getTime();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, the realm field used by getSelectedCount, getSelectedPlaylists,
        // clearSelection, renameSelected and toggleSelection is closed until the next attach.
        realm.close();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The first attach finds the constructor's instance still open; a new one is opened only
        // after a detach has closed it.
        if (realm.isClosed())
            realm = io.realm.Realm.getDefaultInstance();
    }


    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_import_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    /**
     * position here is a cover slot from 0 to 3, not an adapter position; any other value binds
     * nothing.
     */
    private void bindCoverImage(PlaylistViewHolder holder, MediaStream item, int position) {
        if (TextUtils.isEmpty(item.getThumbnail())) {
            // Same letter-tile fallback as the media rows: an empty external id shows "E",
            // otherwise its uppercased first character.
            String firstChar = TextUtils.isEmpty(item.getExternalId())
                    ? "E"
                    : String.valueOf(item.getExternalId().charAt(0));
            com.amulyakhare.textdrawable.TextDrawable letterDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(firstChar.toUpperCase(),
                    colorGenerator.getColor(firstChar.toUpperCase()));
            if (position==0) holder.cover0.setImageDrawable(letterDrawable);
            if (position==1) holder.cover1.setImageDrawable(letterDrawable);
            if (position==2) holder.cover2.setImageDrawable(letterDrawable);
            if (position==3) holder.cover3.setImageDrawable(letterDrawable);
        } else {
            // Each slot gets its own Glide request aimed at that ImageView, and Glide cancels any
            // earlier request on the same view.
            if (position==0) Glide.with(activity)
                    .load(item.getThumbnail())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.cover0);
            if (position==1) Glide.with(activity)
                    .load(item.getThumbnail())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.cover1);
            if (position==2) Glide.with(activity)
                    .load(item.getThumbnail())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.cover2);
            if (position==3) Glide.with(activity)
                    .load(item.getThumbnail())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.cover3);
        }
    }

    /**
     * coverCount is the number of slots just filled and total is the playlist's full stream count.
     * Slots from coverCount upward are painted with the background color, so a recycled card does
     * not show another playlist's covers. For example, 2 streams blank cover2 and cover3, while 10
     * streams fill all four and show a total of 10.
     */
    private void bindCoverSlots(PlaylistViewHolder holder, int coverCount, int total) {
        if (coverCount < 4) holder.cover3.setImageResource(R.color.main_background);
        if (coverCount < 3) holder.cover2.setImageResource(R.color.main_background);
        if (coverCount < 2) holder.cover1.setImageResource(R.color.main_background);
        if (coverCount < 1) holder.cover0.setImageResource(R.color.main_background);
        Resources resources = activity.getResources();
        final String displayText = String.format(resources.getString(R.string.playlist_total_item), total);
        holder.totalText.setText(displayText);
    }

    // Fills up to four cover slots from the playlist's streams
    private void bindCovers(PlaylistViewHolder holder, String id) {
        // A separate instance, opened and closed within this call and apart from the adapter's
        // realm field.
        io.realm.Realm coverRealm = io.realm.Realm.getDefaultInstance();
        RealmResults<MediaStream> covers = coverRealm.where(MediaStream.class)
                .equalTo("source_stream.id", id)
                .findAll();
        // Full number of the playlist's streams; it is passed on as the total shown on the card.
        int coverCount = covers.size();
        int count = 0;
        for (MediaStream stream: covers) {
            MediaStream copy = StreamDatabase.copyStream(stream);
            bindCoverImage(holder, copy, count);
            count++;
            // Stops after the fourth stream, so count ends between 0 and 4 and tells
            // bindCoverSlots how many slots were filled.
            if (count>=4) break;
        }
        bindCoverSlots(holder, count, coverCount);
        // Closed only after every cover is bound, because the query results belong to this
        // instance.
        coverRealm.close();
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        // An object deleted from Realm fails isValid, and the card keeps whatever it showed
        // before.
        SourceStream source = getData().get(position);
        if (source.isValid()) {
            holder.nameText.setText(source.getName());
            if (source.getUpdatedAt() != null) {
                // Minute resolution means an update made seconds ago is never reported in seconds.
                String relativeDate = DateUtils.getRelativeTimeSpanString(source.getUpdatedAt().getTime(),
                        new Date().getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
                holder.updatedText.setText(relativeDate);
            } else {
                holder.updatedText.setText(R.string.playlist_updated_text);
            }
            if (source.isCategory()) {
                holder.categoryIcon.setVisibility(View.VISIBLE);
                holder.categoryIcon.setAlpha(0.4f);
            } else {
                holder.categoryIcon.setVisibility(View.GONE);
            }

            // Icon for the way the playlist was imported
            if (source.getMethod()==3) {
                holder.importIcon.setImageResource(R.drawable.ic_link_white_24dp);
            } else if (source.getMethod()==2) {
                holder.importIcon.setImageResource(R.drawable.ic_description_white_24dp);
            } else if (source.getMethod()==1) {
                holder.importIcon.setImageResource(R.drawable.ic_content_paste_white_24dp);
            } else if (source.getMethod()==4) {
                holder.importIcon.setImageResource(R.drawable.ic_photo_camera_white_24dp);
            } else if (source.getMethod()==0) {
                holder.importIcon.setImageResource(R.drawable.ic_insert_drive_file_white_24dp);
            }

            // Tint and alpha apply whatever the method is; for a method outside 0 to 4 no image
            // was set above, so the view keeps the one from its previous bind or layout.
            holder.importIcon.setColorFilter(secondaryTextColor);
            holder.importIcon.setAlpha(0.4f);

            // While the spinner shows, onClick and toggleSelection both ignore this playlist.
            if (source.isRefreshing()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }

            // Both branches set text color and background, so a recycled card does not keep a
            // stale highlight.
            if (source.isSelected()) {
                holder.nameText.setTextColor(primaryColor);
                holder.cardView.setBackgroundColor(primaryLightColor);
            } else {
                holder.nameText.setTextColor(primaryTextColor);
                holder.cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            }
            // Covers are queried from Realm again on every bind.
            bindCovers(holder, source.getId());
        }
    }

    /**
     * Counts selected playlists across the whole SourceStream table; onClick uses the count to
     * choose between toggling and opening.
     */
    public int getSelectedCount() {
        return realm.where(SourceStream.class)
                .equalTo("selected", true)
                .findAll()
                .size();
    }

    /**
     * Live results from the adapter's realm field, usable only while that instance is open, which
     * is between attach and detach.
     */
    public RealmResults<SourceStream> getSelectedPlaylists() {
        return realm.where(SourceStream.class)
                .equalTo("selected", true)
                .findAll();
    }

    /**
     * Clears the flag on every selected playlist. The isValid() check skips objects for which it
     * returns false.
     */
    public void clearSelection(boolean trans) {
        // There is no success callback, so nothing is notified and no event is posted from here.
        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {
            @Override
            public void execute(io.realm.Realm realm) {
                for (SourceStream s : realm.where(SourceStream.class)
                        .equalTo("selected", true)
                        .findAll()) {
                    if (s.isValid()) s.setSelected(false);
                }
            }
        });
    }

    public void renameSelected(final String name) {
        // A synchronous transaction on the calling thread; only the first selected playlist found
        // is renamed, and with none selected nothing changes.
        realm.executeTransaction(new io.realm.Realm.Transaction() {
            @Override
            public void execute(io.realm.Realm realm) {
                SourceStream s = realm.where(SourceStream.class)
                        .equalTo("selected", true)
                        .findFirst();
                if (s!=null) s.setName(name);
            }
        });
    }

    /**
     * Holds one card's views and turns taps into selection changes or open requests.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View rootView;
        public CardView cardView;
        public TextView nameText;
        public ImageView cover0;
        public ImageView cover1;
        public ImageView cover2;
        public ImageView cover3;
        public ImageView categoryIcon;
        public ImageView importIcon;
        public TextView totalText;
        public TextView updatedText;
        public ProgressBar progressBar;
        /**
         * Playlist read by the last tap or toggle; the MODE_13, MODE_51 and MODE_52 events carry
         * it.
         */
        public SourceStream playlist;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            cardView = (CardView) itemView.findViewById(R.id.playlist_cv);
            nameText = (TextView) itemView.findViewById(R.id.playlist_name);
            cover0 = (ImageView) itemView.findViewById(R.id.playlist_image0);
            cover1 = (ImageView) itemView.findViewById(R.id.playlist_image1);
            cover2 = (ImageView) itemView.findViewById(R.id.playlist_image2);
            cover3 = (ImageView) itemView.findViewById(R.id.playlist_image3);
            categoryIcon = (ImageView) itemView.findViewById(R.id.playlist_as_category);
            importIcon = (ImageView) itemView.findViewById(R.id.playlist_import_method);
            totalText = (TextView) itemView.findViewById(R.id.playlist_total_item);
            updatedText = (TextView) itemView.findViewById(R.id.playlist_updated_at);
            progressBar = (ProgressBar) itemView.findViewById(R.id.playlist_refreshing_indicator);
            setListeners();
        }

        public void setListeners() {
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Read before the refresh check, so a refreshing playlist is ignored for both
                // toggling and opening.
                playlist = getData().get(position);
                if (!playlist.isRefreshing()){
                    // A selected playlist anywhere in the table switches taps into toggle mode.
                    if (getSelectedCount() > 0) {
                        toggleSelection();
                    } else {
                        EventBus.getDefault().post(new ListItem(ListItem.MODE_13, playlist));
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long click toggles the selection of this item
            toggleSelection();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        private void toggleSelection() {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                playlist = getData().get(position);
                if (!playlist.isRefreshing()){
                    // Id and target state are captured on the UI thread, because Realm objects
                    // stay on their own thread; execute looks the playlist up again by id.
                    final String playlistId = playlist.getId();
                    final boolean setSelect = !playlist.isSelected();
                    realm.executeTransactionAsync(new io.realm.Realm.Transaction() {
                                @Override
                                public void execute(io.realm.Realm realm) {
                                    SourceStream s = realm.where(SourceStream.class).equalTo("id", playlistId).findFirst();
                                    s.setSelected(setSelect);
                                }
                            },
                            new io.realm.Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    // The count is taken after the write commits, so it already
                                    // includes this change.
                                    int selected = getSelectedCount();
                                    postSelectionEvent(selected, setSelect);
                                }
                            });
                }
            }
        }

        private void postSelectionEvent(int count, boolean isSelected) {
            // The row is rebound first, so its highlight matches the new flag.
            notifyItemChanged(getAdapterPosition());
            // Example: the first selection gives count 1 with isSelected true and posts MODE_51.
            // Clearing the last one gives 0 and MODE_52. Dropping from two to one gives MODE_50
            // with "1", and three selected gives MODE_50 with "0".
            if (count == 1 && isSelected) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_51, playlist));
            } else if (count == 0) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_52, playlist));
            } else if (count == 1) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "1"));
            } else {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "0"));
            }
        }
    }
}
