/*
 * Binds a list of Realm categories to rows that each show the category name and up to three of its
 * streams, highest play count first. The adapter opens its own Realm in the constructor, runs each
 * row's stream query through it while binding, and closes it when detached from the RecyclerView.
 * Each stream slot gets a title, a Glide-loaded thumbnail and a text strip tinted from the
 * thumbnail's Palette. Taps are not acted on here but posted as ListItem events on the default
 * EventBus: a slot tap opens its stream, and the more link carries the adapter's category id
 * together with the row's.
 */
package com.velrevel.streamplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.OrderedRealmCollection;
import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class CategoryStreamAdapter extends
        RealmRecyclerViewAdapter<Category, CategoryStreamAdapter.StreamCategoryHolder> {

    /**
     * Cast from the constructor's context, so the adapter must be built with an Activity; it
     * serves Glide requests, colour lookups and the inflater.
     */
    private Activity activity;
    /**
     * Opened in the constructor and closed in onDetachedFromRecyclerView; every bind runs its
     * stream query through it, so the adapter can bind only between construction and its first
     * detach.
     */
    private Realm realm;
    /**
     * Not the id of any row; it is passed unchanged as the first id of each more-link event,
     * beside the row's own category id.
     */
    private String categoryId;
    com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    private LayoutInflater inflater;
    /**
     * Resolved from the theme once in the constructor; secondaryTextColor is the strip tint used
     * when a thumbnail's Palette finds no vibrant colour.
     */
    int primaryColor, primaryLightColor, primaryTextColor, secondaryTextColor;

    /**
     * Holds one row's views: the name, the more link and three stream slots, each slot made of a
     * title, an image and the text strip around the title.
     */
    class StreamCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View cardView;
        public TextView nameView;
        public TextView titleView1, titleView2, titleView3, moreView;
        public ImageView imageView1, imageView2, imageView3;
        public View textWrapView1, textWrapView2, textWrapView3;

        public StreamCategoryHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            nameView = (TextView) itemView.findViewById(R.id.row_category_name);
            titleView1 = (TextView) itemView.findViewById(R.id.row_category_title_item1);
            titleView2 = (TextView) itemView.findViewById(R.id.row_category_title_item2);
            titleView3 = (TextView) itemView.findViewById(R.id.row_category_title_item3);
            moreView = (TextView) itemView.findViewById(R.id.row_category_more_item);

            imageView1 = (ImageView) itemView.findViewById(R.id.row_category_image_item1);
            imageView2 = (ImageView) itemView.findViewById(R.id.row_category_image_item2);
            imageView3 = (ImageView) itemView.findViewById(R.id.row_category_image_item3);

            textWrapView1 = itemView.findViewById(R.id.row_category_stream_textwrap_item1);
            textWrapView2 = itemView.findViewById(R.id.row_category_stream_textwrap_item2);
            textWrapView3 = itemView.findViewById(R.id.row_category_stream_textwrap_item3);

            init();
        }

        public void init() {
        }

        @Override
        public void onClick(View v) {
            onItemClicked();
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        private void onItemClicked() {
        }
    }

    public CategoryStreamAdapter(Context context, OrderedRealmCollection<Category> categories, String categoryId) {
        // With autoUpdate true the Realm adapter base listens for changes to the category
        // collection and refreshes rows itself.
        super(categories, true);
        this.activity = (Activity) context;
        this.categoryId = categoryId;
        // Each getDefaultInstance must be matched by a close; this one is closed on detach.
        this.realm = Realm.getDefaultInstance();

        primaryColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimary, 0);
        primaryLightColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryLight, 0);
        primaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryText, 0);
        secondaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorSecondaryText, 0);
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Pairs with the getDefaultInstance in the constructor; attaching again does not reopen
        // it.
        realm.close();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public StreamCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View v = inflater.inflate(R.layout.row_category_stream, parent, false);

        return new StreamCategoryHolder(v);
    }

    @Override
    public void onBindViewHolder(StreamCategoryHolder holder, int position) {
        Category category = getData().get(position);

        // A category deleted from Realm is no longer valid and its getters would throw, so its row
        // is left untouched.
        if(category.isValid()) {
            holder.nameView.setText(category.getName());

            // Finds streams whose categories list holds this category, highest play_counter first;
            // with counters 7, 2, 9 and 4 the slots show 9, 7 and 4, and the stream with 2 is not
            // shown.
            RealmResults<MediaStream> streamsAttachedResults = realm.where(MediaStream.class)
                    .equalTo("categories.id", category.getId())
                    .findAllSorted("play_counter", Sort.DESCENDING);

            // Slots the category's streams leave unused, and the more link of a category without
            // streams, are emptied, so a recycled holder shows nothing of a previous category.
            if (streamsAttachedResults.size() < 1) clearStreamItem(holder.textWrapView1, holder.titleView1, holder.imageView1);
            if (streamsAttachedResults.size() < 2) clearStreamItem(holder.textWrapView2, holder.titleView2, holder.imageView2);
            if (streamsAttachedResults.size() < 3) clearStreamItem(holder.textWrapView3, holder.titleView3, holder.imageView3);
            if (streamsAttachedResults.size() == 0) holder.moreView.setOnClickListener(null);
            if(streamsAttachedResults.size() != 0) {
                // i is the slot index; the loop stops after the third slot, so a larger result is
                // never walked in full.
                int i=0;
                for(final MediaStream stream : streamsAttachedResults) {
                    if(i == 0) {
                        // Each call re-sets the more link's listener, always with the same row
                        // category id, so the last one set behaves like the first.
                        bindStreamItem(category.getId(), stream, holder.textWrapView1, holder.titleView1, holder.imageView1, holder.moreView);
                    }

                    if(i == 1) {
                        bindStreamItem(category.getId(), stream, holder.textWrapView2, holder.titleView2, holder.imageView2, holder.moreView);
                    }

                    if(i == 2) {
                        bindStreamItem(category.getId(), stream, holder.textWrapView3, holder.titleView3, holder.imageView3, holder.moreView);
                    }

                    i++;

                    if(i > 2)
                        break;
                }
            }
        }
    }

    /**
     * Fills one slot and wires its click; the more link is passed in only so it gets the row's
     * listener.
     */
    private void bindStreamItem(final String rowCategoryId, final MediaStream stream, final View textWrap, TextView titleView, ImageView imageView, TextView moreView) {
        // The title shows the stream's external id, always in white over the tinted strip.
        titleView.setText(stream.getExternalId());
        titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
        final int defaultColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.main_background);

        // A stream with a thumbnail has it loaded as a centre-cropped bitmap with both source and
        // result kept in the disk cache; one without gets plain background colours instead.
        if (stream.getThumbnail() != null) {
            Glide.with(activity)
                    .load(stream.getThumbnail())
                    .asBitmap()
                    .centerCrop()
                    .listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves Glide's own failure handling in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            // Palette runs in the background and calls back on the main thread;
                            // the strip takes the thumbnail's vibrant colour, or
                            // secondaryTextColor when Palette finds none.
                            android.support.v7.graphics.Palette.from(resource)
                                    .generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(android.support.v7.graphics.Palette palette) {
                                            textWrap.setBackgroundColor(palette.getVibrantColor(secondaryTextColor));
                                        }
                                    });
                            // Returning false lets Glide still put the bitmap into the image view.
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            // Cancels any load a previous binding started on this recycled view, so its bitmap
            // cannot arrive later over the default colour.
            Glide.clear(imageView);
            imageView.setBackgroundColor(defaultColor);
            textWrap.setBackgroundColor(defaultColor);
        }

        textWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening is left to ListItem subscribers; the event carries the stream itself.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.ACTION_OPEN, stream));

            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MODE_44 event carries the adapter's categoryId first and this row's category
                // id second.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_44, categoryId, rowCategoryId));
            }
        });
    }

    /**
     * Empties a slot the row's category has no stream for: no title, no image (a pending load is
     * cancelled) and no click.
     */
    private void clearStreamItem(View textWrap, TextView titleView, ImageView imageView) {
        titleView.setText("");
        Glide.clear(imageView);
        textWrap.setOnClickListener(null);
    }

}
