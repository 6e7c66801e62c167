/*
 * Builds the file picker screen with the app's own theme: onCreateView wraps the activity in a
 * themed context, colors the status bar from it, inflates the picker layout and wires up the list,
 * divider, adapter, buttons and current-directory label. The same themed context is later read by
 * onCreateViewHolder to inflate each row, so rows match the screen only because onCreateView has
 * already replaced the field before the adapter asks for view holders.
 */
package com.velrevel.streamplayer.extras.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class CustomFilePickerFragment extends FilePickerFragment {

    private RecyclerView recyclerView;
    /**
     * Replaced in onCreateView; row inflation in onCreateViewHolder uses whatever value the field
     * holds at that moment.
     */
    Context themedContext = new ContextThemeWrapper();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Theme style 3 from ThemeUtils applies to every view this fragment inflates, both the
        // layout below and each list row.
        themedContext = new ContextThemeWrapper(getActivity(), ThemeUtils.getThemeStyle(3));

        // Window.setStatusBarColor exists only from API 21, and the draws-system-bar-backgrounds
        // flag must be set for the color to show. The color is the theme's colorPrimaryDark, or
        // black when the attribute does not resolve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveThemeAttribute(themedContext, R.attr.colorPrimaryDark, Color.BLACK));
        }

        // Inflating through the themed context rather than the passed inflater is what gives the
        // layout the theme; attachToRoot is false because the fragment framework attaches the
        // returned view itself.
        final View view = LayoutInflater.from(themedContext).inflate(R.layout.fragment_filepicker, container, false);

        Toolbar toolbar = view.findViewById(R.id.nnf_picker_toolbar);
        if (toolbar != null) {
            setupToolbar(toolbar);
        }

        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        // Rows are separated by a divider drawn in R.color.Grey_200.
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.Grey_200).build());

        // The adapter is kept in the inherited field mAdapter and is given this fragment when it is
        // built.
        mAdapter = new com.nononsenseapps.filepicker.FileItemAdapter<File>(this);
        recyclerView.setAdapter(mAdapter);

        // Each button hands its clicked view straight to the inherited onClickCancel or onClickOk.
        view.findViewById(R.id.nnf_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickCancel(v);
            }
        });
        view.findViewById(R.id.nnf_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickOk(v);
            }
        });

        mCurrentDirView = (TextView) view.findViewById(R.id.nnf_current_dir);
        // The label is filled by getFullPath only when both path and label are set; otherwise it keeps the
        // text from the layout.
        if (mCurrentPath != null && mCurrentDirView != null) {
            mCurrentDirView.setText(getFullPath((File) mCurrentPath));
        }

        return view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Type 2 gets the checkable row layout; type 0 and every other value use the directory row
        // layout, wrapped in HeaderViewHolder for 0 and in DirViewHolder for the rest.
        switch (viewType) {
            case 2: // Checkable
                return new CheckableViewHolder(
                        LayoutInflater.from(themedContext).inflate(R.layout.filepicker_item_checkable, parent, false));
            case 0:
                return new AbstractFilePickerFragment.HeaderViewHolder(
                        LayoutInflater.from(themedContext).inflate(R.layout.filepicker_item_dir, parent, false));
            case 1:
            default:
                return new DirViewHolder(
                        LayoutInflater.from(themedContext).inflate(R.layout.filepicker_item_dir, parent, false));
        }
    }
}
