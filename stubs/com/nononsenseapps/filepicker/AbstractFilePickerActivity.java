// Stand-in for NoNonsense FilePicker 2.5.x's com.nononsenseapps.filepicker.AbstractFilePickerActivity
// (not served by Maven Central): reads the picker extras, shows the fragment getFragment gives, and
// returns the picked file as the result's data Uri (RESULT_OK) or RESULT_CANCELED.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

public abstract class AbstractFilePickerActivity<T> extends AppCompatActivity
        implements AbstractFilePickerFragment.OnFilePickedListener {
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_ALLOW_MULTIPLE = Intent.EXTRA_ALLOW_MULTIPLE;
    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;
    private static final String TAG = "filepicker_fragment";
    private static final int CONTAINER_ID = 0x00f11e01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is built in code with a fixed id in this stub, where the library's
        // activity inflates its own layout resource.
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        Intent intent = getIntent();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = getFragment(intent.getStringExtra(EXTRA_START_PATH),
                    intent.getIntExtra(EXTRA_MODE, MODE_FILE),
                    intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false));
            getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment, TAG).commit();
        }
        setResult(RESULT_CANCELED);
    }

    protected abstract AbstractFilePickerFragment<T> getFragment(String startPath, int mode,
            boolean allowMultiple, boolean allowCreateDir);

    @Override
    public void onFilePicked(Uri file) {
        setResult(RESULT_OK, new Intent().setData(file));
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
