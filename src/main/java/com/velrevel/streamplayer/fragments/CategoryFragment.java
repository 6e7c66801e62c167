/*
 * A dialog fragment that lists categories through a supplied adapter and can show a form for
 * adding one. The two-argument constructor fixes the mode: with showAddForm the adapter leaves
 * edit mode and the add button is wired, without it the adapter is in edit mode and the form is
 * hidden. A tap on the add button with non-empty text creates a Category with a random UUID id
 * inside a Realm transaction, clears the input and builds a ListItem with CATEGORY_ADDED for the
 * default EventBus.
 */
package com.velrevel.streamplayer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.ManageCategoryAdapter;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.model.Category;

import io.realm.Realm;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class CategoryFragment extends DialogFragment {

    private ManageCategoryAdapter adapter;

    private View formWrapper;
    private EditText nameInput;

    private AppCompatButton addButton;

    private boolean showAddForm;

    public CategoryFragment() {
    }

    @SuppressLint("ValidFragment")
    public CategoryFragment(ManageCategoryAdapter adapter, boolean showAddForm) {
        this.adapter = adapter;
        this.showAddForm = showAddForm;
        // Edit mode is the inverse of showAddForm, so the list is editable only when the add form
        // is hidden.
        this.adapter.setEditMode(!showAddForm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        View emptyListText = view.findViewById(R.id.no_categories_text);

        formWrapper = view.findViewById(R.id.wrapper_add_category_form);
        nameInput = (EditText)view.findViewById(R.id.input_category);
        addButton = (AppCompatButton)view.findViewById(R.id.button_add_category);

        // The empty-list hint stays visible unless the adapter holds at least one item; the count
        // is read once at view creation, so a category added from this dialog does not hide it.
        if(adapter != null && adapter.getItemCount() > 0) {
            emptyListText.setVisibility(View.GONE);
        }

        if(showAddForm) {
            setupAddButton(view);
        }
        else {
            formWrapper.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupAddButton(View view) {

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored without feedback; whitespace-only text still passes,
                // because TextUtils.isEmpty only tests for null or zero length.
                if(!TextUtils.isEmpty(nameInput.getText())) {
                    Realm realm = Realm.getDefaultInstance();
                    Category category = new Category();
                    realm.beginTransaction();

                    // Ids come from a random UUID, so two categories with the same name still get
                    // distinct ids.
                    category.setId(UUID.randomUUID().toString());
                    category.setName(nameInput.getText().toString());
                    realm.copyToRealm(category);
                    realm.commitTransaction();

                    // A Realm instance is opened for each click and closed after the commit,
                    // before the input is reset.
                    realm.close();
                    nameInput.setText("");
                    nameInput.clearFocus();

                    EventBus.getDefault().postSticky(new ListItem(ListItem.CATEGORY_ADDED));
                }
            }
        });
    }
}
