/*
 * Lists Realm categories, each with a round letter avatar and one action icon whose meaning
 * depends on edit mode. In edit mode a tap marks the category as selected in Realm and posts a
 * MODE_201 event with it; otherwise a tap on the icon unlinks the category's streams, deletes the
 * category and posts a sticky MODE_1 event. Selection lives in each Category's stored selected
 * flag, and deselectAll clears it for the whole list first, so the tapped category ends as the
 * only selected one. The adapter's Realm is opened in the constructor and closed on detach, and
 * all writes go through it.
 */
package com.velrevel.streamplayer.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.extras.ListItem;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class ManageCategoryAdapter extends
        RealmRecyclerViewAdapter<Category, ManageCategoryAdapter.CategoryViewHolder> {

    private final Activity activity;
    /**
     * Kept for deselectAll, which walks it to clear every selection.
     */
    private OrderedRealmCollection<Category> categories;
    private Realm realm;
    /**
     * setEditMode only stores the flag and refreshes nothing: icons change on the next bind, while
     * taps read the flag at click time.
     */
    private boolean editMode;
    com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    /**
     * Resolved from the theme once; primaryColor tints a selected category's icon in edit mode and
     * secondaryTextColor tints every other icon.
     */
    int primaryColor, primaryLightColor, primaryTextColor, secondaryTextColor;

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View cardView;
        public ImageView logoView;
        public TextView nameView;
        public ImageView deleteView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            nameView = (TextView) itemView.findViewById(R.id.row_category_name);
            logoView = (ImageView) itemView.findViewById(R.id.row_category_logo);
            deleteView = (ImageView) itemView.findViewById(R.id.row_category_delete);

            setupListeners();
        }

        /**
         * Edit mode is read once, when the holder is built: holders created in edit mode keep the
         * card listener, and onClick ignores a card tap once edit mode is off.
         */
        public void setupListeners() {
            deleteView.setOnClickListener(this);
            if(editMode)
                cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == cardView && !editMode)
                return;
            selectOrDelete();
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        private void selectOrDelete() {
            // A row being removed or rebound has no position; the tap is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // deselectAll opens its own transaction, so it must run before beginTransaction; Realm
            // throws when a transaction is begun inside another on the same instance.
            deselectAll();

            int position = getAdapterPosition();
            final Category category = getData().get(position);

            // Selecting, or unlinking and deleting, commits as one transaction.
            realm.beginTransaction();
            if(editMode) {
                category.setSelected(true);
            } else {
                // Streams are matched through their single category link; each has that link
                // cleared and its selection reset before the category is deleted.
                RealmResults<MediaStream> streamsAttachedResults = realm.where(MediaStream.class)
                        .equalTo("category.id", category.getId())
                        .findAll();

                for (MediaStream stream : streamsAttachedResults) {
                    stream.setCategory(null);
                    stream.setSelected(false);
                }

                category.deleteFromRealm();
            }

            realm.commitTransaction();

            // Events are posted only after the commit, so subscribers read the changed data.
            if(editMode) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListItem(ListItem.MODE_201, category));
            } else {
                // Sticky, so EventBus keeps this event and also delivers it to subscribers that
                // register later.
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
            }
        }
    }

    public ManageCategoryAdapter(Activity activity, OrderedRealmCollection<Category> categories) {
        // With autoUpdate true the base adapter refreshes rows when the category collection
        // changes, which includes the delete in selectOrDelete.
        super(activity, categories, true);
        this.activity = activity;
        this.categories = categories;
        // realm must be set before deselectAll, which writes through it; building the adapter thus
        // clears selections stored from earlier use, in a write transaction on the calling thread.
        realm = Realm.getDefaultInstance();
        deselectAll();

        primaryColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimary, 0);
        primaryLightColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryLight, 0);
        primaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorPrimaryText, 0);
        secondaryTextColor = ThemeUtils.resolveThemeAttribute(activity, R.attr.colorSecondaryText, 0);
    }

    public void setEditMode(boolean mode) {
        editMode = mode;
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
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View row = inflater.inflate(R.layout.category_row, parent, false);

        return new CategoryViewHolder(row);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category category = getData().get(position);

        if(category.isValid()) {
            holder.nameView.setText(category.getName());
            // An empty name (the picker adds one on Done in an empty field) gets a blank tile.
            String letter = category.getName().isEmpty() ? " " : String.valueOf(category.getName().charAt(0));

            // The colour comes from the upper-case letter, so "apple" and "Avocado" both get an A
            // tile of the same colour.
            com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                    .buildRound(letter.toUpperCase(), colorGenerator.getColor(letter.toUpperCase()));

            holder.logoView.setImageDrawable(drawable);

            // Edit mode shows a check icon tinted primaryColor when selected and
            // secondaryTextColor otherwise; normal mode shows a delete icon.
            if(editMode) {
                holder.deleteView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity,
                        R.drawable.ic_check_circle_grey_400_18dp));

                if(category.isSelected()) {
                    holder.deleteView.setColorFilter(primaryColor);
                } else {
                    holder.deleteView.setColorFilter(secondaryTextColor);
                }

            } else {
                holder.deleteView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity,
                        R.drawable.ic_delete_white_18dp));
                holder.deleteView.setColorFilter(secondaryTextColor);
            }
        }
    }

    /**
     * Clears all selections
     */
    public void deselectAll() {
        // executeTransaction begins and commits on its own, so deselectAll must not be called
        // while a transaction is open.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for(Category category : categories) {
                    // Deleted categories are skipped, since writing to them would throw.
                    if(category.isValid())
                        category.setSelected(false);
                }
            }
        });
    }
}
