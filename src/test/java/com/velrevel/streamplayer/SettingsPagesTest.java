/*
 * Opens Placeholder1Activity with what MODE_202 and a sub value, then inspects the fragment it
 * shows, found by tag. Preference pages are told apart by which of three keys each holds. The
 * recorder switch is clicked with and without packages registered through the package manager
 * shadow, and its effect is read from a new Settings and from the switch summary. The general page
 * is checked through the sticky event on a fresh EventBus, through Settings and through the latest
 * toast. Sub 3 must show the about fragment, with no settings fragment at all.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.webkit.WebView;

import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.fragments.AboutFragment;
import com.velrevel.streamplayer.fragments.DetailSettingFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 15: the settings rows open Placeholder1Activity with what=202 and sub 0/1/2 (a preference
 * page) or 3 (the about page), as NewMainActivity sends them; a change made on a page reaches
 * Settings and the rest of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshBus() throws Exception {
		Host.freshEventBus();
	}

	/**
	 * The activity is fully set up before returning, so its fragment can be looked up by tag right
	 * away.
	 */
	private Placeholder1Activity open(int sub) {
		Intent intent = new Intent(app, Placeholder1Activity.class).putExtra("what", ListItem.MODE_202).putExtra("sub", sub);
		return Robolectric.buildActivity(Placeholder1Activity.class, intent).setup().get();
	}

	private static DetailSettingFragment page(Placeholder1Activity activity) {
		return (DetailSettingFragment) activity.getSupportFragmentManager().findFragmentByTag("detail_setting_fragment");
	}

	/**
	 * Registers a minimal PackageInfo with a label, enough for the package manager to report the
	 * package as installed.
	 */
	private void installPackage(String name, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void eachSubOpensItsPageAndTheRecorderSwitchReachesSettings() {
		// sub 0 general, 1 player, 2 media (NewMainActivity maps rows 1 and 2 onto 2 and 1)
		String[] keys = {"pref.theme", "pref.downloader", "pref.surface_view"};
		// Each page must hold only its own key: sub 1, for example, finds pref.downloader but
		// neither pref.theme nor pref.surface_view.
		for (int sub = 0; sub < 3; sub++) {
			DetailSettingFragment page = page(open(sub));
			for (int k = 0; k < 3; k++) {
				assertEquals("sub " + sub + " key " + keys[k], k == sub, page.findPreference(keys[k]) != null);
			}
		}

		// With this package present the switch may turn on, and each click toggles both Settings
		// and the summary.
		installPackage("com.velrevel.mediatoolbox", "Media Toolbox");
		DetailSettingFragment player = page(open(1));
		SwitchPreferenceCompat recorder = (SwitchPreferenceCompat) player.findPreference("pref.downloader");
		recorder.performClick();
		assertTrue(new Settings().isRecordingEnabled());
		assertEquals(app.getString(R.string.pref_summary_downloader_external), recorder.getSummary());
		recorder.performClick();
		assertFalse(new Settings().isRecordingEnabled());
		assertEquals(app.getString(R.string.pref_summary_downloader_internal), recorder.getSummary());
	}

	@Test
	public void recorderSwitchNeedsThePlugin() {
		// Without the plugin but with a store, the switch goes back off and the store is offered
		installPackage("com.android.vending", "Google Play Store");
		Placeholder1Activity activity = open(1);
		SwitchPreferenceCompat recorder = (SwitchPreferenceCompat) page(activity).findPreference("pref.downloader");
		recorder.performClick();
		assertFalse(recorder.isChecked());
		assertFalse(new Settings().isRecordingEnabled());
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click start the activity before the intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.velrevel.mediatoolbox", store.getDataString());

		// A switch left on while the plugin is gone is turned off when the page opens
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.downloader", true).commit();
		recorder = (SwitchPreferenceCompat) page(open(1)).findPreference("pref.downloader");
		assertFalse(recorder.isChecked());
		assertFalse(new Settings().isRecordingEnabled());
	}

	@Test
	public void generalPageChangesReachTheApp() {
		Placeholder1Activity activity = open(0);
		DetailSettingFragment page = page(activity);

		// A tab title shows as its summary and asks the home screen to rebuild (sticky MODE_1)
		EventBus.getDefault().removeAllStickyEvents();
		EditTextPreference tabVideo = (EditTextPreference) page.findPreference("pref.tab_video");
		tabVideo.setText("Films");
		assertEquals("Films", tabVideo.getSummary());
		assertEquals(ListItem.MODE_1, EventBus.getDefault().getStickyEvent(ListItem.class).getType());

		// Seven taps on the version flip the debug log, seven more flip it back
		for (int i = 0; i < 7; i++) page.findPreference("settings_app_version").performClick();
		// After the seventh tap the flag is 1, and a toast reports it.
		assertEquals(1, new Settings().getInt("show_debug_log"));
		assertEquals("Debug Log 1", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 7; i++) page.findPreference("settings_app_version").performClick();
		assertEquals(0, new Settings().getInt("show_debug_log"));

	}

	@Test
	public void subThreeShowsTheAboutPage() {
		Placeholder1Activity activity = open(3);
		// No settings fragment exists, because sub 3 shows the about page in its place.
		assertNull(page(activity));
		Fragment about = activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
		assertNotNull(about);
		assertEquals(app.getString(R.string.sub_settings_about_title), activity.getSupportActionBar().getTitle());
		WebView web = about.getView().findViewById(R.id.webview);
		// The about page's web view loads the privacy policy page.
		assertEquals("http://app.example/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
	}
}
