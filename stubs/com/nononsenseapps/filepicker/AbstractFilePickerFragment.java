// Stand-in for NoNonsense FilePicker 2.5.x's com.nononsenseapps.filepicker.AbstractFilePickerFragment
// (not served by Maven Central): lists the current folder in mAdapter (a ".." header row, then folders
// and files, folders first), opens folders on click, checks a file on click, and hands the checked file
// to the activity on OK. Row views come from onCreateViewHolder (plain rows here, a subclass may inflate its
// own); a row's text is android.R.id.text1 or its first plain TextView, its check box the first CheckBox.
package com.nononsenseapps.filepicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open folder in mCurrentPath and its entries in mFiles, which the adapter reads;
 * refresh replaces both and clears the check, while the header, folder and checkable row holders
 * drive navigation and checking through goToDir and mChecked. Only one entry can be checked at a
 * time, even with allowMultiple set, and a saved path is preferred over the start-path argument.
 */
public abstract class AbstractFilePickerFragment<T> extends Fragment {
    public static final String KEY_START_PATH = "KEY_START_PATH";
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_ALLOW_MULTIPLE = "KEY_ALLOW_MULTIPLE";
    public static final String KEY_ALLOW_DIR_CREATE = "KEY_ALLOW_DIR_CREATE";
    public static final int VIEWTYPE_HEADER = 0;
    public static final int VIEWTYPE_DIR = 1;
    public static final int VIEWTYPE_CHECKABLE = 2;

    /**
     * There is no callback for several files here, unlike the library's listener, which also
     * reports a list of picked files when multiple selection is on.
     */
    public interface OnFilePickedListener {
        void onFilePicked(Uri file);

        void onCancelled();
    }

    protected T mCurrentPath;
    protected FileItemAdapter<T> mAdapter;
    protected TextView mCurrentDirView;
    protected int mode;
    /**
     * Read from the arguments but nothing here acts on it, whereas the library lets several
     * entries be checked and returned together when it is set.
     */
    protected boolean allowMultiple;
    /**
     * Read from the arguments but nothing here acts on it, whereas the library offers a
     * create-folder action in its menu when it is set.
     */
    protected boolean allowCreateDir;
    final List<T> mFiles = new ArrayList<>();
    private T mChecked;
    private OnFilePickedListener mListener;

    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowDirCreate) {
        Bundle b = getArguments() == null ? new Bundle() : getArguments();
        b.putString(KEY_START_PATH, startPath);
        b.putInt(KEY_MODE, mode);
        b.putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple);
        b.putBoolean(KEY_ALLOW_DIR_CREATE, allowDirCreate);
        setArguments(b);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFilePickedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mode = args.getInt(KEY_MODE, AbstractFilePickerActivity.MODE_FILE);
        allowMultiple = args.getBoolean(KEY_ALLOW_MULTIPLE);
        allowCreateDir = args.getBoolean(KEY_ALLOW_DIR_CREATE);
        String path = savedInstanceState != null ? savedInstanceState.getString(KEY_START_PATH)
                : args.getString(KEY_START_PATH);
        mCurrentPath = path != null ? getPath(path) : getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh(mCurrentPath);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_START_PATH, getFullPath(mCurrentPath));
    }

    public void setupToolbar(Toolbar toolbar) {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    public void onClickCancel(View view) {
        mListener.onCancelled();
    }

    public void onClickOk(View view) {
        if (mChecked != null) {
            mListener.onFilePicked(toUri(mChecked));
        } else if (mode != AbstractFilePickerActivity.MODE_FILE) {
            mListener.onFilePicked(toUri(mCurrentPath));
        }
    }

    public void goToDir(T dir) {
        refresh(dir);
    }

    /**
     * Lists the folder at once on the calling thread, while the library loads the listing in the
     * background through a Loader.
     */
    protected void refresh(T dir) {
        mCurrentPath = dir;
        mChecked = null;
        mFiles.clear();
        mFiles.addAll(listFiles(dir));
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mCurrentDirView != null) {
            mCurrentDirView.setText(getFullPath(dir));
        }
    }

    public boolean isCheckable(T file) {
        if (mode == AbstractFilePickerActivity.MODE_FILE) {
            return !isDir(file);
        }
        return mode != AbstractFilePickerActivity.MODE_DIR || isDir(file);
    }

    public int getItemViewType(int position, T file) {
        return isCheckable(file) ? VIEWTYPE_CHECKABLE : VIEWTYPE_DIR;
    }

    // Plain rows built in code; subclasses inflate their own.
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        if (viewType == VIEWTYPE_CHECKABLE) {
            row.addView(new CheckBox(parent.getContext()));
        }
        row.addView(new TextView(parent.getContext()));
        if (viewType == VIEWTYPE_HEADER) {
            return new HeaderViewHolder(row);
        }
        return viewType == VIEWTYPE_CHECKABLE ? new CheckableViewHolder(row) : new DirViewHolder(row);
    }

    public void onBindHeaderViewHolder(HeaderViewHolder holder) {
        holder.text.setText("..");
    }

    public void onBindViewHolder(DirViewHolder holder, int position, T file) {
        holder.file = file;
        holder.text.setText(getName(file));
        CheckBox box = holder instanceof AbstractFilePickerFragment.CheckableViewHolder
                ? ((AbstractFilePickerFragment.CheckableViewHolder) holder).checkbox : null;
        if (box != null) {
            box.setVisibility(isCheckable(file) ? View.VISIBLE : View.GONE);
            box.setChecked(file.equals(mChecked));
        }
    }

    public abstract boolean isDir(T file);

    public abstract String getName(T file);

    public abstract T getParent(T file);

    public abstract T getPath(String path);

    public abstract String getFullPath(T file);

    public abstract T getRoot();

    public abstract Uri toUri(T file);

    // The folder's entries, folders first.
    protected abstract List<T> listFiles(T dir);

    private static <V extends View> V find(View v, Class<V> type, boolean plainText) {
        if (type.isInstance(v) && !(plainText && v instanceof CompoundButton)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), type, plainText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView findText(View v) {
        View t = v.findViewById(android.R.id.text1);
        return t instanceof TextView ? (TextView) t : find(v, TextView.class, true);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView text;

        public HeaderViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            text = findText(v);
        }

        @Override
        public void onClick(View v) {
            goToDir(getParent(mCurrentPath));
        }
    }

    public class DirViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public T file;
        public TextView text;

        public DirViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            text = findText(v);
        }

        @Override
        public void onClick(View v) {
            if (isDir(file)) {
                goToDir(file);
            }
        }
    }

    public class CheckableViewHolder extends DirViewHolder {
        public CheckBox checkbox;

        public CheckableViewHolder(View v) {
            super(v);
            checkbox = find(v, CheckBox.class, false);
            if (checkbox != null) {
                checkbox.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (isDir(file) && v != checkbox) {
                goToDir(file);
            } else {
                mChecked = file.equals(mChecked) ? null : file;
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
