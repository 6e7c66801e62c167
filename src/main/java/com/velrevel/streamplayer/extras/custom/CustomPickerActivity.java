/*
 * Makes the picker activity show CustomFilePickerFragment instead of the library's default
 * fragment, starting at the external storage root when no start path is given.
 */
package com.velrevel.streamplayer.extras.custom;

import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class CustomPickerActivity extends AbstractFilePickerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple, boolean allowDirCreate) {
        CustomFilePickerFragment fragment = new CustomFilePickerFragment();
        // A null startPath falls back to Environment.getExternalStorageDirectory(); mode and both
        // flags pass through unchanged.
        fragment.setArgs(startPath == null ? Environment.getExternalStorageDirectory().getPath() : startPath,
                mode, allowMultiple, allowDirCreate);

        return fragment;
    }
}
