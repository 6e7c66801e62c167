/*
 * Shows the settings screen: a main settings fragment fills the container, and a detail-settings
 * fragment or an about fragment is stacked on top of it with back-stack entries. Which fragment
 * opens comes from intent extras at creation or from ListItem events received over EventBus while
 * the activity is resumed. One Realm instance is opened in onCreate, closed in onDestroy, and used
 * to list categories for the category dialog. Up navigation pops stacked fragments first and
 * finishes the activity only when the back stack is empty.
 */
package com.velrevel.streamplayer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.ManageCategoryAdapter;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.fragments.AboutFragment;
import com.velrevel.streamplayer.fragments.CategoryFragment;
import com.velrevel.streamplayer.fragments.DetailSettingFragment;
import com.velrevel.streamplayer.fragments.MainSettingFragment;
import com.velrevel.streamplayer.model.Category;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    /**
     * Opened in onCreate and closed in onDestroy; showCategoryDialog queries it, so it must stay
     * open while the dialog's adapter is in use.
     */
    private Realm realm;
    private Tracker tracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.toolbar_title_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        realm = Realm.getDefaultInstance();

        tracker = MyApp.getInstance().getTracker();
        tracker.setScreenName("Settings Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // On recreation the fragment manager restores the existing fragments itself, so the main
        // fragment is installed only on a fresh start.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("main_setting_fragment");

            if (fragment == null) {
                fragment = new MainSettingFragment();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, "main_setting_fragment");
            ft.commitAllowingStateLoss();
            // The category dialog is opened from the intent only on a fresh start, so a rotation
            // does not open a second one.
            if (getIntent().getIntExtra("what", -1) == ListItem.MODE_200) showCategoryDialog();
        }


        // Read on every create, including recreation; this is safe because showDetailSetting adds
        // nothing when a fragment with its tag is already present.
        int detailFragment = getIntent().getIntExtra("SETTING_SELECTED_CHILD", -1);
        if (detailFragment > -1) {
            showDetailSetting(detailFragment);
        }
    }


    /**
     * Delivered only between onResume and onPause. MODE_202 values map out of order: "0" opens tab
     * 0, "1" opens tab 2, "2" opens tab 1, and "3" opens the about page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMiniEvent(ListItem event) {

        if (event.getCode() == ListItem.MODE_200) {
            showCategoryDialog();
        }
        if (event.getCode() == ListItem.MODE_202) {

            if (event.getValue().equals("0")) {
                showDetailSetting(0);
            }

            if (event.getValue().equals("1")) {
                showDetailSetting(2);
            }

            if (event.getValue().equals("2")) {
                showDetailSetting(1);
            }

            if (event.getValue().equals("3")) {
                showAboutFragment();
            }
        }

    }

    /**
     * Added over the main fragment rather than replacing it, so back returns to the main list;
     * nothing happens if an about fragment is already attached.
     */
    private void showAboutFragment() {
        String fragment_tag = AboutFragment.TAG;
        Fragment detail_fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);

        if (detail_fragment == null) {
            detail_fragment = new AboutFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, detail_fragment, fragment_tag);
            ft.addToBackStack("detail_setting_fragment");
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * The tab goes in the "setting" argument and into the back-stack name, e.g. tab 2 gives
     * "detail_setting_fragment2". While a detail fragment is attached, any further request is
     * ignored, even one for a different tab.
     */
    private void showDetailSetting(int selectedTab) {

        String fragment_tag = "detail_setting_fragment";
        Fragment detail_fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);

        if (detail_fragment == null) {
            detail_fragment = new DetailSettingFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("setting", selectedTab);
            detail_fragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, detail_fragment, fragment_tag);
            ft.addToBackStack(fragment_tag + selectedTab);
            ft.commitAllowingStateLoss();

        }
    }


    /**
     * With an empty back stack, Up finishes with no transition animation; otherwise it pops the
     * top fragment as a back press would. Either way the item is then passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
                overridePendingTransition(0, 0);
            } else {
                super.onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a new adapter over every Category row from the activity's Realm and shows a
     * fresh dialog tagged "fragment_category".
     */
    public void showCategoryDialog() {

        ManageCategoryAdapter mAdapter = new ManageCategoryAdapter(this, realm.where(Category.class).findAll());
        FragmentManager fm = getSupportFragmentManager();
        CategoryFragment category_dialog = new CategoryFragment(mAdapter, true);
        category_dialog.show(fm, "fragment_category");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events arrive only while the screen is in the
        // foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances Realm.getDefaultInstance in onCreate.
        realm.close();
    }

}
