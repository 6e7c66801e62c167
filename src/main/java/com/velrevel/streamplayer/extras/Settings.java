package com.velrevel.streamplayer.extras;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrevel.streamplayer.MyApp;

/**
 * The app's settings, kept in the default SharedPreferences so the preference screens and this
 * class share their keys. The remote config (MyApp.fetchRemoteConfig) writes the keys below under
 * the names of its JSON fields; the player and downloader switches come from the preference XML.
 */
public class Settings {

    public static String adsKey = "ads";
    public static String prerollKey = "preroll";
    public static String ytdlEnabledKey = "ytdl_enabled";
    public static String ytdlHomeKey = "ytdl_home";
    public static String ytdlSearchEngineKey = "ytdl_search_engine";
    public static String ytdlSearchBingKey = "ytdl_search_bing";
    public static String ytdlSearchGoogleKey = "ytdl_search_google";
    public static String ytdlSearchSitesExcludeKey = "ytdl_search_sites_exclude";
    public static String ytdlHostKey = "ytdl_host";
    public static String ytdlPortKey = "ytdl_port";
    public static String ytdlTimeoutKey = "ytdl_timeout";
    public static String ytdlRefetchKey = "ytdl_refetch";
    public static String demoUrlKey = "demo_url";
    // Where the remote config and the radio directory are fetched from; the defaults are the remote
    // servers, a setting points them at a replacement on this machine.
    public static String remoteConfigHostKey = "remote_config_host";
    public static String directoryHostKey = "directory_host";

    private final SharedPreferences prefs;

    public Settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance());
    }

    public boolean getBooleanSetting(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBooleanSetting(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setStringSetting(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setIntSetting(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        setIntSetting(key, value);
    }

    public void put(String key, int value) {
        setIntSetting(key, value);
    }

    // Never null: callers dereference the strings
    private String getString(String key) {
        String value = prefs.getString(key, "");
        return value != null ? value : "";
    }

    public String getYtdlHost() {
        return getString(ytdlHostKey);
    }

    public String getRemoteConfigHost() {
        return prefs.getString(remoteConfigHostKey, "https://app.miniplayer.example");
    }

    public String getDirectoryHost() {
        return prefs.getString(directoryHostKey, "http://opml.radiotime.com");
    }

    public boolean isAdsEnabled() {
        return getBooleanSetting(adsKey);
    }

    public boolean isPrerollEnabled() {
        return getBooleanSetting(prerollKey);
    }

    public boolean showAdOnLoad() {
        return isPrerollEnabled();
    }

    public boolean isStreamQueryEnabled() {
        return getBooleanSetting(ytdlEnabledKey);
    }

    public String getMiniJs() {
        return getString("mini_js");
    }

    public String getHomeUrl() {
        return getString(ytdlHomeKey);
    }

    public String getSearchEngine() {
        return getString(ytdlSearchEngineKey);
    }

    public String getGoogleSearchUrl() {
        return getString(ytdlSearchGoogleKey);
    }

    public String getBingSearchUrl() {
        return getString(ytdlSearchBingKey);
    }

    public String getSearchSitesExclude() {
        return getString(ytdlSearchSitesExcludeKey);
    }

    public String getDemoUrl() {
        return getString(demoUrlKey);
    }

    // The "extended recorder" switch: recording and copies go through the MediaToolBox plugin
    public boolean isRecordingEnabled() {
        return getBooleanSetting("pref.downloader");
    }

    public boolean isExtendedDownload() {
        return isRecordingEnabled();
    }

    // Player preferences
    public boolean isSurfaceViewEnabled() {
        return prefs.getBoolean("pref.surface_view", true);
    }

    public boolean isTextureViewEnabled() {
        return getBooleanSetting("pref.texture_view");
    }

    // A ListPreference value: "0" lets each stream keep the player that worked for it
    public int getPlayerMode() {
        try {
            return Integer.parseInt(getString("pref.player_mode"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMediaCodecEnabled() {
        return getBooleanSetting("pref.media_codec");
    }

    public boolean isMediaCodecAutoRotate() {
        return getBooleanSetting("pref.media_codec_auto_rotate");
    }

    public boolean isOpenSlesEnabled() {
        return getBooleanSetting("pref.opensles");
    }
}
