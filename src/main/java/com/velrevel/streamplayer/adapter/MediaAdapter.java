/*
 * Shows one source's MediaStream rows in a RecyclerView and keeps a multi-selection in each
 * stream's Realm "selected" field. Rows are bound from the live collection passed to the
 * constructor. Taps and long presses write selection changes through asynchronous Realm
 * transactions. The success callbacks of the toggles refresh rows and post ListItem events on the
 * EventBus to report the new selection state. The adapter's own Realm instance, opened in the
 * constructor and closed on detach, backs every selection query and write, so those calls belong
 * while the adapter is attached.
 */
package com.velrevel.streamplayer.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.activities.ImportActivity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.model.MediaStream;

import org.greenrobot.eventbus.EventBus;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class MediaAdapter extends RealmRecyclerViewAdapter<MediaStream, MediaAdapter.MediaViewHolder> {
    /**
     * The generator hashes its key, so the same letter always gets the same palette color and
     * placeholder tiles stay stable across rebinds.
     */
    com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    private final ImportActivity activity;
    private OrderedRealmCollection<MediaStream> items;
    /**
     * Source id that toggleSelectAll uses to limit its bulk write to this source's streams.
     */
    private String sourceStreamId;

    /**
     * Direction of the last toggleSelectAll; it is flipped before each bulk write and reset by
     * clearSelection.
     */
    private boolean allSelected;
    private io.realm.Realm realm;
    private LayoutInflater inflater;
    /**
     * Theme colors resolved once in the constructor, so binding a row does not look up theme
     * attributes again.
     */
    int primaryColor, primaryLightColor, primaryTextColor, secondaryTextColor;

    public MediaAdapter(ImportActivity activity, OrderedRealmCollection<MediaStream> streams, String sourceId) {
        // With autoUpdate true the library watches the collection and refreshes the list when its
        // Realm data changes.
        super(streams, true);
        this.activity = activity;
        this.items = streams;
        this.allSelected = false;
        this.sourceStreamId = sourceId;
        // Closed in onDetachedFromRecyclerView; every selection query and write below goes through
        // this instance.
        this.realm = io.realm.Realm.getDefaultInstance();
        this.primaryColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimary, 0);
        this.primaryLightColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryLight, 0);
        this.primaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryText, 0);
        this.secondaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorSecondaryText, 0);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        realm.close();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_import_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // position indexes the adapter's current data; an object deleted from Realm fails isValid,
        // and the row's views are left as they were.
        MediaStream item = getData().get(position);
        if (item.isValid()) {
            holder.nameText.setText(item.getExternalId());
            holder.urlText.setText(item.getDescription());
            holder.urlText.setAlpha(0.7f);

            if (item.isActive()) {
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_volume_up_grey_300_18dp));
            } else {
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_videocam_grey_300_18dp));
            }

            // With no thumbnail a letter tile is shown instead: external id "news" gives "N" in
            // the palette color for "N", and an empty id falls back to "E".
            if (TextUtils.isEmpty(item.getThumbnail())) {
                String firstChar = TextUtils.isEmpty(item.getExternalId())
                        ? "E"
                        : String.valueOf(item.getExternalId().charAt(0));
                com.amulyakhare.textdrawable.TextDrawable letterDrawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                        .buildRect(firstChar.toUpperCase(), colorGenerator.getColor(firstChar.toUpperCase()));
                holder.logoImage.setImageDrawable(letterDrawable);
            } else {
                // Glide crops to fill the view and caches both the source and the resized image on
                // disk.
                Glide.with(activity)
                        .load(item.getThumbnail())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.logoImage);
            }

            // Both branches set text color, background, tint and alpha, so a recycled holder never
            // keeps the previous row's selection look.
            if (item.isSelected()) {
                holder.nameText.setTextColor(primaryColor);
                holder.cardView.setBackgroundColor(primaryLightColor);
                holder.typeIcon.setColorFilter(primaryColor);
                holder.typeIcon.setAlpha(1f);
            } else {
                holder.nameText.setTextColor(primaryTextColor);
                holder.cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                holder.typeIcon.setColorFilter(secondaryTextColor);
                holder.typeIcon.setAlpha(0.4f);
            }
        }
    }

    /**
     * Flips allSelected, then writes that value to every stream of this source not marked
     * deleted; deleted ones keep their flag. Because many rows change, the whole list is refreshed in
     * the second callback, followed by MODE_51 when selecting and MODE_52 when clearing.
     */
    public void toggleSelectAll() {
        // Flipped before the transaction starts, so execute and onSuccess both read the new value.
        allSelected = !allSelected;
        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {
            @Override
            public void execute(io.realm.Realm realm) {
                for (MediaStream stream : realm.where(MediaStream.class)
                        .equalTo("source_stream.id", sourceStreamId)
                        .equalTo("external", false)
                        .findAll()) {
                    stream.setSelected(allSelected);
                }
            }
        },
        new io.realm.Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Realm delivers onSuccess on the thread that started the transaction, so the
                // adapter can be notified here.
                notifyDataSetChanged();
                if (allSelected) {
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_51));
                } else {
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_52));
                }
            }
        });
    }

    /**
     * Counts selected streams over the whole MediaStream table, not only this adapter's
     * collection; onClick uses the count to choose between toggling and opening.
     */
    public int getSelectedCount() {
        return realm.where(MediaStream.class)
                .equalTo("selected", true)
                .findAll()
                .size();
    }

    /**
     * First selected stream in the table, or null when none is selected.
     */
    public MediaStream getSelectedItem() {
        return realm.where(MediaStream.class)
                .equalTo("selected", true)
                .findFirst();
    }

    /**
     * Unlike the two queries above, this one is limited to the adapter's own collection.
     */
    public RealmResults<MediaStream> getSelectedStreams() {
        return items.where()
                .equalTo("selected", true)
                .findAll();
    }

    /**
     * Resetting allSelected makes the next toggleSelectAll select everything again.
     */
    public void clearSelection(boolean trans) {
        allSelected = false;
        // There is no success callback, so nothing is notified and no ListItem event is posted
        // from here.
        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {
            @Override
            public void execute(io.realm.Realm realm) {
                for (MediaStream stream : realm.where(MediaStream.class)
                        .equalTo("selected", true)
                        .findAll()) {
                    if (stream.isValid()) stream.setSelected(false);
                }
            }
        });
    }

    /**
     * Holds one row's views and turns taps into either selection changes or open requests.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View rootView;
        public CardView cardView;
        public TextView nameText;
        public TextView urlText;
        public ImageView typeIcon;
        public ImageView logoImage;

        /**
         * Stream read by the last tap or toggle; postSelectionEvent attaches it to MODE_51 and
         * MODE_52 events.
         */
        public MediaStream item;

        public MediaViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameText = (TextView) itemView.findViewById(R.id.row_media_name);
            urlText = (TextView) itemView.findViewById(R.id.row_media_url);
            typeIcon = (ImageView) itemView.findViewById(R.id.row_media_type);
            logoImage = (ImageView) itemView.findViewById(R.id.row_media_logo);
            setListeners();
        }

        public void setListeners() {
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is no longer tied to a row, for example during a
            // removal, so the tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // While any stream is selected a tap toggles selection; otherwise it posts
                // ACTION_OPEN with the tapped stream.
                if (getSelectedCount() > 0) {
                    toggleSelection();
                } else {
                    item = getData().get(position);
                    EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, item));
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
                item = getData().get(position);
                // Key and target state are read here on the UI thread, because Realm objects stay
                // on their own thread; execute looks the stream up again inside the background
                // transaction.
                final String streamId = item.getUrl();
                final boolean setSelect = !item.isSelected();
                realm.executeTransactionAsync(new io.realm.Realm.Transaction() {
                    @Override
                    public void execute(io.realm.Realm realm) {
                        MediaStream s = realm.where(MediaStream.class).equalTo("id", streamId).findFirst();
                        s.setSelected(setSelect);
                    }
                },
                new io.realm.Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // The count is taken after the write commits, so it already includes this
                        // change.
                        int selected = getSelectedCount();
                        postSelectionEvent(selected, setSelect);
                    }
                });
            }
        }

        private void postSelectionEvent(int count, boolean isSelected) {
            notifyItemChanged(getAdapterPosition());
            // Example: selecting one stream when none were selected gives count 1 with isSelected
            // true and posts MODE_51. Deselecting the only one gives 0 and MODE_52. Going from two
            // selected to one gives MODE_50 with "1", and any other count gives MODE_50 with "0".
            if (count == 1 && isSelected) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_51, item));
            } else if (count == 0) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_52, item));
            } else if (count == 1) {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "1"));
            } else {
                EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "0"));
            }
        }
    }
}
