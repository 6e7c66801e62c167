/*
 * Runs a YtdlClient extraction of the "target_url" argument as soon as the dialog fragment is
 * created. It shows a progress bar until a listener callback switches the view to either the
 * extracted media with a format picker or an error message. The instance is retained, so the
 * extractor and its fields survive activity recreation. The loading and result flags, the raw JSON
 * and the error text are also written to the saved state so a rebuilt view can restore the same
 * screen. Saving either hands the built MediaStream to a form through EventBus or writes it to
 * Realm asynchronously. The media controller callback only logs.
 */
package com.velrevel.streamplayer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.adapter.FormatSpinnerAdapter;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.json.YtdlMediaFormat;
import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.ytdl.YtdlClient;
import com.velrevel.streamplayer.player.ytdl.YtdlListener;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class DialogExtractResultFragment extends AppCompatDialogFragment implements YtdlListener {

    private View resultView;
    private TextView urlView;
    private ProgressBar loadingBar;
    /**
     * The two flags choose among the three screens in onCreateView: loading, result, or error.
     * loading stays true from onCreate until a result or failure callback arrives.
     */
    private boolean loading, hasResult;
    /**
     * These are bundle keys for the four values that onSaveInstanceState writes and onCreateView
     * reads back.
     */
    private String savedJson, errorMessage, loadingKey = "work", hasResultKey = "rampung", savedJsonKey = "json", errorMessageKey = "error";
    private String targetUrl;
    /**
     * When true, the save button posts the stream and closes the dialog instead of writing it to
     * Realm.
     */
    private boolean resultIntoForm;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the dialog's content is set, which is why it
        // happens here before the dialog is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance does not run onCreate again on recreation, so the extraction below
        // starts only once for each fragment instance.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        targetUrl = bundle.getString("target_url");
        resultIntoForm = bundle.getBoolean("result_into_form");
        loading = true;
        extractor = new YtdlClient();
        extractor.setListener(this);
        extractor.extract(targetUrl);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dialog_extract_result, container, false);
        loadingBar = rootView.findViewById(R.id.app_stream_loading);
        resultView = rootView.findViewById(R.id.stream_search_result);
        if (savedInstanceState != null) {
            loading =  savedInstanceState.getBoolean(loadingKey);
            hasResult =  savedInstanceState.getBoolean(hasResultKey);
            savedJson = savedInstanceState.getString(savedJsonKey);
            errorMessage = savedInstanceState.getString(errorMessageKey);
            // A result restored after the process was gone is parsed again from its saved JSON.
            if (hasResult && mediaInfo == null) mediaInfo = JSON.parseObject(savedJson, YtdlMediaInfo.class);
        }
        // showResult and showError hide urlView, so it is looked up for every view.
        urlView = rootView.findViewById(R.id.stream_search_url);
        if (loading) {
            showLoading(rootView);
        } else if (hasResult) {
            showResult();
        } else {
            // This runs when neither loading nor a result is set, which means an earlier
            // onExtractFailed reported an error.
            showError(errorMessage);
        }
        return rootView;
    }

    /**
     * Only the progress bar is changed here; the URL view stays visible until a result or error
     * replaces it.
     */
    public void showLoading(View rootView) {
        loadingBar.setVisibility(View.VISIBLE);
        urlView = rootView.findViewById(R.id.stream_search_url);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {

        // keep the retained dialog from being dismissed when its view is destroyed
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A configuration change detaches the retained instance too; the extraction then goes on
        // for the new activity. Otherwise it is cancelled and released on detach, and a callback
        // arriving later is dropped by the guards in the listener methods.
        if (getActivity().isChangingConfigurations()) return;
        extractor.cancel();
        extractor.release();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // savedJson is null until onExtractResult has run, and errorMessage is null until a
        // failure has set it.
        outState.putBoolean(loadingKey, loading);
        outState.putBoolean(hasResultKey, hasResult);
        outState.putString(savedJsonKey, savedJson);
        outState.putString(errorMessageKey, errorMessage);
    }

    // region Media Browser
    private YtdlMediaInfo mediaInfo = null;


    private void handleMetadata(MediaMetadataCompat metadata) {
    }

    /**
     * Only the error state is logged; the other states need no action in this dialog.
     */
    private void handlePlaybackState(PlaybackStateCompat state) {

        MyApp.logWithSource(this,"onPlaybackStateChanged  compact ==== "+state);
        if (getActivity() == null) {
            MyApp.logWithSource(this,"onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) return;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                break;
            case PlaybackStateCompat.STATE_NONE:
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                break;
            case PlaybackStateCompat.STATE_ERROR:
                MyApp.logWithSource(this,"error playbackstate: " + state.getErrorMessage());
                break;
        }

    }
    private final MediaControllerCompat.Callback playbackCallback = new MediaControllerCompat.Callback(){

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Here `this` is the anonymous callback, so the log is tagged with the callback and
            // not with the fragment.
            MyApp.logWithSource(this,"Received playback state change to state " + state.getState());
            handlePlaybackState(state);

        }
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                handleMetadata(metadata);
            }
        }
    };
    // endregion

    private void showResult() {
        // The result panel takes the place of both the progress bar and the URL line.
        loadingBar.setVisibility(View.INVISIBLE);
        urlView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        ImageView thumbnail = resultView.findViewById(R.id.stream_search_logo);
        Glide.with(this)
                .load(mediaInfo.getThumbnail())
                .centerCrop()
                .into(thumbnail);

        TextView titleView = resultView.findViewById(R.id.stream_search_title);
        titleView.setText(mediaInfo.getTitle());

        final AppCompatSpinner spinner = resultView.findViewById(R.id.stream_search_formats);

        // When the extractor lists no formats, a single primary format is built from the top-level
        // URL, video flag and allow_cached flag. This way the spinner always has at least one
        // entry to select.
        if (mediaInfo.getFormats().size() > 0) {
            spinner.setAdapter(new FormatSpinnerAdapter(getActivity(), R.layout.spinner_rows, mediaInfo.getFormats()));
        } else {
            ArrayList<YtdlMediaFormat> mediaFormats = new ArrayList<>();
            YtdlMediaFormat format = new YtdlMediaFormat();
            format.setUrl(mediaInfo.getUrl());
            format.setVideo(mediaInfo.isVideo());
            format.setAllow_cached(mediaInfo.isAllow_cached());
            format.setPrimary(true);
            mediaFormats.add(format);
            spinner.setAdapter(new FormatSpinnerAdapter(getActivity(), R.layout.spinner_rows, mediaFormats));
        }

        // Selects the first entry without animating the change.
        spinner.setSelection(0, false);

        AppCompatButton saveButton = resultView.findViewById(R.id.stream_search_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YtdlMediaFormat selectedMediaFormat = (YtdlMediaFormat) spinner.getSelectedItem();
                final MediaStream stream = new MediaStream();
                stream.setName(mediaInfo.getId());
                // The source URL is kept in the description. saveVideo later matches it against
                // stored "url" values.
                stream.setDescription(targetUrl);
                stream.setFormatId(selectedMediaFormat.getUrl());
                if(mediaInfo.getThumbnail() != null)
                    stream.setThumbnail(mediaInfo.getThumbnail());
                stream.setExternalId(mediaInfo.getTitle());
                stream.setExternal(true);
                stream.setDraft(selectedMediaFormat.isAllow_cached());
                // Video formats start queued; all other formats start active.
                stream.setState((selectedMediaFormat.isVideo()) ? MediaStream.STATE_QUEUED : MediaStream.STATE_ACTIVE);

                if (selectedMediaFormat.getFormat_id() != null) {
                    stream.setRealUrl(selectedMediaFormat.getFormat_id());
                }

                stream.setExtractedAt(new Date());
                stream.setSourceStreams(null);


                // In form mode the stream is posted unsaved with MODE_303 and the dialog closes at
                // once. Otherwise it closes only after the Realm write succeeds.
                if (resultIntoForm){
                    EventBus.getDefault().post(new ListItem(ListItem.MODE_303, stream));
                    dismiss();
                }else {
                    saveVideo(stream);
                }

            }
        });

    }

    private void saveVideo(final MediaStream stream) {
        // The transaction runs on a background thread. The unmanaged stream object is filled in
        // there and copied into Realm.
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // If a record's url equals the source URL, that url is reused so
                // copyToRealmOrUpdate overwrites the record. Otherwise a random UUID becomes the
                // url, and only then is updatedAt set. createdAt is set on every save.
                MediaStream mediaStream = realm.where(MediaStream.class).equalTo("url", stream.getDescription()).findFirst();
                if (mediaStream == null) {
                    stream.setUrl(UUID.randomUUID().toString());
                    stream.setUpdatedAt(new Date());
                } else stream.setUrl(mediaStream.getUrl());

                stream.setDraftState(false);
                stream.setCreatedAt(new Date());
                realm.copyToRealmOrUpdate(stream);
            }

        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // This runs after the asynchronous write; a dialog detached in the meantime has
                // nothing left to show or dismiss.
                if (getActivity() == null) return;
                Snackbar.make(getActivity().findViewById(android.R.id.content), String.format("Video saved"), Snackbar.LENGTH_LONG).show();
                dismiss();
            }
        });
    }

    /**
     * The title is swapped for the error text, the format spinner is hidden, and the save button
     * becomes a done button that only dismisses. A null message leaves the error view empty.
     */
    private void showError(String message) {
        loadingBar.setVisibility(View.INVISIBLE);
        urlView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        ImageView thumbnail = resultView.findViewById(R.id.stream_search_logo);
        if (getActivity() != null) {
            Glide.with(getActivity())
                    .load(R.drawable.cloud_sadface)
                    .into(thumbnail);
        }
        TextView titleView = resultView.findViewById(R.id.stream_search_title);
        titleView.setVisibility(View.GONE);

        TextView errorView = resultView.findViewById(R.id.stream_search_title_error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);

        final AppCompatSpinner spinner = resultView.findViewById(R.id.stream_search_formats);
        spinner.setVisibility(View.GONE);

        AppCompatButton saveButton = resultView.findViewById(R.id.stream_search_save);
        saveButton.setText(R.string.search_stream_btn_done_title);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    // region YoutubeDL callback
    @Override
    public void onMediaInfo(YtdlMediaInfo mediaInfo) {
        // Returns only when the fragment is both not added and without an activity. Otherwise the
        // result is stored and shown, and the flags are set so a rebuilt view shows the result
        // again.
        if (!isAdded() && getActivity() == null) return;
        loading = false;
        hasResult = true;
        this.mediaInfo = mediaInfo;
        showResult();
    }



    private YtdlClient extractor;


    @Override
    public void onExtractStarted() {
    }

    @Override
    public void onExtractResult(String message) {
        // The raw result comes before onMediaInfo; it is kept for the saved state.
        savedJson = message;
    }

    @Override
    public void onExtractFailed(int state) {
        // This uses the same guard as onMediaInfo. Once loading and hasResult are both false, a
        // rebuilt view shows the error again.
        if (!isAdded() && getActivity() == null) return;
        loading = false;
        hasResult = false;

        // For a state other than MODE_330 or MODE_331, errorMessage keeps its previous value,
        // which is null at first.
        if (state == ListItem.MODE_330) {
            errorMessage = getString(R.string.info_no_stream_found);
        }
        if (state == ListItem.MODE_331) {
            errorMessage = getString(R.string.info_not_supported_site);
        }
        showError(errorMessage);
    }


    // endregion
}
