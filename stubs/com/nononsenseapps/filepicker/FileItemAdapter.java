// Stand-in for NoNonsense FilePicker 2.5.x's com.nononsenseapps.filepicker.FileItemAdapter (not served by
// Maven Central): the picker list, a ".." header row followed by the fragment's current folder entries;
// rows are made and bound by the fragment.
package com.nononsenseapps.filepicker;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class FileItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AbstractFilePickerFragment<T> logic;

    public FileItemAdapter(AbstractFilePickerFragment<T> logic) {
        this.logic = logic;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return AbstractFilePickerFragment.VIEWTYPE_HEADER;
        }
        return logic.getItemViewType(position - 1, logic.mFiles.get(position - 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return logic.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            logic.onBindHeaderViewHolder((AbstractFilePickerFragment<T>.HeaderViewHolder) holder);
        } else {
            logic.onBindViewHolder((AbstractFilePickerFragment<T>.DirViewHolder) holder, position - 1,
                    logic.mFiles.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        return logic.mFiles.size() + 1;
    }
}
