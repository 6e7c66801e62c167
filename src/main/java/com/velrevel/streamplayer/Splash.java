/*
 * Launch screen that first clears the selected flag on stored MediaStream records in a background
 * Realm transaction, and only after that transaction succeeds decides where to go. On first launch
 * it records that the intro was shown and opens Intro above the main activity. On every later
 * launch it goes straight to NewMainActivity. In both paths the splash finishes itself.
 */
package com.velrevel.streamplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.widget.Toolbar;

import com.velrevel.streamplayer.activities.BaseActivity;
import com.velrevel.streamplayer.activities.NewMainActivity;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.util.Iterator;

public class Splash extends BaseActivity {
	private Settings prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Asynchronous transaction that clears the selected flag on every stored MediaStream, so
		// each launch starts with nothing selected. The instance is closed once it succeeds.
		final Realm splashRealm = Realm.getDefaultInstance();
		splashRealm.executeTransactionAsync(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					for(Iterator iterator = realm.where(MediaStream.class)
						.equalTo("selected", true)
						.findAll().iterator(); iterator.hasNext();){
						MediaStream item = (MediaStream) iterator.next();
						item.setSelected(false);
					}
				}
			}, new Realm.Transaction.OnSuccess() {
				@Override
				public void onSuccess() {
					splashRealm.close();
					prefs = new Settings();
					// The flag is set before the intro is launched, so the intro appears only on
					// the first run, and every later run takes the launchMain branch.
					if(prefs.getBooleanSetting("intro_slide")){
						launchMain();
					}else{
						prefs.setBooleanSetting("intro_slide",true);
						launchIntro();
					}
				}
			});
	}
	private void launchMain() {
		Intent intent = new Intent(Splash.this, NewMainActivity.class);
        startActivity(intent);
        finish();
        // Called right after finish so the switch to the main screen plays no transition
        // animation.
        overridePendingTransition(0, 0);
	}
	private void launchIntro() {
		// Puts NewMainActivity, with its declared parents, beneath Intro on the back stack, so
		// leaving the intro lands on the main screen instead of closing the app.
		TaskStackBuilder.create(Splash.this)
        .addNextIntentWithParentStack(new Intent(this, NewMainActivity.class))
        .addNextIntent(new Intent(this, Intro.class))
        .startActivities();
		finish();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
