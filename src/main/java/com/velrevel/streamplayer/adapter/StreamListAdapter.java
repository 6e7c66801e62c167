/*
 * Lists MediaStream records from Realm in a searchable RecyclerView, using a detailed layout with
 * screenshot and duration for records whose isQueuedOrCaching is true and that have a screenshot,
 * and a compact layout otherwise. Selection is not kept in the adapter: it is the "selected" field
 * of each record, toggled by a long press, or by a tap once any record is selected, and written in
 * async Realm transactions whose success callback repaints the row and posts a ListItem event
 * built from the new count. The bulk actions clear cached data, clear the selection, set the
 * favorite flag, delete, or move to a category, each on every record whose selected field is true.
 * Taps with nothing selected post an open event instead. The adapter opens its own default Realm
 * in the constructor and closes it when detached from the RecyclerView, so its Realm methods must
 * not be called after that.
 */
package com.velrevel.streamplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.OrderedRealmCollection;
import io.realm.RealmResults;
import xyz.projectplay.realmsearchadapter.RealmSearchAdapter;

import java.io.File;
import java.util.Date;

public class StreamListAdapter extends RealmSearchAdapter<MediaStream, RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; getItemViewType only produces the compact and detailed codes.
     */
    private static int TYPE_COMPACT = 10;
    private static int TYPE_DETAILED = 20;
    private static int TYPE_SECTION = 30;
    private static int TYPE_LOADING = 40;

    /**
     * Material palette for letter tiles; the color is chosen from the upper-cased first letter, so
     * names starting with the same letter get the same tile color.
     */
    com.amulyakhare.textdrawable.util.ColorGenerator tileGenerator =
            com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    private final Activity activity;
    private LayoutInflater inflater;
    private OrderedRealmCollection<MediaStream> items;
    /**
     * Realm owned by this adapter, used on the UI thread for counting and for starting async
     * transactions; closed in onDetachedFromRecyclerView.
     */
    private io.realm.Realm realm;
    private int primaryColor, primaryLightColor, primaryTextColor, secondaryTextColor;
    /**
     * Only read when a holder is created; see setListeners.
     */
    private boolean selectionMode;

    public StreamListAdapter(Context context, OrderedRealmCollection<MediaStream> data, String filterKey) {
        super(context, data, filterKey);
        this.items = data;
        // The context must be an Activity or this cast throws ClassCastException; the activity
        // supplies drawables and colors during binding.
        this.activity = (Activity) context;
        this.selectionMode = false;

        inflater =  LayoutInflater.from(activity);
        // getDefaultInstance opens a reference that is balanced by the close in
        // onDetachedFromRecyclerView.
        realm = io.realm.Realm.getDefaultInstance();

        primaryColor = ThemeUtils.resolveThemeAttribute(
                activity, R.attr.colorPrimary, 0);
        primaryLightColor = ThemeUtils.resolveThemeAttribute(
                activity, R.attr.colorPrimaryLight, 0);
        primaryTextColor = ThemeUtils.resolveThemeAttribute(
                activity, R.attr.colorPrimaryText, 0);
        secondaryTextColor = ThemeUtils.resolveThemeAttribute(
                activity, R.attr.colorSecondaryText, 0);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, getSelectedCount and the bulk methods would use a closed Realm, which Realm
        // rejects with an exception; attaching the same adapter again does not reopen it.
        realm.close();
    }

    @Override
    public int getItemViewType(int position) {
        // Items that are neither queued nor active get the compact row as well.
        MediaStream item = getData().get(position);
        // Both conditions are needed for the detailed row; TextUtils.isEmpty treats null as empty,
        // so a queued record without a screenshot still gets the compact row.
        return item.isQueuedOrCaching() && !TextUtils.isEmpty(item.getScreenshot())
                ? TYPE_DETAILED
                : TYPE_COMPACT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Only the two codes from getItemViewType reach here, so one of these branches sets
        // holder.
        if (viewType == TYPE_COMPACT) {
            View view = inflater.inflate(R.layout.row_media_stream1, parent, false);
            holder = new CompactStreamHolder(view);
        }

        if (viewType == TYPE_DETAILED) {
            View view = inflater.inflate(R.layout.row_media_stream2, parent, false);
            holder = new DetailedStreamHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final MediaStream item = getData().get(position);

        // A record deleted from Realm, for example by removeSelected, is no longer valid and
        // reading its fields would throw, so its row is left unbound.
        if (item.isValid() && holder != null) {

            // The holder's view type picks the binder, so the cast inside each binder matches the
            // class made in onCreateViewHolder.
            if (holder.getItemViewType() == TYPE_COMPACT) {
                bindCompactHolder(holder, item);
            }

            if (holder.getItemViewType() == TYPE_DETAILED) {
                bindDetailedHolder(holder, item);
            }
        }
    }

    private void bindCompactHolder(RecyclerView.ViewHolder h, final MediaStream item) {

        CompactStreamHolder holder = (CompactStreamHolder) h;

        if (holder.nameView != null && item != null) {

            // The name is externalId rendered as HTML; from Android N on the flag form is used
            // because the single-argument fromHtml is deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.nameView.setText(Html.fromHtml(item.getExternalId(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.nameView.setText(Html.fromHtml(item.getExternalId()));
            }

            // Active records show a speaker icon, others a camera icon.
            if (item.isActive())
                holder.typeView.setImageDrawable(
                        android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_volume_up_grey_300_18dp));
            else
                holder.typeView.setImageDrawable(
                        android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_videocam_grey_300_18dp));

            holder.typeView.setAlpha(.3f);

            // The time is relative to now at bind time with minute resolution, so a stamp 5
            // minutes old reads "5 minutes ago"; without a stamp the list_item_status string is
            // shown.
            if (item.getStampedAt() != null) {
                String timestamp = DateUtils.getRelativeTimeSpanString(
                        item.getStampedAt().getTime(),
                        (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
                holder.timestampView.setText(timestamp);
            } else {
                holder.timestampView.setText(R.string.list_item_status);
            }

            // Without a thumbnail the logo becomes a square tile with the upper-cased first
            // character of externalId, so "news" gives an "N" tile; a null or empty id leaves just
            // the main_background color.
            if (TextUtils.isEmpty(item.getThumbnail())) {

                holder.logoView.setVisibility(View.VISIBLE);

                if (item.getExternalId() != null && item.getExternalId().length() > 0) {
                    String letter = String.valueOf(item.getExternalId().charAt(0));
                    com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(letter.toUpperCase(),
                            tileGenerator.getColor(letter.toUpperCase()));
                    holder.logoView.setImageDrawable(drawable);
                } else {
                    holder.logoView.setImageResource(R.color.main_background);
                }

            } else {

                holder.logoView.setVisibility(View.VISIBLE);

                // Glide shows the placeholder until the thumbnail loads, with the cross-fade
                // turned off, and caches both original and cropped images on disk.
                Glide.with(holder.logoView.getContext())
                        .load(item.getThumbnail()).placeholder(R.drawable.image_placeholder)
                        .dontAnimate().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.logoView);
            }

            // The marker follows needParsing, the field setSelectedFavorite writes; INVISIBLE
            // rather than GONE keeps its space so the row layout does not shift.
            if (item.isNeedParsing()) {
                holder.favView.setVisibility(View.VISIBLE);
            } else {
                holder.favView.setVisibility(View.INVISIBLE);
            }

            // Selected rows get primary-colored text and icons at full opacity on the light
            // primary background, others a white card with secondary-tinted icons at 0.4; both
            // branches set the same six properties, so a recycled holder does not keep its
            // previous record's look.
            if (item.isSelected()) {
                holder.nameView.setTextColor(primaryColor);
                holder.cardView.setBackgroundColor(primaryLightColor);
                holder.typeView.setColorFilter(primaryColor);
                holder.favView.setColorFilter(primaryColor);
                holder.typeView.setAlpha(1f);
                holder.favView.setAlpha(1f);
            } else {
                holder.nameView.setTextColor(primaryTextColor);
                holder.cardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                holder.typeView.setColorFilter(secondaryTextColor);
                holder.typeView.setAlpha(.4f);
                holder.favView.setColorFilter(secondaryTextColor);
                holder.favView.setAlpha(.4f);
            }
        }
    }

    private void bindDetailedHolder(RecyclerView.ViewHolder h, final MediaStream item) {

        DetailedStreamHolder holder = (DetailedStreamHolder) h;

        if (holder.nameView != null && item != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.nameView.setText(Html.fromHtml(item.getExternalId(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.nameView.setText(Html.fromHtml(item.getExternalId()));
            }

            if (item.getStampedAt() != null) {
                String timestamp = DateUtils.getRelativeTimeSpanString(
                        item.getStampedAt().getTime(),
                        (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
                holder.timestampView.setText(timestamp);
            } else {
                holder.timestampView.setText(R.string.list_item_status);
            }

            if (TextUtils.isEmpty(item.getThumbnail())) {

                holder.logoView.setVisibility(View.VISIBLE);

                if (item.getExternalId() != null && item.getExternalId().length() > 0) {
                    String letter = String.valueOf(item.getExternalId().charAt(0));
                    // Same letter tile as the compact row but round, matching the circle crop
                    // applied to loaded thumbnails below.
                    com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(letter.toUpperCase(),
                            tileGenerator.getColor(letter.toUpperCase()));
                    holder.logoView.setImageDrawable(drawable);
                } else {
                    holder.logoView.setImageResource(R.color.main_background);
                }

            } else {

                holder.logoView.setVisibility(View.VISIBLE);

                Glide.with(holder.logoView.getContext())
                        .load(item.getThumbnail()).placeholder(R.drawable.image_placeholder)
                        .dontAnimate().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .bitmapTransform(new com.bumptech.glide.load.Transformation[]{
                                new jp.wasabeef.glide.transformations.CropCircleTransformation(holder.logoView.getContext())
                        })
                        .into(holder.logoView);
            }

            // getItemViewType already requires a screenshot for this row type; the check repeats
            // it at bind time.
            if (!TextUtils.isEmpty(item.getScreenshot())) {

                Glide.with(holder.screenshotView.getContext())
                        .load(item.getScreenshot()).placeholder(R.drawable.image_placeholder)
                        .centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.screenshotView);
            }

            if (item.isNeedParsing()) {
                holder.favView.setVisibility(View.VISIBLE);
            } else {
                holder.favView.setVisibility(View.INVISIBLE);
            }

            // As in the compact row, both branches set the same properties; this layout has no
            // type icon.
            if (item.isSelected()) {
                holder.nameView.setTextColor(primaryColor);
                holder.cardView.setBackgroundColor(primaryLightColor);
                holder.favView.setColorFilter(primaryColor);
                holder.favView.setAlpha(1f);
            } else {
                holder.nameView.setTextColor(primaryTextColor);
                holder.cardView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                holder.favView.setColorFilter(secondaryTextColor);
                holder.favView.setAlpha(.4f);
            }

            // Duration is stored in milliseconds and cut to whole seconds. Over an hour it shows
            // hours, so 3725000 ms is 3725 s and reads "01:02:05"; otherwise minutes and seconds,
            // so 185000 ms reads "03:05".
            int secs = item.getDuration() / 1000;
            if (secs > 3600) {
                holder.durationView.setText(String.format("%02d:%02d:%02d", secs/3600, (secs/60)%60, secs%60));
            } else {
                holder.durationView.setText(String.format("%02d:%02d", (secs/60)%60, secs%60));
            }
        }
    }

    /**
     * Resets the cache state of every selected record in one background transaction and deletes
     * each one's cached file; the records stay selected.
     */
    public void clearSelectedCache() {

        // executeTransactionAsync runs on a background thread with its own Realm, passed in as the
        // parameter, so records are queried from that instance and not from the adapter's realm.
        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

            @Override
            public void execute(io.realm.Realm realm) {

                RealmResults<MediaStream> results = realm.where(MediaStream.class)
                        .equalTo("selected", true).findAll();

                for (MediaStream item : results) {
                    if (item.isValid()) {
                        item.setCached(false);
                        item.setExpiredRecheck(0);
                        // A null cachedName makes the File constructor throw, and the catch lets
                        // the loop go on resetting the remaining fields and records; a missing
                        // file just makes delete return false.
                        try {
                            File file = new File(item.getCachedName());
                            file.delete();
                        } catch (Exception e) {
                            // do nothing
                        }
                        item.setCachedName(null);
                        item.setFormatId(null);
                        item.setExtractedAt(null);
                    }
                }
            }
        });
    }

    /**
     * Unselects every selected record; no notify call is made here, the change is only written to
     * Realm.
     */
    public void clearSelection() {

        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

            @Override
            public void execute(io.realm.Realm realm) {

                RealmResults<MediaStream> results = realm.where(MediaStream.class)
                        .equalTo("selected", true).findAll();

                for (MediaStream item : results) {
                    if (item.isValid()) {
                        item.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Writes state into needParsing of every selected record, which the row binders show as the
     * favorite marker; the selection is left as it is.
     */
    public void setSelectedFavorite(final boolean state) {

        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

            @Override
            public void execute(io.realm.Realm realm) {

                RealmResults<MediaStream> results = realm.where(MediaStream.class)
                        .equalTo("selected", true).findAll();

                for (MediaStream item : results) {
                    item.setNeedParsing(state);
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread against the adapter's Realm and counts selected
     * records in the whole table, not only those in the current filtered list.
     */
    public int getSelectedCount() {

        return realm.where(MediaStream.class)
                .equalTo("selected", true).findAll().size();
    }

    /**
     * Deletes every selected record from Realm; rows still pointing at them fail the isValid check
     * in onBindViewHolder.
     */
    public void removeSelected() {

        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

            @Override
            public void execute(io.realm.Realm realm) {

                RealmResults<MediaStream> results = realm.where(MediaStream.class)
                        .equalTo("selected", true).findAll();

                results.deleteAllFromRealm();
            }
        });
    }

    public void assignSelectedToCategory(Category category) {

        // Only the id string is captured, since the Category object belongs to the caller's thread
        // while the transaction runs on a background thread.
        final String categoryId = category.getId();

        realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

            @Override
            public void execute(io.realm.Realm realm) {

                RealmResults<MediaStream> results = realm.where(MediaStream.class)
                        .equalTo("selected", true).findAll();

                // Finds the category again inside this realm by id, because the passed object may
                // belong to another instance.
                Category category = realm.where(Category.class).equalTo("id", categoryId).findFirst();

                for (MediaStream ms : results) {
                    // This toggles. Streams already in a category with the same name (compared
                    // case-insensitively) are taken out, and all others are moved into it. Either
                    // way the selection is cleared.
                    if ((ms.getCategory() != null) && ms.getCategory().getName().equalsIgnoreCase(category.getName())) {
                        ms.setCategory(null);
                    } else {
                        ms.setCategory(category);
                    }
                    ms.setSelected(false);
                }
            }
        });
    }

    /**
     * Affects only holders created after the call, because the long-press listener is attached
     * once in the holder constructor; existing rows keep theirs.
     */
    public void setSelectionMode(boolean state) {
        this.selectionMode = state;
    }

    /**
     * Toggles the selection of one stream. It runs asynchronously and looks up the stream by id
     * using getUrl(). The count and event are posted only after the write succeeds.
     */
    private void toggleSelection(final MediaStream item, final int position) {

        // A holder whose row is being removed reports NO_POSITION, and then nothing is written.
        if (position != RecyclerView.NO_POSITION) {

            final String streamId = item.getUrl();
            // The new state is fixed now from the caller's copy of the record and carried into
            // both the write and the success callback.
            final boolean oldStatus = item.isSelected();
            final boolean newStatus = !oldStatus;

            realm.executeTransactionAsync(new io.realm.Realm.Transaction() {

                @Override
                public void execute(io.realm.Realm realm) {

                    // The transaction's own Realm is queried, since the item object cannot be used
                    // on this background thread.
                    MediaStream stream = realm.where(MediaStream.class).equalTo("id", streamId).findFirst();
                    stream.setSelected(newStatus);
                }
            }, new io.realm.Realm.Transaction.OnSuccess() {

                @Override
                public void onSuccess() {

                    // The success callback runs back on the adapter's thread after the commit, so
                    // this count already includes the change.
                    int selected = getSelectedCount();
                    postSelectionEvent(item, selected, position, newStatus);
                }
            });
        }
    }

    /**
     * Repaints the toggled row, then posts one of three event modes chosen from the count after
     * the change.
     */
    private void postSelectionEvent(MediaStream item, int selected, int position, boolean isSelected) {

        notifyItemChanged(position);

        // Traced from an empty selection: selecting a first record gives count 1 and MODE_51 with
        // its url; selecting a second gives 2 and MODE_50 "0"; unselecting one of two gives 1 and
        // MODE_50 "1"; unselecting the last gives 0 and MODE_52.
        if ((selected == 1) && isSelected) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_51, item.getUrl()));
        } else if (selected == 0) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_52, item.getUrl()));
        } else {
            if (selected == 1) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "1"));
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_50, "0"));
            }
        }
    }

    /**
     * Holder for the compact row; item keeps the record last read by a click or long press.
     */
    class CompactStreamHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public View rootView;
        public TextView nameView;
        public ImageView favView;
        public ImageView typeView;
        public ImageView logoView;
        public TextView timestampView;
        public MediaStream item;
        public CardView cardView;

        public CompactStreamHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.row_media_name);
            favView = (ImageView) itemView.findViewById(R.id.row_media_fav);
            typeView = (ImageView) itemView.findViewById(R.id.row_media_type);
            logoView = (ImageView) itemView.findViewById(R.id.row_media_logo);
            timestampView = (TextView) itemView.findViewById(R.id.row_media_timestamp);
            cardView = (CardView) itemView.findViewById(R.id.cv);

            rootView = itemView;
            setListeners();
        }

        /**
         * The click listener is always set; the long-press listener only when selection mode was
         * off when the holder was made, otherwise a long press on this row is not handled here.
         */
        public void setListeners() {
            rootView.setOnClickListener(this);

            if (!selectionMode) {
                rootView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                item = getData().get(position);
            } else {
                return;
            }

            // Once any record is selected, a tap toggles this one instead of opening it; with none
            // selected it posts ACTION_OPEN with the record.
            if (getSelectedCount() > 0) {
                toggleSelection(item, position);
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, item));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            // As in onClick, a row being removed (NO_POSITION) is not read; the long press is
            // dropped.
            if (position == RecyclerView.NO_POSITION)
                return true;
            item = getData().get(position);

            toggleSelection(item, position);

            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    }

    /**
     * Detailed-row counterpart of CompactStreamHolder with the same click and long-press rules,
     * plus screenshot and duration views.
     */
    private class DetailedStreamHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public View rootView;

        public TextView nameView;
        public ImageView favView;
        public ImageView logoView;
        public ImageView screenshotView;
        public TextView timestampView;
        public TextView durationView;
        public MediaStream item;
        public CardView cardView;

        public DetailedStreamHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.row_media_name);
            favView = (ImageView) itemView.findViewById(R.id.row_media_fav);
            logoView = (ImageView) itemView.findViewById(R.id.row_media_logo);
            screenshotView = (ImageView) itemView.findViewById(R.id.row_media_screenshot);
            timestampView = (TextView) itemView.findViewById(R.id.row_media_timestamp);
            durationView = (TextView) itemView.findViewById(R.id.row_media_duration);
            cardView = (CardView) itemView.findViewById(R.id.cv);

            rootView = itemView;
            setListeners();
        }

        public void setListeners() {
            rootView.setOnClickListener(this);
            if (!selectionMode) {
                rootView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                item = getData().get(position);
            } else {
                return;
            }

            // Same rule as the compact row: any existing selection turns taps into toggles.
            if (getSelectedCount() > 0) {
                toggleSelection(item, position);
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, item));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return true;
            item = getData().get(position);

            toggleSelection(item, position);

            return true;
        }
    }
}
