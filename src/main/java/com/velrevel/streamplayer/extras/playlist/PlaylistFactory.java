/*
 * Static access points to the shared PlaylistLoader, an ActionModeHelper for an activity, a new
 * DialogBuilder on each call and a new Settings on each call.
 */
package com.velrevel.streamplayer.extras.playlist;

import android.app.Activity;
import android.content.Context;

import com.velrevel.streamplayer.extras.Settings;

public class PlaylistFactory {

    /**
     * Returns the singleton, so the context matters only when it is first created.
     */
    public static PlaylistLoader getPlaylistLoader(Context context) {
        return PlaylistLoader.getInstance(context);
    }

    public static ActionModeHelper getPlayerHelper(Activity activity) {
        return ActionModeHelper.forActivity(activity);
    }

    public static DialogBuilder getDialogBuilder(Context context){
        return DialogBuilder.create(context);
    }

    public static Settings getAppConfig(){
        return new Settings();
    }

}
