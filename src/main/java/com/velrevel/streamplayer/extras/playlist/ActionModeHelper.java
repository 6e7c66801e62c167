/*
 * Supplies an ActionMode.Callback that inflates the long-click menu and turns each choice into
 * work on the selected item. A choice may notify an ImportListener, open FormActivity or
 * Placeholder1Activity, or post a ListItem event on the EventBus after a confirmation dialog. The
 * activity is held weakly and resolved into currentActivity when the mode is created, which must
 * happen before any click takes effect. Setters return the helper, so forActivity, setItemId,
 * setCallback and setNotifyCallback chain before getActionModeCallback is handed out. When the
 * mode ends, it posts an event, clears the item id, notifies the listener and calls release, so
 * each helper serves a single action mode.
 */
package com.velrevel.streamplayer.extras.playlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.activities.FormActivity;
import com.velrevel.streamplayer.activities.Placeholder1Activity;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

// Provides the action mode callback for long-click actions on list items
public class ActionModeHelper {

    /**
     * Receives onCount with the menu id for favourite and edit, and onStart after a cache clear
     * and whenever the mode ends.
     */
    private ImportListener callback;
    /**
     * Reset to null when the mode ends; while null, favourite notifies nobody, category and
     * playlist open nothing, and edit opens the form without an id extra.
     */
    private String itemId;
    private WeakReference<Activity> activityRef;
    /**
     * Strong reference taken from activityRef in onCreateActionMode and kept while the mode is
     * open; clicks do nothing while it is null.
     */
    private Activity currentActivity;
    /**
     * When false, edit opens FormActivity itself; when true and a callback is set, edit is
     * reported through onCount instead.
     */
    private boolean notifyCallback = false;

    public ActionModeHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public static ActionModeHelper forActivity(Activity activity){
        return new ActionModeHelper(activity);
    }

    public ActionModeHelper setCallback(ImportListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * After this, onCreateActionMode returns false and onActionItemClicked returns false without
     * acting, so a released helper cannot drive another mode.
     */
    public void release(){
        this.callback = null;
        if (this.activityRef != null) this.activityRef.clear();
        this.activityRef = null;
        this.currentActivity = null;
    }

    public ActionModeHelper setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean res = false;
            // Returning false here keeps the action mode from starting.
            if (activityRef == null) return res;
            currentActivity = activityRef.get();
            MenuInflater inflater = currentActivity.getMenuInflater();

            inflater.inflate(R.menu.long_click, menu);

            res = true;

            return res;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;

            if (currentActivity == null) return result;

            switch (item.getItemId()) {

                case R.id.action_fav:
                    // Favourite notifies the listener only when an item id has been set, but the
                    // mode.finish() call below runs either way.
                    if(itemId!=null) {
                        if (callback!=null) callback.onCount(R.id.action_fav);
                    }
                    mode.finish();
                    result = true;
                    break;

                case R.id.action_edit:
                    if (callback != null && notifyCallback){
                        callback.onCount(R.id.action_edit);
                    } else { //mode default klo lu ga nge-set notify callback jadi true
                        startFormActivity();
                    }
                    mode.finish();
                    result = true;
                    break;

                case R.id.action_category:
                    // Unlike favourite and edit, the category and playlist cases do not call
                    // mode.finish(), so the mode stays open while the picker is shown.
                    if(itemId!=null) { startCategoryPicker(); }
                    result = true;
                    break;

                case R.id.action_playlist:
                    if(itemId!=null) { startPlaylistPicker(); }

                    result = true;
                    break;

                // Nothing is deleted until Yes is pressed; the dialog cannot be cancelled, and No
                // leaves the mode open.
                case R.id.action_delete:
                    new AlertDialog.Builder(currentActivity, ThemeUtils.getThemeStyle(2)).setMessage(currentActivity.getString(R.string.delete_alert_text))
                            .setCancelable(false)
                            .setPositiveButton(currentActivity.getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().post(new ListItem(ListItem.MODE_9));
                                    // The snackbar is shown before mode.finish because finishing
                                    // runs onDestroyActionMode, which calls release and clears the
                                    // activityRef the snackbar needs.
                                    showDeletedSnackbar();
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(currentActivity.getString(R.string.no_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    result = true;
                    break;

                case R.id.action_cache_clear:
                    new AlertDialog.Builder(currentActivity, ThemeUtils
                            .getThemeStyle(2))
                            .setMessage(currentActivity.getString(R.string.delete_cache_alert_text))
                            .setCancelable(false)
                            .setPositiveButton(currentActivity.getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().post(new ListItem(ListItem.MODE_12));
                                    // onStart is called here and again by onDestroyActionMode once
                                    // mode.finish runs.
                                    if (callback!=null) callback.onStart();
                                    showCacheClearedSnackbar();
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(currentActivity.getString(R.string.no_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    result = true;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Posted every time the mode ends, including after delete or cache clear have posted
            // their own events.
            EventBus.getDefault().post(new ListItem(ListItem.MODE_8));
            itemId=null;
            if(callback!=null) callback.onStart();
            // Release comes last because the onStart call above still needs callback.
            release();
        }
    };

    public ActionMode.Callback getActionModeCallback(){return actionModeCallback;}

    private void startFormActivity() {
        // Reached only from clicks, which need currentActivity set, so activityRef has not been
        // released yet; if the activity was collected, this returns without starting anything.
        Activity activity = activityRef.get();
        if (activity == null) return;

        Intent intent = new Intent(activity, FormActivity.class);
        if (itemId!=null) intent.putExtra("id", itemId);

        activity.startActivity(intent);
        // Passing 0 for both animations turns off the transition.
        activity.overridePendingTransition(0,0);
    }

    private void startPlaylistPicker() {
        Activity activity = activityRef.get();
        if (activity == null) return;

        Intent intent = new Intent(activity, Placeholder1Activity.class);
        // Both pickers open Placeholder1Activity; only the boolean extra and the title tell
        // playlist from category.
        intent.putExtra("activity_title", "Add to Playlist");
        intent.putExtra("placeholder_playlist", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);
    }

    private void startCategoryPicker() {
        Activity activity = activityRef.get();
        if (activity == null) return;

        Intent intent = new Intent(activity, Placeholder1Activity.class);
        intent.putExtra("activity_title", "Add to Category");
        intent.putExtra("placeholder_category", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);
    }

    private void showCacheClearedSnackbar(){
        // Checks for both a released helper and a collected activity, since this runs from a
        // dialog button.
        Activity activity = (activityRef == null) ? null : activityRef.get();
        if (activity==null) return;
        View view = activity.findViewById(android.R.id.content);
        // The activity's content view anchors the snackbar; nothing shows if it is missing.
        if (view!=null) Snackbar.make(view, R.string.delete_cache_success, Snackbar.LENGTH_LONG).show();
    }

    private void showDeletedSnackbar(){
        Activity activity = (activityRef == null) ? null : activityRef.get();
        if (activity==null) return;
        View view = activity.findViewById(android.R.id.content);
        if (view!=null) Snackbar.make(view, R.string.delete_success, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Call before the mode starts; the value is read when edit is clicked and is not reset by
     * release.
     */
    public ActionModeHelper setNotifyCallback(boolean notifyCallback) {
        this.notifyCallback =notifyCallback;
        return this;
    }
}
