/*
 * Application class that sets up process-wide services when the app starts: crash reporting and
 * analytics, two Volley request queues, the default Realm configuration, a debug-log flag read
 * from the app config, and the ad-block host list. The static instance and queue let other code
 * reach these without a Context. fetchMiniJs and fetchRemoteConfig download from the host given by
 * Settings and copy the results into Settings through Volley callbacks. logDebug reads the flag
 * through the static instance, so it depends on onCreate having run first.
 */
package com.velrevel.streamplayer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.playback.AdBlocker;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.model.MediaStreamMigration;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
	public static String logTag = "MINI_PLAYER";
	private Tracker tracker;
	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static MyApp instance;
	private static RequestQueue globalRequestQueue;
	RequestQueue requestQueue;
	private int debugLogFlag;

	public static MyApp getInstance() {
		return instance;
	}
	
	public static RequestQueue getRequestQueue() {

        // Returns null if called before onCreate has built the queue.
        return globalRequestQueue;

    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build(), new com.crashlytics.android.answers.Answers());
		com.google.android.gms.analytics.GoogleAnalytics.getInstance((Context) this).setDryRun(false);
		// Assigned before the Realm setup, the config read and the host list load, so any logDebug
		// call made during those steps finds the instance.
		instance = this;
		
		globalRequestQueue = Volley.newRequestQueue(getApplicationContext());
		// Realm.init has to come before setupRealm, because setting a default configuration needs
		// the library initialised.
		Realm.init(this);
		setupRealm();
		requestQueue = Volley.newRequestQueue(this);
		
		// logDebug writes to Logcat only when this value equals 1, and any other value leaves
		// debug output off.
		debugLogFlag = PlaylistFactory.getAppConfig().getInt("show_debug_log");
        
		AdBlocker.loadHostList(this);
	}

	public RealmConfiguration getRealmConfiguration() {
		// Opening a file named stream.realm with a schema version below 12 runs
		// MediaStreamMigration. Changing the model classes therefore means raising this number and
		// extending the migration.
		return new RealmConfiguration.Builder()
		.name("stream.realm")
		.schemaVersion(12L)
		.migration(new MediaStreamMigration())
		.build();
	}

	public void setupRealm(){
		Realm.setDefaultConfiguration(getRealmConfiguration());
	}
	
	public void fetchMiniJs(){
		// Adding the current time in milliseconds as the v parameter gives every call a distinct
		// URL, so a cached copy of mini.js is not reused.
		String url = new Settings().getRemoteConfigHost()+"/mini.js?v="+new Date().getTime();
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {

				public void onResponse(Object response) {
					// The listener is raw, so the response arrives as Object and is cast to the
					// String that StringRequest delivers.
					saveMiniJs((String)response);
				}
				public void saveMiniJs(String response){
					Settings stream_prefs = new Settings();
					stream_prefs.setStringSetting("mini_js",response);
				}
			}, new Response.ErrorListener() {

				// Errors are ignored, so a failed download leaves the previously stored mini_js
				// value in place.
				public void onErrorResponse(VolleyError error) {
					
				}
			});// Add the request to the RequestQueue.
		
		requestQueue.add(stringRequest);
	}
	
	public void fetchRemoteConfig(){
		// The r parameter carries the current time, as in fetchMiniJs, and ver=33 is sent
		// unchanged on every request.
		String url = new Settings().getRemoteConfigHost()+"/mini.php?r="+new Date().getTime()+"&ver=33";
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener() {

				public void onResponse(Object response) {
					saveRemoteConfig((JSONObject)response);
				}
				public void saveRemoteConfig(JSONObject response){
				
					Settings stream_prefs = new Settings();
	
					// Each key is copied only if the response contains it, so settings missing
					// from the response keep their stored values. Because one try covers all the
					// keys, a value of the wrong type stops the copying at that key. For example,
					// a non-numeric ytdlPortKey throws JSONException, which leaves the port,
					// timeout, refetch and demo URL settings unsaved while the earlier keys stay
					// written.
					try{
						if(response.has(Settings.adsKey)) stream_prefs.setBooleanSetting(Settings.adsKey,response.getBoolean(Settings.adsKey));
						if(response.has(Settings.prerollKey)) stream_prefs.setBooleanSetting(Settings.prerollKey,response.getBoolean(Settings.prerollKey));
						if(response.has(Settings.ytdlEnabledKey)) stream_prefs.setBooleanSetting(Settings.ytdlEnabledKey,response.getBoolean(Settings.ytdlEnabledKey));
						if(response.has(Settings.ytdlHomeKey)) stream_prefs.setStringSetting(Settings.ytdlHomeKey,response.getString(Settings.ytdlHomeKey));
						if(response.has(Settings.ytdlSearchEngineKey)) stream_prefs.setStringSetting(Settings.ytdlSearchEngineKey,response.getString(Settings.ytdlSearchEngineKey));
						if(response.has(Settings.ytdlSearchBingKey)) stream_prefs.setStringSetting(Settings.ytdlSearchBingKey,response.getString(Settings.ytdlSearchBingKey));
						if(response.has(Settings.ytdlSearchGoogleKey)) stream_prefs.setStringSetting(Settings.ytdlSearchGoogleKey,response.getString(Settings.ytdlSearchGoogleKey));
						if(response.has(Settings.ytdlSearchSitesExcludeKey)) stream_prefs.setStringSetting(Settings.ytdlSearchSitesExcludeKey,response.getString(Settings.ytdlSearchSitesExcludeKey));
						if(response.has(Settings.ytdlHostKey)) stream_prefs.setStringSetting(Settings.ytdlHostKey,response.getString(Settings.ytdlHostKey));
						if(response.has(Settings.ytdlPortKey)) stream_prefs.setIntSetting(Settings.ytdlPortKey,response.getInt(Settings.ytdlPortKey));
						if(response.has(Settings.ytdlTimeoutKey)) stream_prefs.setIntSetting(Settings.ytdlTimeoutKey,response.getInt(Settings.ytdlTimeoutKey));
						if(response.has(Settings.ytdlRefetchKey)) stream_prefs.setIntSetting(Settings.ytdlRefetchKey,response.getInt(Settings.ytdlRefetchKey));
						if(response.has(Settings.demoUrlKey)) stream_prefs.setStringSetting(Settings.demoUrlKey,response.getString(Settings.demoUrlKey));
					}catch(JSONException e){
						logDebug(e.getMessage());
					}
				}
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {
					
				}
			});// Add the request to the RequestQueue.
		
		requestQueue.add(jsonRequest);
	}
	
	public static void logDebug(String message){
		// Logs only when onCreate has stored a flag of 1.
		if( MyApp.getInstance().debugLogFlag == 1 ) Log.d(MyApp.logTag, message);
	}
	
	public static void logWithSource(Object source,String message){
		// Strips the package prefix from the caller's class name, so "class
		// com.velrevel.streamplayer.Splash" becomes "Splash". It then produces "Splash <ANSI
		// colour code> > message <ANSI reset code>" and passes that string through the same flag
		// check in logDebug.
		logDebug(String.format("%s %s > %s %s",source.getClass().toString().replace("class com.velrevel.streamplayer.", ""),'\033'+"[33m", message,'\033'+"[0m"));
	}
	
	/**
	 * The tracker is created lazily on the first call and reused after that, and synchronized
	 * keeps concurrent first calls from building two trackers.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance((Context) this);
			tracker = analytics.newTracker(R.xml.global_tracker);
			tracker.enableExceptionReporting(true);
			tracker.enableAutoActivityTracking(true);
		}
		return tracker;
	}
	
}
