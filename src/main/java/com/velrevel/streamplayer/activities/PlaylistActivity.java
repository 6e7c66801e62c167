/*
 * Lists every stored SourceStream playlist in a RecyclerView backed by an asynchronous Realm
 * query, and lets the user create or import playlists from a floating action menu. Each import
 * source either opens the input dialog at once or first launches a file picker or QR scanner,
 * whose result returns through onActivityResult into showImportDialog. That dialog hands the work
 * to the PlaylistFactory loader with importListener attached. Selection events arrive over
 * EventBus as ListItem objects, and onPlaylistAppEvent routes them to updateActionMode, which
 * starts, retitles or finishes a contextual bar for rename, refresh and delete. The Realm opened
 * in onCreate serves the adapter query and all create and delete transactions, and is closed in
 * onDestroy.
 */
package com.velrevel.streamplayer.activities;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.util.PatternsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.PlaylistAdapter;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;
import com.velrevel.streamplayer.extras.playlist.PlaybackListener;
import com.velrevel.streamplayer.extras.playlist.PlaylistFactory;
import com.velrevel.streamplayer.extras.custom.CustomPickerActivity;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.NetworkUtils;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.ThemeUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaylistActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    /**
     * Live result of findAllAsync, so it is empty until the background query finishes; the adapter
     * receives this same object.
     */
    private RealmResults<SourceStream> playlists;
    private Realm realm;

    /**
     * Reset to an empty string at the start of every onActivityResult call.
     */
    private String lastPath;
    /**
     * Built at the end of onCreate and attached to each loader call, so a finished import or
     * refresh closes the contextual bar and reports how many items were added.
     */
    private PlaybackListener importListener;

    private View introCard;
    private Settings prefs;

    private Tracker tracker;

    /**
     * Null whenever no contextual bar is showing; updateActionMode relies on this to choose
     * between starting a new bar and retitling the current one.
     */
    private ActionMode actionMode = null;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        int first = 0, second = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Supplies the edit, refresh and delete items; returning true lets the bar appear.
            getMenuInflater().inflate(R.menu.import_playlist_long_click, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    showEditDialog();
                    return true;
                case R.id.action_refresh:
                    refreshPlaylist();
                    return true;
                case R.id.action_import_delete:
                    confirmDelete();
                    return true;
                default: break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the field matters because updateActionMode starts a bar only when this is
            // null; without it, later selections would retitle a bar that has already finished.
            actionMode = null;
            // Runs however the bar closes: the back key, the done button, or actionMode.finish()
            // after rename, delete, load or error.
            adapter.clearSelection(true);
        }

        private void refreshPlaylist() {
            // The listener is set after refreshSelected is called, and its onLoaded and onError
            // callbacks close this bar.
            PlaylistFactory.getPlaylistLoader(PlaylistActivity.this).refreshSelected().setListener(importListener);
        }

        private void showEditDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistActivity.this, ThemeUtils.getThemeStyle(2));
            builder.setTitle(getString(R.string.label_playlist_dialog));
            View dialogView = getLayoutInflater().inflate(R.layout.input_playlist_name, null);

            builder.setView(dialogView);
            final TextInputLayout inputWrap = (TextInputLayout) dialogView.findViewById(R.id.input_playlist_name_wrap);
            final EditText nameInput = (EditText) dialogView.findViewById(R.id.input_playlist_name);

            // The no-op listener only makes the button appear. The real handler is attached after
            // show(), so a failed validation keeps the dialog open instead of closing it
            // automatically.
            builder.setPositiveButton(getString(R.string.mini_dialog_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(getString(R.string.mini_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });

            // Prefills the name of the first selected playlist. The edit item is only visible when
            // a MODE_50 event carries the value "1".
            RealmResults<SourceStream> s = adapter.getSelectedPlaylists();
            if (s != null && s.size() > 0) {
                nameInput.setText(s.first().getName());
            }

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String playlistName = nameInput.getText().toString().trim();

                    // The text is trimmed first, so a name such as "   " counts as empty; the
                    // error appears and the dialog stays open.
                    if (playlistName.isEmpty()) {
                        inputWrap.setError(getString(R.string.form_err_msg_name));
                    } else {
                        // The rename must happen before the bar is finished, because the adapter's
                        // selection is what identifies the playlist.
                        adapter.renameSelected(playlistName);
                        // Finishing the action mode clears the selection.
                        updateActionMode(ListItem.MODE_52);
                        // Posted as sticky, so EventBus keeps it after delivery for subscribers
                        // that register later.
                        EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
                        alertDialog.dismiss();
                    }
                }
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });

        }

        private void confirmDelete() {
            // With no selection nothing happens and no dialog is shown.
            if (adapter.getSelectedCount() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlaylistActivity.this, ThemeUtils.getThemeStyle(2));
                alertDialogBuilder
                        .setMessage(getString(R.string.delete_alert_text))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // The selection is read before the transaction, and each
                                        // entry is checked with isValid so objects that were
                                        // already removed are skipped.
                                        final RealmResults<SourceStream> selected = adapter.getSelectedPlaylists();
                                        realm.executeTransaction(new Realm.Transaction() {
                                            public void execute(Realm realm) {
                                                Integer u = 0;
                                                String last = "";

                                                for (SourceStream s : selected) {
                                                    if (s.isValid()) {
                                                        // Deletes the playlist's MediaStream children,
                                                        // matched on source_stream.id, before the playlist
                                                        // itself. The id and name must be read first,
                                                        // because a deleted Realm object can no longer be
                                                        // read.
                                                        realm.where(MediaStream.class).equalTo("source_stream.id", s.getId()).findAll().deleteAllFromRealm();
                                                        last = s.getName();
                                                        u++;
                                                        s.deleteFromRealm();
                                                    }
                                                }
                                                // Exactly one deletion shows its name; any other
                                                // count shows the number. For example, three
                                                // deletions give "3" followed by the
                                                // snack_item_deleted text, and zero valid items give
                                                // "0".
                                                if (u == 1) {
                                                    showSnackbar(last + getString(R.string.snack_deleted));
                                                } else {
                                                    showSnackbar(u + getString(R.string.snack_item_deleted));
                                                }
                                                EventBus.getDefault().postSticky(new ListItem(ListItem.MODE_1));
                                            }
                                        });
                                        // Runs after the transaction commits and closes the bar,
                                        // which also clears the adapter selection.
                                        updateActionMode(ListItem.MODE_52);

                                    }
                                })
                        .setNegativeButton(getString(R.string.no_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                    }
                                });

                alertDialogBuilder.show();
            }
        }
    };

    /**
     * MODE_51 starts the bar if needed and then titles it with the selected count. MODE_50 only
     * retitles a bar that already exists. MODE_52 finishes it. For example, with 3 items selected
     * the title reads "3". Any other type has no effect.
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

    private FloatingActionMenu importMenu;
    private FloatingActionButton clipboardButton;
    private FloatingActionButton fileButton;
    private FloatingActionButton remoteButton;
    private FloatingActionButton scanButton;
    private FloatingActionButton emptyButton;
    /**
     * Shared by all five import buttons; the view id picks both the action and the analytics
     * label.
     */
    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String label = "";
            switch (v.getId()) {
                case R.id.get_from_file:
                    label = "File";
                    openFilePicker();
                    break;
                case R.id.get_from_clipboard:
                    label = "Clipboard";
                    // The file and scan buttons don't open the dialog here; their results reopen
                    // it from onActivityResult in mode 2, 3 or 4.
                    showImportDialog(1, null, null);
                    break;
                case R.id.get_from_remote:
                    label = "Remote";
                    showImportDialog(3, null, null);
                    break;
                case R.id.get_from_scan:
                    label = "Scan";
                    openBarcodeScanner();
                    break;
                case R.id.get_empty_list:
                    label = "Empty";
                    showImportDialog(0, null, null);
                    break;
                default: break;
            }
            // An event is sent for every click; an unrecognized id sends an empty label.
            tracker.send(new HitBuilders.EventBuilder().setCategory("Playlist").setAction(label).setValue(1L).build());

            // Closes the floating menu with animation once a source has been chosen.
            importMenu.toggle(true);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            // Disables the exit animation; the call to super still follows.
            this.overridePendingTransition(0,0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so ListItem events reach this
        // activity only while it is in the foreground.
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
        // Releases the loader obtained from PlaylistFactory each time the activity stops.
        PlaylistFactory.getPlaylistLoader(this).release();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // After this the adapter's RealmResults and any held SourceStream can no longer be used.
        realm.close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistAppEvent(ListItem mListEvent) {
        // MODE_13 opens ImportActivity for that playlist, passing only its id so the next screen
        // can load it again.
        if(mListEvent.getType() == ListItem.MODE_13) {
            SourceStream s = mListEvent.getPlaylist();

            Intent intent = new Intent(this, ImportActivity.class);
            intent.putExtra(IntentKeys.playlistIdKey, s.getId());
            startActivity(intent);
            this.overridePendingTransition(0,0);
        }

        // Hides the edit item unless the event's value is exactly "1", because rename works on a
        // single playlist name.
        if (mListEvent.getType() == ListItem.MODE_50 && actionMode != null) {
            if (mListEvent.getValue().equals("1")) {
                actionMode.getMenu().findItem(R.id.action_edit).setVisible(true);
            } else {
                actionMode.getMenu().findItem(R.id.action_edit).setVisible(false);
            }
        }
        // Every event also goes to updateActionMode, which ignores types it does not handle.
        updateActionMode(mListEvent.getType());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        // Sends one screen-view hit each time the activity is created.
        tracker = MyApp.getInstance().getTracker();
        tracker.setScreenName("Playlist Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

        // getSupportActionBar is non-null here only because setSupportActionBar was called just
        // above.
        getSupportActionBar().setTitle(R.string.manage_playlist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.playlist_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Get a Realm instance for this thread
        realm = Realm.getDefaultInstance();
        // Query all playlists
        playlists = realm.where(SourceStream.class).findAllAsync();
        // The adapter receives the async results directly and updates as the query completes; its
        // selection is cleared from the start.
        adapter = new PlaylistAdapter(this, playlists);
        adapter.clearSelection(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        importMenu = (FloatingActionMenu) findViewById(R.id.fab_import);
        importMenu.setClosedOnTouchOutside(true);

        importMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importMenu.toggle(true);
            }
        });

        clipboardButton = (FloatingActionButton) findViewById(R.id.get_from_clipboard);
        fileButton = (FloatingActionButton) findViewById(R.id.get_from_file);
        remoteButton = (FloatingActionButton) findViewById(R.id.get_from_remote);
        scanButton = (FloatingActionButton) findViewById(R.id.get_from_scan);
        emptyButton = (FloatingActionButton) findViewById(R.id.get_empty_list);

        clipboardButton.setOnClickListener(importClickListener);
        fileButton.setOnClickListener(importClickListener);
        remoteButton.setOnClickListener(importClickListener);
        scanButton.setOnClickListener(importClickListener);
        emptyButton.setOnClickListener(importClickListener);

        prefs = new Settings();
        introCard = findViewById(R.id.card_intro);

        // The intro card shows until its button is pressed once. That stores the playlist_example
        // flag, so the card is skipped on later launches.
        if (introCard != null && !prefs.getBooleanSetting("playlist_example")) {
            TextView title = (TextView) introCard.findViewById(R.id.card_intro_title);
            TextView desc = (TextView) introCard.findViewById(R.id.card_intro_description);

            title.setText(R.string.hints_playlist_title);
            desc.setText(R.string.hints_playlist_description);

            introCard.setVisibility(View.VISIBLE);

            Button introButton = (Button) introCard.findViewById(R.id.card_intro_button);
            introButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    introCard.setVisibility(View.GONE);
                    prefs.setBooleanSetting("playlist_example", true);
                    // Pressing the intro button also fetches the example playlists, but only when
                    // a network is available.
                    syncPlaylists();
                }
            });
        }

        // Assigned last in onCreate; the click handlers that read it can only run after onCreate
        // returns, so it is set by then.
        importListener = new PlaybackListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(int added) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                // The count goes into a fixed English format; for example, 5 gives "5 item added".
                showSnackbar(String.format("%d item added", added));
            }

            @Override
            public void onError() {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        };
    }

    private void syncPlaylists() {
        // Without a network this does nothing and the listener gets no callback.
        if (NetworkUtils.isNetworkAvailable(this)) {
            PlaylistFactory.getPlaylistLoader(this)
                    .fetchPlaylists().setListener(importListener);
        }
    }

    /**
     * The title argument prefills the URL field with a picked file path or a scanned URL, and also
     * makes that field required. The type argument carries scanned non-URL text for mode 4.
     */
    private void showImportDialog(int mode, String title, final String type) {
        // 0 new
        // 1 clipboard
        // 2 file
        // 3 url
        // 4 qr code scan

        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeUtils.getThemeStyle(2));
        String t = "New Playlist";
        builder.setTitle(t);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_import_form, (ViewGroup) this.findViewById(android.R.id.content), false);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.playlist_name);
        final EditText urlInput = (EditText) dialogView.findViewById(R.id.playlist_url);
        final TextInputLayout urlWrap = (TextInputLayout) dialogView.findViewById(R.id.input_playlist_url_wrap);
        final SwitchCompat typeSwitch = (SwitchCompat) dialogView.findViewById(R.id.switch_audio_video);

        if (mode == 0) {
            // An empty playlist has no media type, so the switch is hidden and mode 0 later passes
            // STATE_NONE.
            typeSwitch.setVisibility(View.INVISIBLE);
        } else {
            typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    if (b) {
                        typeSwitch.setText(R.string.label_video);
                    } else {
                        typeSwitch.setText(R.string.label_audio);
                    }
                }
            });
        }

        // The URL field is shown only for file and remote modes; modes 0, 1 and 4 keep it in the
        // layout default state.
        if (mode == 2 || mode == 3){
            urlWrap.setVisibility(View.VISIBLE);
        }

        // If mode is remote then prefill the url field.
        if (mode == 3) {
            // Clipboard text is used only if all of it matches WEB_URL; partial matches are
            // ignored.
            String clip = PlaylistFactory.getPlaylistLoader(this).readClipboard();
            if (clip != null && PatternsCompat.WEB_URL.matcher(clip).matches()) {
                urlInput.setText(clip);
            }
        }

        // Runs after the clipboard prefill, so a given title replaces any clipboard URL.
        if (title != null) {
            urlInput.setText(title);
        }

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Checks the name first, then the URL; only the first failing field shows an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean urlRequired = mode == 3 || mode == 2 || title != null;
                if (TextUtils.isEmpty(nameInput.getText())) {
                    TextInputLayout wrap = (TextInputLayout) dialogView.findViewById(R.id.input_playlist_name_wrap);
                    wrap.setError(getString(R.string.form_err_msg_name));
                } else if (urlRequired && TextUtils.isEmpty(urlInput.getText())) {
                    urlWrap.setError(getString(R.string.form_err_msg_url));
                } else {
                    dialog.dismiss();
                    // An unchecked switch, labelled audio, gives STATE_ACTIVE; a checked switch,
                    // labelled video, gives STATE_QUEUED.
                    int streamType = MediaStream.STATE_ACTIVE;
                    if (typeSwitch.isChecked()) {
                        streamType = MediaStream.STATE_QUEUED;
                    }

                    switch (mode) {
                        case 0:
                            // Mode 0 writes the playlist directly with no loader, so no listener
                            // runs and no snackbar appears.
                            createPlaylist(nameInput.getText().toString(), null, MediaStream.STATE_NONE);
                            break;
                        case 1:
                            // Here the listener is set before the add call, unlike in
                            // refreshPlaylist.
                            PlaylistFactory.getPlaylistLoader(PlaylistActivity.this)
                                    .setListener(importListener)
                                    .addFromClipboard(nameInput.getText().toString(), streamType);
                            break;
                        case 2:
                            PlaylistFactory.getPlaylistLoader(PlaylistActivity.this)
                                    .setListener(importListener)
                                    .addFromFile(nameInput.getText().toString(), streamType, urlInput.getText().toString());
                            break;
                        case 3:
                            PlaylistFactory.getPlaylistLoader(PlaylistActivity.this)
                                    .setListener(importListener)
                                    .addFromRemote(nameInput.getText().toString(), streamType, urlInput.getText().toString());
                            break;
                        case 4:
                            PlaylistFactory.getPlaylistLoader(PlaylistActivity.this)
                                    .setListener(importListener)
                                    .addFromText(nameInput.getText().toString(), streamType, type);
                            break;
                        // Unknown modes do nothing beyond closing the dialog.
                        default:
                    }
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Request code 100 is matched in onActivityResult. The picker allows a single file, cannot
     * create folders, and starts at the external storage root.
     */
    private void openFilePicker() {
        Intent i = new Intent(this, CustomPickerActivity.class);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        i.putExtra("nononsense.intent.MODE", 0);
        i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(i, 100);
        overridePendingTransition(0,0);
    }

    /**
     * Only QR codes are accepted, in a fixed orientation; the result comes back through
     * IntentIntegrator.parseActivityResult.
     */
    private void openBarcodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(true);
        integrator.setCaptureActivity(BarcodeScanActivity.class);
        integrator.initiateScan();
    }

    /**
     * Creates the playlist in its own write transaction with a random UUID as its key. The method
     * starts at 0 and category and refreshing start false. It must not be called while a
     * transaction is already open.
     */
    private SourceStream createPlaylist(String name, String type, int videoMode) {
        realm.beginTransaction();
        SourceStream s = realm.createObject(SourceStream.class, UUID.randomUUID().toString());
        s.setName(name);
        if (type != null) {
            // Only applied when a type is given; showImportDialog always passes null here.
            s.setUri(type);
        }
        s.setMethod(0);
        s.setKind(videoMode);
        s.setUpdatedAt(new Date());
        s.setCategory(false);
        s.setRefreshing(false);
        realm.commitTransaction();

        return s;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        lastPath = "";

        // Data from a successful pick is read only when the request code is 100; a single file's
        // path prefills the URL field of a mode 2 dialog.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            clip.getItemAt(i).getUri();
                        }
                    }
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");
                    if (paths != null) {
                        for (String path : paths) {
                            Uri uri = Uri.parse(path);
                        }
                    }
                }
            } else {
                Uri uri = data.getData();
                showImportDialog(2, uri.getPath(), null);
            }
        }

        // parseActivityResult returns null for request codes that aren't the scanner's, so only
        // those results reach super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            // Null contents means the scan was cancelled, and no dialog is shown.
            if (scanResult.getContents() != null) {
                String title = scanResult.getContents();
                // Text that matches the WEB_URL pattern is imported as a remote URL. Any other text is
                // imported as raw playlist text.
                if (PatternsCompat.WEB_URL.matcher(title).matches()) {
                    // The trimmed URL prefills the URL field for a remote import.
                    showImportDialog(3, title.trim(), null);
                } else {
                    showImportDialog(4, null, title);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showSnackbar(String msg) {
        // Anchored to the clayout view, so that view must exist in the current layout.
        Snackbar.make(findViewById(R.id.clayout), msg, Snackbar.LENGTH_LONG).show();
    }
}
