/*
 * Lists the media streams of one source stream from Realm and lets the user open, select, retype,
 * edit or delete them. onCreate reads the source id from the launching intent, looks up the source
 * for the toolbar title and binds a live query result to MediaAdapter. Selection changes arrive as
 * ListItem events on the EventBus while the activity is resumed, and updateActionMode starts,
 * retitles or finishes the contextual action mode to match. The mode's actions write through Realm
 * transactions on the activity's own Realm instance, which stays open until onDestroy.
 */
package com.velrevel.streamplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.MediaAdapter;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.ThemeUtils;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen listing the media streams of one source stream that are not marked deleted, with a contextual action
 * mode for bulk edit, type change and delete of selected items.
 */
public class ImportActivity extends CompactBaseActivity {
    private Tracker tracker;
    /**
     * Null whenever no contextual mode is showing; the event handler and updateActionMode test it
     * before touching the mode.
     */
    private ActionMode actionMode = null;
    private Realm realm;
    private String streamId;
    private MediaAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Integer selectionCount = 0;
    /**
     * Live query result handed to the adapter; as a RealmResults it updates in place when the
     * transactions below commit, so no re-query is needed.
     */
    RealmResults<MediaStream> streams;

    /**
     * Callback for the mode started in updateActionMode: it inflates the bulk-action menu and
     * sends each menu item to a helper below.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.import_stream_long_click, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Stays false for any item not listed, so the mode leaves that click unhandled.
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.action_edit:
                    openEditForm(adapter.getSelectedItem());
                    result = true;
                    break;
                // The two type items write different MediaStream state constants to every selected
                // stream through setSelectedType.
                case R.id.action_import_set_video:
                    setSelectedType(MediaStream.STATE_QUEUED);
                    result = true;
                    break;
                case R.id.action_import_set_audio:
                    setSelectedType(MediaStream.STATE_ACTIVE);
                    result = true;
                    break;
                case R.id.action_import_delete:
                    confirmDelete();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        // Sets the state on the items getSelectedStreams returns, which are the selected ones.
        private void setSelectedType(final int state) {
            final RealmResults<MediaStream> items = adapter.getSelectedStreams();
            // executeTransaction commits the whole loop as one write, or cancels it if a setter
            // throws.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (MediaStream item : items) {
                        item.setState(state);
                    }
                }
            });
        }

        private void confirmDelete() {
            // With nothing selected no dialog appears and the click still counts as handled.
            if (adapter.getSelectedCount() > 0) {
                // setCancelable(false) means the dialog closes only through its yes or no button.
                new AlertDialog.Builder(ImportActivity.this, ThemeUtils.getThemeStyle(2)).setMessage(getString(R.string.delete_alert_text)).setCancelable(false).setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The selection is read again when yes is pressed, not when the dialog
                        // opened.
                        final RealmResults<MediaStream> items = adapter.getSelectedStreams();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                String name = "";
                                Integer itemCount = 0;
                                // Only streams whose isMarkedForDelete() is true are marked
                                // deleted and counted; name keeps the external id of the last one
                                // counted.
                                for (MediaStream item : items) {
                                    if (item.isMarkedForDelete()) {
                                        name = item.getExternalId();
                                        item.markDeleted();
                                        itemCount++;
                                    }
                                }
                                // Example: one counted stream gives its external id plus the
                                // deleted text; three give "3" plus the item-deleted text; zero
                                // also takes the plural branch and shows "0".
                                if (itemCount == 1) {
                                    showSnackbar(name + getString(R.string.snack_deleted));
                                } else {
                                    showSnackbar(itemCount + getString(R.string.snack_item_deleted));
                                }
                            }
                        });
                        // MODE_52 finishes the mode, and onDestroyActionMode then clears the
                        // adapter selection.
                        updateActionMode(ListItem.MODE_52);
                    }
                }).setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode.finish();
            // Nulling the field lets the next MODE_51 event start a new mode; clearing the
            // selection makes the list end together with the mode.
            actionMode = null;
            adapter.clearSelection(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        MyApp application = MyApp.getInstance();
        tracker = application.getTracker();
        tracker.setScreenName("Import Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Intent intent = getIntent();
        // streamId scopes both the source lookup and the list query; a source with this id must
        // exist, since its name is read directly for the title.
        streamId = intent.getStringExtra(IntentKeys.playlistIdKey);
        realm = Realm.getDefaultInstance();
        SourceStream sourceStream = realm.where(SourceStream.class).equalTo("id", streamId).findFirst();
        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(sourceStream.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only streams of this source not marked deleted ("external" column) are listed.
        streams = realm.where(MediaStream.class).equalTo("source_stream.id", streamId).equalTo("external", false).findAll();
        adapter = new MediaAdapter(this, streams, streamId);
        recyclerView.setAdapter(adapter);
        // Fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Sticky subscription: the latest ListItem posted as sticky is delivered as soon as register
     * runs in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMediaImportEvent(ListItem event) {
        if (event.getType() == ListItem.ACTION_OPEN) {
            MediaStream stream = event.getStream();
            // Streams whose isQueuedOrCaching() is true open in VideoActivity and all others in
            // AudioActivity; both receive the stream's URL as the stream id extra.
            if (stream.isQueuedOrCaching()) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                Intent intent = new Intent(this, AudioActivity.class);
                intent.putExtra(IntentKeys.streamIdKey, stream.getUrl());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }

        // For MODE_50 the edit action is visible only when the event name is exactly "1".
        if (event.getType() == ListItem.MODE_50 && actionMode != null) {
            if (event.getName().equals("1")) {
                actionMode.getMenu().findItem(R.id.action_edit).setVisible(true);
            } else {
                actionMode.getMenu().findItem(R.id.action_edit).setVisible(false);
            }
        }
        // Every event type, ACTION_OPEN included, also goes to updateActionMode, which ignores
        // types it does not handle.
        updateActionMode(event.getType());
    }

    /**
     * Only MODE_51 creates the mode; MODE_50 retitles it only if it already exists; MODE_52
     * finishes it. The title is the selected count as text, so three selected items give "3".
     */
    public void updateActionMode(int type) {
        if (type == ListItem.MODE_51) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            String title = "" + adapter.getSelectedCount();
            actionMode.setTitle(title);
        }
        if (type == ListItem.MODE_50 && actionMode != null) {
            String title = "" + adapter.getSelectedCount();
            actionMode.setTitle(title);
        }
        if (type == ListItem.MODE_52 && actionMode != null) {
            actionMode.finish();
        }
    }

    private void openEditForm(MediaStream selected) {
        Intent intent = new Intent(this, FormActivity.class);
        if (selected != null) {
            intent.putExtra("id", selected.getUrl());
        }
        // The mode is finished before the form starts, so the selection is already cleared when
        // the user returns.
        updateActionMode(ListItem.MODE_52);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openAddForm() {
        Intent intent = new Intent(this, FormActivity.class);
        // The add form gets the source id rather than a stream id.
        intent.putExtra(IntentKeys.playlistIdKey, streamId);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Select all is ignored while the list is empty.
        if (item.getItemId() == R.id.action_select_all && adapter.getItemCount() > 0) {
            adapter.toggleSelectAll();
        }
        if (item.getItemId() == R.id.action_add_stream) {
            openAddForm();
        }
        // super still runs after each branch, and its result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.clayout), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events are handled only while the
        // activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After close, the streams results and the adapter's managed objects can no longer be
        // read.
        realm.close();
    }

    @Override
    public void onBackPressed() {
        // Back clears an active selection first and leaves only on a second press with nothing
        // selected.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection(true);
        } else {
            finish();
            overridePendingTransition(0, 0);
            super.onBackPressed();
        }
    }
}
