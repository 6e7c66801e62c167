/*
 * Lets the user assign categories to the currently selected media streams, and add, rename or
 * delete categories. onCreate opens a Realm that the fragment keeps until onDestroy, stores the
 * category results it gets from it and syncs each category's selected flag with the stream
 * selection; onCreateView then builds the adapter over those results and hooks rename and delete
 * callbacks into it. Tapping a row outside selection mode flips its checkbox, adds or removes that
 * category on every selected stream and stores the new flag on the category. The add-category
 * input and its action text live in the host activity's layout, so this fragment takes over their
 * listeners. When started with a stream id, that stream is enabled in StreamDatabase for the
 * fragment's lifetime and disabled again in onDestroy.
 */
package com.velrevel.streamplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.SelectCategoryAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.playlist.InputDialogListener;
import com.velrevel.streamplayer.extras.playlist.ParseCallback;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

public class CategorySelectFragment extends Fragment {

    /**
     * Cached in onCreate for menu invalidation and soft-input changes; the cast requires the host
     * to be an AppCompatActivity.
     */
    private AppCompatActivity activity;

    /**
     * Opened in onCreate and closed in onDestroy; every query and transaction in this fragment,
     * including row taps, uses this one instance.
     */
    private Realm realm;
    private RealmResults<Category> categories;
    private SelectCategoryAdapter adapter;

    private MenuItem editItem;
    private MenuItem deleteItem;

    /**
     * Both views are looked up in the host activity, not in this fragment's view, and
     * setupCategoryInput requires both to be present.
     */
    private EditText placeholderInput;
    private TextView placeholderAction;
    private CategoryInputWatcher categoryInputWatcher;

    // initially there are no delete operations by user. So this bool stays false by default.
    private boolean deleteMode = false;

    private String activityTitle;
    /**
     * Read from the argument under IntentKeys.streamIdKey and passed to setStreamEnabled, with
     * true on create and false on destroy.
     */
    private String streamId;

    /**
     * Replaced on every rename or delete request and nulled in onDestroy.
     */
    InputDialogListener dialogCallback;
    ParseCallback  actionListener;

    public CategorySelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity)getActivity();

        Bundle args = getArguments();
        if(args != null) {
            activityTitle = args.getString("activity_title");
            streamId      = args.getString(IntentKeys.streamIdKey);

            // Enabling happens only when an id was passed, and onDestroy tests the same condition,
            // so enable and disable calls stay paired.
            if(!TextUtils.isEmpty(streamId)) {
                StreamDatabase.setStreamEnabled(streamId, true);
            }
        }

        // categories has to exist before onCreateView, which hands it to the adapter.
        realm = Realm.getDefaultInstance();
        categories = realm.where(Category.class).findAllAsync();
        refreshSelection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_fragment_menu_, menu);

        editItem = menu.findItem(R.id.action_category_edit);
        deleteItem = menu.findItem(R.id.action_category_delete);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Outside selection mode the edit icon is shown and delete is hidden; in it, a finish icon
        // and delete appear. While adapter is still null the condition fails and the else branch
        // runs, so the selection-mode look is shown.
        if(adapter != null && !adapter.isSelectionMode()) {
            editItem.setIcon(R.drawable.ic_mode_edit_white_24dp);
            deleteItem.setVisible(false);
        }
        else {
            editItem.setIcon(R.drawable.ic_finish);
            deleteItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.action_category_edit:

                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the icons follow
                // the toggled mode.
                adapter.toggleSelectionMode();
                activity.invalidateOptionsMenu();

                break;

            case R.id.action_category_delete:

                // The adapter's returned state is kept because actionListener reads deleteMode to
                // decide whether a deletion needs confirming.
                deleteMode = adapter.toggleDeleteMode();

                if(deleteMode) {
                    Toast.makeText(getContext(), "Deleting Mode enabled", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getContext(), "Deleting Mode disabled", Toast.LENGTH_LONG).show();
                }

                break;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The input and action views outlive this view, so the listeners set on them go with it.
        placeholderInput.setOnEditorActionListener(null);
        placeholderAction.setOnClickListener(null);
        placeholderInput.setOnClickListener(null);
        placeholderInput.removeTextChangedListener(categoryInputWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the enable call in onCreate.
        if (!TextUtils.isEmpty(streamId)) {
            StreamDatabase.setStreamEnabled(streamId, false);
        }

        // Once the Realm is closed its results can no longer be read, so the adapter's listener is
        // cleared in the same step.
        realm.close();
        if(adapter != null) adapter.clearListener();

        actionListener = null;
        dialogCallback = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_select, container, false);

        // These lookups run on the activity, so the views must already be in its layout when this
        // fragment's view is created.
        placeholderInput = (EditText) getActivity().findViewById(R.id.placeholderInputText);
        placeholderAction = (TextView) getActivity().findViewById(R.id.placeholderActionText);
        setupCategoryInput();

        ListView categoryListView = (ListView)view.findViewById(R.id.category_select_listview);
        // A new adapter is built each time the view is created, over the same categories results
        // from onCreate.
        adapter               = new SelectCategoryAdapter(categories, getActivity());

        actionListener = new ParseCallback() {
            @Override
            public void onResultPair(final String id, final String name) {
                // In delete mode a row is removed at once; otherwise the user confirms first, and
                // only that confirmed path shows the removal notice with the category name.
                if(deleteMode) {
                    StreamDatabase.removeCategory(id);
                    adapter.notifyDataSetChanged();
                }
                else {
                    // Only onPositive acts, so dismissing the dialog leaves the category in place.
                    dialogCallback = new InputDialogListener() {
                        @Override
                        public void onPositive() {
                            StreamDatabase.removeCategory(id);
                            adapter.notifyDataSetChanged();
                            PlaylistFactory.getDialogBuilder(getActivity()).showDeletedSnackbar(name);
                        }

                        @Override
                        public void onSubmit(String input) { /* unused */}

                        @Override
                        public void onNegative() { /* unused */}
                    };

                    PlaylistFactory.getDialogBuilder(getActivity())
                            .setTitle("Delete category")
                            .setListener(dialogCallback)
                            .showConfirm();
                }
            }

            @Override
            public void onResult(final String id) {

                // The category is found by id on the fragment's Realm so its current name can
                // prefill the edit dialog.
                Category category = realm.where(Category.class).equalTo("id", id).findFirst();

                dialogCallback = new InputDialogListener() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onSubmit(String input) {
                        // Only submitted text renames the category; the positive and negative
                        // handlers do nothing here.
                        StreamDatabase.setCategoryName(id, input);
                    }

                    @Override
                    public void onNegative() {

                    }
                };

                PlaylistFactory.getDialogBuilder(getActivity()).setTitle("Edit category")
                        .setPrefillText(category.getName())
                        .setListener(dialogCallback)
                        .showInput();
            }
        };

        adapter.setListener(actionListener);

        categoryListView.setAdapter(adapter);
        categoryListView.setDividerHeight(0);
        categoryListView.setVerticalScrollBarEnabled(false);
        categoryListView.setHorizontalScrollBarEnabled(false);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row taps change assignments only outside selection mode; in selection mode this
                // handler does nothing.
                if(adapter != null && !adapter.isSelectionMode()) {
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.category_listview_checkbox);
                    if (checkBox != null) {
                        // Toggling first means isChecked is already the new state, which both
                        // toggleCategory and the stored flag use.
                        checkBox.toggle();
                        Category streamCategory = (Category) parent.getItemAtPosition(position);
                        // toggleCategory begins and commits its own transactions, so it must
                        // finish before the transaction below begins on the same Realm.
                        toggleCategory(streamCategory, checkBox.isChecked());

                        realm.beginTransaction();
                        streamCategory.setSelected(checkBox.isChecked());
                        realm.commitTransaction();
                    }
                }
            }
        });

        return view;
    }

    //region UI Widget Initialization
    private void setupCategoryInput() {

        placeholderInput.setHint("Add category");

        placeholderInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                // Only the Done action submits; returning false leaves the event unconsumed for
                // the default IME handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitNewCategory();
                }
                return false;
            }
        });

        placeholderAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNewCategory();
            }
        });

        categoryInputWatcher = new CategoryInputWatcher(placeholderInput);
        placeholderInput.addTextChangedListener(categoryInputWatcher);

        // The field starts unfocusable so it does not take focus or the keyboard on its own; the
        // first tap makes it focusable, shows the cursor and asks for the soft keyboard.
        placeholderInput.setFocusable(false);
        placeholderInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only reacts when the clicked view is the input field itself.
                if (v.getId() == placeholderInput.getId()) {
                    placeholderInput.setFocusable(true);
                    placeholderInput.setFocusableInTouchMode(true);
                    placeholderInput.setCursorVisible(true);
                    placeholderInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.white_alpha));
                    placeholderInput.requestFocus();
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });
    }
    //endregion

    private void submitNewCategory() {

        // No emptiness check is made here; the text goes to addCategory as typed, for example an
        // empty string when Done is pressed on an empty field.
        StreamDatabase.addCategory(placeholderInput.getText().toString());
        resetCategoryInput();
        // The list is refreshed after the database call so a new category shows up.
        adapter.notifyDataSetChanged();
    }

    private void resetCategoryInput() {
        placeholderInput.setCursorVisible(false);
        placeholderInput.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        // Clearing the text also fires CategoryInputWatcher, which hides the action view for empty
        // input, matching the explicit GONE below.
        placeholderInput.setText(null);
        placeholderAction.setVisibility(View.GONE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private class CategoryInputWatcher implements TextWatcher {

        private View inputView;

        private CategoryInputWatcher(View view) {
            this.inputView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // unused
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // unused
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Mirrors the typed text into the action view, whose click submits it; typing News
            // shows News, and deleting back to empty hides the view again.
            String input = placeholderInput.getText().toString();

            if(input.isEmpty()) {
                placeholderAction.setVisibility(View.GONE);
            }
            else {
                placeholderAction.setVisibility(View.VISIBLE);
                placeholderAction.setText(input);
            }
        }
    }

    private void refreshSelection() {

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Selection comes from MediaStream's selected field; with exactly one selected
                // stream, its categories decide which categories are checked.
                RealmResults<MediaStream> selectedStreams = realm.where(MediaStream.class).equalTo("selected", true).findAll();
                RealmResults<Category> allCategories      = realm.where(Category.class).findAll();

                // select matching categories when only one entry is "selected"
                if(selectedStreams.size() == 1) {
                    MediaStream mediaStream = selectedStreams.first();

                    // Each category is set to whether that one stream's list contains it; a stream
                    // in A and C checks A and C and unchecks B.
                    for(Category category : allCategories) {
                        if(mediaStream.getCategories().contains(category)) {
                            category.setSelected(true);
                        }
                        else {
                            category.setSelected(false);
                        }
                    }
                }

                // or deselect each if multiple are "selected"
                else {
                    // With zero or several selected streams no single category list applies, so
                    // every category is unchecked; a later tap then adds the category to every
                    // selected stream that lacks it.
                    for(Category category : allCategories) {
                        category.setSelected(false);
                    }
                }
            }
        });
    }

    private void toggleCategory(Category category, boolean add) {

        // The change applies to every stream whose selected field is true, not only the one shown.
        RealmResults<MediaStream> selectedMedia = realm.where(MediaStream.class).equalTo("selected", true).findAll();

        for(MediaStream mediaStream : selectedMedia) {
            RealmList<Category> categories = mediaStream.getCategories();

            // streams without categories get a new list
            if(categories.isEmpty()) {
                // A stream without categories changes only on add, getting a new list set inside
                // its own transaction; a remove leaves it untouched.
                if(add) {
                    RealmList<Category> list = new RealmList<>();
                    realm.beginTransaction();
                    list.add(category);
                    mediaStream.setCategories(list);
                    realm.commitTransaction();
                }
            }

            // .. and streams with already associated categories
            else {
                // Presence is checked with equals so the add branch runs only when the category is
                // absent and the remove branch only when it is present, and repeated taps never
                // add it twice.
                boolean isAlreadyAssociated = false;

                for(Category cat : categories) {
                    if(cat.equals(category)) {
                        isAlreadyAssociated = true;
                        break;
                    }
                }

                // One transaction per stream, so a tap with three selected streams commits three
                // times.
                realm.beginTransaction();
                if(!isAlreadyAssociated && add) {
                    categories.add(category);
                }
                if(isAlreadyAssociated && !add) {
                    categories.remove(category);
                }
                realm.commitTransaction();
            }
        }
    }
}
