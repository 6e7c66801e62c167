/*
 * Extends the platform MediaController so that a support ActionBar appears and disappears along
 * with the playback controls. Showing or hiding the controller does the same to the bar once one
 * is set, and hiding also collapses any views held in pendingViews.
 */
package com.velrevel.streamplayer.player.media;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;

/**
 * MediaController that also shows and hides a support action bar together with its controls.
 */
public class AndroidMediaController extends MediaController implements com.velrevel.streamplayer.player.media.MediaController  {


    /**
     * Views to collapse on the next hide; the list is emptied afterwards, so each added view is
     * hidden once.
     */
    private ArrayList<View> pendingViews = new ArrayList<View>();

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AndroidMediaController(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    private ActionBar actionBar;

    @Override
    public void setSupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        if (isShowing()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public void show() {
        super.show();

        // The bar is optional; before setSupportActionBar runs only the controls themselves
        // change.
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void hide() {
        super.hide();

        if (actionBar != null) {
            actionBar.hide();
        }

        for (View v: pendingViews) {
            v.setVisibility(View.GONE);
        }
        pendingViews.clear();
    }

}
