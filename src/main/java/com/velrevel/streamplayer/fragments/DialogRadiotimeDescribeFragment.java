/*
 * Shows a dialog describing one stored stream, lets the user preview it through the activity's
 * media controller, and lets the user confirm saving it. onCreate looks the stream up by an id
 * taken from the arguments or the saved state. onCreateView fills in the logo, title and bitrate
 * and registers a playback callback, and that callback drives the play or pause icon and the
 * loading bar. Saving runs an asynchronous Realm write that clears the draft flag and stamps the
 * creation date, then dismisses the dialog. The Realm instance is opened when the view is made,
 * closed in onStop and reopened in onStart, and every dismissal stops playback.
 */
package com.velrevel.streamplayer.fragments;

import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.IntentKeys;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.util.Date;

public class DialogRadiotimeDescribeFragment extends AppCompatDialogFragment {
    /**
     * Read from the arguments on first creation and from the saved state after that, and written
     * back in onSaveInstanceState.
     */
    private String stationId;
    /**
     * Looked up once in onCreate; if it is null, onCreateView dismisses the dialog before filling
     * any views.
     */
    private MediaStream station;
    /**
     * The save transaction runs on this instance, so it must be open whenever the save button can
     * be pressed.
     */
    Realm realm;

    private ImageView logo;
    private TextView titleView;
    private TextView bitrateView;
    private AppCompatButton saveButton;
    private ImageView playButton;
    private ProgressBar loadingBar;

    /**
     * A stream whose description is null is reported as not saved and the dialog is dismissed.
     */
    private void saveStation(){
        // By the time the button can be pressed, resolveStreamUrl may already have replaced a
        // placeholder description with a station page URL and stored it.
        if (station.getDescription() == null){
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    String.format("Radio not saved"), Snackbar.LENGTH_LONG)
                    .show();
            this.dismiss();
            return;
        }
        // The write runs on a background thread with its own Realm passed to execute, so the
        // stored row is fetched again there. The lookup finds the row whose id equals this
        // stream's URL; it does not reuse the station object held by the fragment.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaStream storedStation = realm.where(MediaStream.class)
                        .equalTo("id", station.getUrl()).findFirst();
                        // Clearing the draft flag and stamping the current time are the only
                        // changes the save makes to the row.
                        storedStation.setDraftState(false);
                        storedStation.setCreatedAt(new Date());
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // A dialog dismissed before the write finished has nothing left to show.
                        if (getActivity() == null) return;
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                String.format("Radio saved"), Snackbar.LENGTH_LONG)
                                .show();
                        // Dismissing here goes through onDismiss, which also stops any preview
                        // that is playing.
                        DialogRadiotimeDescribeFragment.this.dismiss();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.logWithSource(this,"oncreate DIALOG");
        if (savedInstanceState == null) {
            stationId = getArguments().getString(IntentKeys.streamIdKey);
        } else {
            stationId = savedInstanceState.getString(IntentKeys.streamIdKey);
        }

        this.station = StreamDatabase.findStream(this.stationId, true);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyApp.logWithSource(this,"savestate DIALOG");
            // Only the id is kept; the stream itself is read from the database again when the
            // fragment is recreated.
            outState.putString(IntentKeys.streamIdKey, stationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opened per view; closed in onStop and opened again in onStart.
        realm = Realm.getDefaultInstance();
        View v = inflater.inflate(R.layout.fragment_dialog_radiotime_describe, container, false);
        this.logo= (ImageView) v.findViewById(R.id.radio_search_logo);

        // A saturation of 0 renders the logo in grayscale, and because the filter stays on the
        // view it also applies to the image Glide loads later.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);



        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        logo.setColorFilter(filter);
        this.titleView = (TextView) v.findViewById(R.id.radio_search_title);
        this.bitrateView = (TextView) v.findViewById(R.id.radio_search_bitrate);
        this.saveButton = (AppCompatButton) v.findViewById(R.id.radio_search_save);
        this.playButton = (ImageView) v.findViewById(R.id.radio_search_play);
        // Starts with the play icon; syncPlaybackState replaces it once the controller's current
        // state is known.
        this.playButton.setImageResource(R.drawable.ic_play_circle_filled_white_48dp);

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is null if the activity has no media session controller yet, and
                // then the click does nothing.
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                PlaybackStateCompat stateObj = mediaController == null ? null : mediaController.getPlaybackState();
                final int state = stateObj == null ? PlaybackStateCompat.STATE_NONE : stateObj.getState();

                if (mediaController != null && station != null &&
                        !TextUtils.isEmpty(station.getUrl())) {
                    MyApp.logWithSource(this,"Play button pressed, in state "+state);
                    // From an idle state (stopped, error or none) the stream is started by media
                    // id, which is its URL. A paused player is resumed, and a playing, buffering
                    // or connecting one is paused. The states in the two checks do not overlap, so
                    // each click sends at most one transport command.
                    if (state == PlaybackStateCompat.STATE_STOPPED ||
                            state == PlaybackStateCompat.STATE_ERROR ||
                            state == PlaybackStateCompat.STATE_NONE) {
                        mediaController.getTransportControls().playFromMediaId(station.getUrl(),null);
                    }

                    if (state == PlaybackStateCompat.STATE_PAUSED) {
                        mediaController.getTransportControls().play();
                    } else if (state == PlaybackStateCompat.STATE_PLAYING ||
                            state == PlaybackStateCompat.STATE_BUFFERING ||
                            state == PlaybackStateCompat.STATE_CONNECTING) {
                        mediaController.getTransportControls().pause();
                    }

                }
            }
        });
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStation();
            }
        });


        // Stays hidden until a buffering state arrives through onPlaybackStateChanged.
        this.loadingBar = (ProgressBar) v.findViewById(R.id.app_stream_loading);
        this.loadingBar.setVisibility(View.INVISIBLE);


        // Without a stream there is nothing to show, so the dialog is dismissed at once.
        if (station == null) {
            this.dismiss();
            return v;
        }


        MyApp.logWithSource(this,"saved media_id "+ station.getUrl() + ", name = " + station.getExternalId());


        // Runs before the save button can be used, so a placeholder description is replaced and
        // stored first.
        resolveStreamUrl(station.getDescription());
        // With no thumbnail, the logo keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(station.getThumbnail())) {
            Glide.with(getActivity()).load(station.getThumbnail()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(logo);
        }
        titleView.setText(station.getExternalId());
        // A bitrate of 0 or less leaves the text unset; a bitrate of 128 shows as "128kbps".
        if (station.getBitrate()>0){
            bitrateView.setText(String.format("%dkbps", station.getBitrate()));
        }

        //registerCallback
        registerCallback();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop closed the Realm; a dialog started again without a new view opens it again.
        if (realm.isClosed()) realm = Realm.getDefaultInstance();
    }


    @Override
    public void onStop() {
        super.onStop();
        MyApp.logWithSource(this,"fragment radiotime  .onStop");
        // Pairs with the registration made in onCreateView, so no playback updates reach this
        // fragment once it is stopped.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            MyApp.logWithSource(this, "uregister for callback fragment radiotime player");
            controller.unregisterCallback(playbackCallback);
        }
        // Closed last; onStart reopens it if the dialog becomes visible again.
        this.realm.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops any pending requests in the app's request queue that are tagged with this class's
        // name.
        MyApp.getRequestQueue().cancelAll(this.getClass().getName());

    }

    /**
     * Replaces a placeholder description with a station page URL built from the digits in the
     * stream name, marks the stream external and saves it. For example, a name "x_s123" splits
     * into ["x", "s123"]; the second part keeps only its digits, "123", which becomes the
     * StationId value. A null description, or one without any of the three markers, is left
     * unchanged.
     */
    private void resolveStreamUrl(String url){
        MyApp.logWithSource(this, "fake url"+ url);
        if (url == null) return;
        //we got a fake URL, this was a radiotime query
        if (url.contains("Tune.ashx") ||
                url.contains("notcompatible")||
                url.contains("nostream")){
            String[] nameParts = this.station.getName().split("_");
            String tuneinId = nameParts[1].replaceAll("[^0-9]","");

            String tuneinUrl = String.format("http://tunein.com/station/?StationId=%s", tuneinId);
            MyApp.logWithSource(this,"tunein url = "+ tuneinUrl);
            this.station.setDescription(tuneinUrl.trim());
            this.station.setExternal(true);
            StreamDatabase.saveStream(this.station);

        }
    }

    /**
     * Registers for controller updates and then pulls the current metadata and state at once, so
     * the icon reflects playback that began before the dialog opened.
     */
    public void registerCallback() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            MyApp.logWithSource(this, "register for callback fragment radiotime player");
            controller.registerCallback(playbackCallback);
            syncPlaybackState();
        }
    }
    public void syncPlaybackState() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        MyApp.logWithSource(this,"onConnected, mediaController==null? " + mediaController);
        if (mediaController != null) {
            // Values come straight from the controller and can be null; the private handlers
            // accept null.
            onMetadataChanged(mediaController.getMetadata());
            onPlaybackStateChanged(mediaController.getPlaybackState());
        }
    }

    /**
     * Filters out null updates before passing them to the fragment's private handlers of the same
     * names.
     */
    private final MediaControllerCompat.Callback playbackCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    if (state != null) {
                        MyApp.logWithSource(this, "Received playback state change to state " + state.getState());
                        DialogRadiotimeDescribeFragment.this.onPlaybackStateChanged(state);
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    if (metadata != null) {
                        DialogRadiotimeDescribeFragment.this.onMetadataChanged(metadata);
                    }
                }
            };


    /**
     * Metadata is ignored; only the playback state changes what the dialog shows.
     */
    private void onMetadataChanged(MediaMetadataCompat metadata) {
        // noop
    }


    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        MyApp.logWithSource(this,"onPlaybackStateChanged "+ " compact ==== " +state) ;
        if (getActivity() == null) {
            MyApp.logWithSource(this,
                    "onPlaybackStateChanged called when getActivity null," +
                            "this should not happen if the callback was properly unregistered. " +
                            "Ignoring."
            );
            return;
        }
        if (state == null) {
            return;
        }

        boolean enablePlay = false;

        // Only the paused, stopped and error states show the play icon; every other state,
        // including unlisted ones such as connecting or none, shows pause. Buffering shows the
        // loading bar, and unlisted states leave its visibility as it was.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                this.loadingBar.setVisibility(View.INVISIBLE);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                this.loadingBar.setVisibility(View.INVISIBLE);
                enablePlay = true;
                break;
            case PlaybackStateCompat.STATE_ERROR:
                MyApp.logWithSource(this,"error playbackstate: " + state.getErrorMessage());
                this.loadingBar.setVisibility(View.INVISIBLE);
                enablePlay = true;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                this.loadingBar.setVisibility(View.VISIBLE);
                break;
        }

        if (enablePlay) {
            this.playButton.setImageResource(R.drawable.ic_play_circle_filled_white_48dp);
        } else {
            this.playButton.setImageResource(R.drawable.ic_pause_circle_filled_white_48dp);
        }
    }


    /// dialog stuff
    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        this.stopPlayback();
    }

    private void stopPlayback(){
        // Once the fragment is detached there is no activity to find the controller from, so
        // nothing is stopped.
        if (getActivity() != null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                mediaController.getTransportControls().stop();
            }
        }
    }

}
