package com.velrevel.streamplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.velrevel.streamplayer.player.services.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the test: a bindService to the app's
 * own PlaybackService reaches a created service and its binder.
 */
public final class Host {

	private Host() {
	}

	public static PlaybackService bindOwnServices() {
		Application app = RuntimeEnvironment.getApplication();
		PlaybackService service = Robolectric.setupService(PlaybackService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
				service.onBind(new Intent(app, PlaybackService.class)));
		return service;
	}
}
