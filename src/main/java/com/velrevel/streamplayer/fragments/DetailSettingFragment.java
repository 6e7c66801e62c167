/*
 * Shows one of several preference screens, picked by the "setting" argument, and keeps preference
 * summaries in step with stored values. It does this through a SharedPreferences listener that is
 * registered in onResume and removed in onPause, so only changes made while the screen is in the
 * foreground are seen. Theme and tab changes are announced as ListItem events on the default
 * EventBus. A theme change also restarts the activity. The downloader switch is only allowed to
 * stay on when the external plugin is installed. Tapping the version entry repeatedly flips a
 * debug-log flag in the app config.
 */
package com.velrevel.streamplayer.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playlist.DialogBuilder;
import com.velrevel.streamplayer.extras.playlist.InputDialogListener;
import com.velrevel.streamplayer.extras.playlist.PlayStoreUtils;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;

import org.greenrobot.eventbus.EventBus;

public class DetailSettingFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the "setting" argument: 0 loads general, 1 player, 2 media. It is written into the
     * relaunch intent on a theme change so the same screen comes back.
     */
    private int settingType;
    /**
     * Is set to zero each time the preferences are built and again after every seventh tap.
     */
    private int versionTapCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // With no arguments the full settings resource is loaded. A "setting" value other than 0,
        // 1 or 2 loads no resource at all, and the lookups below then find nothing.
        Bundle bundle = getArguments();
        if (bundle != null){
            settingType = bundle.getInt("setting");
            if (settingType == 0)
                addPreferencesFromResource(R.xml.general);
            if (settingType == 2)
                addPreferencesFromResource(R.xml.media);
            if (settingType == 1)
                addPreferencesFromResource(R.xml.player);
        }else {
            addPreferencesFromResource(R.xml.settings);
        }

        versionTapCount = 0;
        Preference version = findPreference("settings_app_version");
        if (version != null){
            version.setSummary("1.1.0");
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    versionTapCount++;
                    // For example, taps one to six only count up. The seventh tap toggles the flag
                    // and resets the count, so the fourteenth tap toggles it back.
                    if (versionTapCount >= 7) {
                        toggleDebugLog();
                        versionTapCount = 0;
                    }
                    // Returning false leaves the click to the preference's default handling.
                    return false;
                }

            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundColor(getResources().getColor(android.R.color.white));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with the unregister call in onPause, so the listener is only active
        // between resume and pause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The tab summaries are filled in here because onSharedPreferenceChanged only reports
        // later edits, not the stored starting values.
        EditTextPreference tab_video = (EditTextPreference)findPreference("pref.tab_video");
        if (tab_video != null)
            tab_video.setSummary(tab_video.getText());

        EditTextPreference tab_audio = (EditTextPreference)findPreference("pref.tab_audio");
        if (tab_audio != null)
            tab_audio.setSummary(tab_audio.getText());

        Preference tab_category = findPreference("pref.tab_category");
        if (tab_category != null) {
            tab_category.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only posts a MODE_200 item on the default bus; whatever subscribes to it
                    // does the work.
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_200));
                    return false;
                }
            });
        }

        final SwitchPreferenceCompat downloader = (SwitchPreferenceCompat)findPreference("pref.downloader");
        // This only runs while the switch is on. If the plugin is missing, the switch is turned
        // off. The listener is already registered by this point, so that change is also reported
        // to onSharedPreferenceChanged.
        if (downloader != null && downloader.isChecked()) {
            boolean isInstalled = PlayStoreUtils.isMediaToolboxInstalled(getActivity().getPackageManager());
            if (isInstalled){
                downloader.setSummary(getResources().getString(R.string.pref_summary_downloader_external));
            }else{
                downloader.setChecked(false);
                downloader.setSummary(getResources().getString(R.string.pref_summary_downloader_internal));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // This is null for keys that are not on the loaded screen. The instanceof checks then
        // fail, and only the key comparisons below can act.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // findIndexOfValue gives -1 when the stored value matches no entry value, and the
            // summary is then left as it was.
            int prefIndex = listPref.findIndexOfValue(preferences.getString(key, ""));
            if (prefIndex >= 0) {
                pref.setSummary(listPref.getEntries()[prefIndex]);
            }
        }

        if (pref instanceof EditTextPreference) {
            EditTextPreference textPref = (EditTextPreference) pref;
            pref.setSummary(textPref.getText());
        }

        // The event is posted as sticky so a subscriber that registers later still receives it.
        // The activity is finished and restarted with its own intent plus the current settingType,
        // so the user returns to the same screen. The zero transitions turn off the switch
        // animation.
        if (TextUtils.equals(key, "pref.theme")) {
            EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
            getActivity().finish();
            Intent relaunchIntent = getActivity().getIntent();
            relaunchIntent.putExtra("SETTING_SELECTED_CHILD", settingType);
            getActivity().startActivity(relaunchIntent);
            getActivity().overridePendingTransition(0, 0);
        }

        // Changes to the tab mode or tab titles post the same sticky MODE_1 event, but without a
        // restart.
        if (TextUtils.equals(key,"pref.tab_mode") || TextUtils.equals(key,"pref.tab_video")|| TextUtils.equals(key,"pref.tab_audio")) {
            EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
        }

        // When the switch is turned on and the plugin is missing, it is always switched back off.
        // With the Play Store present, a confirm dialog is also shown and its positive button
        // opens the plugin's store page. Switching off fires this listener again in the unchecked
        // state, which sets the internal summary.
        if (pref instanceof SwitchPreferenceCompat && TextUtils.equals(key,"pref.downloader")) {
            final SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) pref;
            if (switchPref.isChecked()) {
                boolean isInstalled = PlayStoreUtils.isMediaToolboxInstalled(getActivity().getPackageManager());
                if (!isInstalled) {
                    boolean hasPlayStore = PlayStoreUtils.isPlayStoreInstalled(getActivity().getPackageManager());
                    if (hasPlayStore) {
                        switchPref.setChecked(false);
                        DialogBuilder.create(getActivity())
                                .setTitle("Missing plugin")
                                .setMessage("You need to add external plugin")
                                .setListener(new InputDialogListener() {
                                    @Override
                                    public void onPositive() {
                                        PlayStoreUtils.openMediaToolboxStore(getActivity());
                                    }

                                    @Override
                                    public void onSubmit(String input) {

                                    }

                                    @Override
                                    public void onNegative() {
                                        switchPref.setChecked(false);
                                    }

                                })
                                .showConfirm();
                    } else {
                        switchPref.setChecked(false);
                    }
                }else{
                    switchPref.setSummary(getResources().getString(R.string.pref_summary_downloader_external));

                }
            }else{
                switchPref.setSummary(getResources().getString(R.string.pref_summary_downloader_internal));
            }
        }

    }

    /**
     * Maps a stored 0 to 1 and any other value to 0, then shows the new value in a toast.
     */
    private void toggleDebugLog() {
        int state = PlaylistFactory.getAppConfig().getInt("show_debug_log") == 0 ? 1 : 0;
        PlaylistFactory.getAppConfig().putInt("show_debug_log", state);
        Toast.makeText(getActivity(), "Debug Log " + state, Toast.LENGTH_LONG).show();
    }
}
