/*
 * Handles an ACTION_VIEW intent from outside the app: it works out a URL, name and audio or video
 * type, reuses or saves a MediaStream for that URL in Realm, and then starts VideoActivity or
 * AudioActivity with the stream's id. All the work happens inside onCreate, which then finishes at
 * once, so no screen of its own is shown. The Realm opened there is closed in onDestroy.
 */
package com.velrevel.streamplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.extras.IntentKeys;

import io.realm.Realm;

import java.util.UUID;

public class ScreenActivity extends Activity {
    private Realm realm;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();

        MyApp.getInstance().fetchRemoteConfig();

        // Get a Realm instance for this thread
        realm = Realm.getDefaultInstance();

        handleViewIntent();

        // Finishes right away; the player activity started by handleViewIntent carries on by
        // itself.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void handleViewIntent() {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String name = intent.getStringExtra(IntentKeys.streamNameKey);
            String uri = intent.getStringExtra(IntentKeys.streamUrlKey);
            String logo = intent.getStringExtra(IntentKeys.streamLogoKey);
            String type = intent.getStringExtra(IntentKeys.streamTypeKey);
            boolean isLocal = false;

            // A data URI on the intent replaces the URL extra.
            Uri intentUri = intent.getData();

            if (intentUri != null) {
                uri = intentUri.toString();
            }

            // Without a type extra the MIME type decides. For example, "audio/mpeg" or any MIME
            // type containing "ogg" gives audio, while "video/mp4" or a missing MIME type gives
            // video.
            if (type == null) {
                String mime = intent.getType();

                if (mime != null && (mime.contains("audio") || mime.contains("mp3") || mime.contains("ogg"))) {
                    type = "audio";
                } else {
                    type = "video";
                }
            }

            // A null URL or a URI without a scheme starts nothing, and the activity just finishes.
            if (uri != null) {
                Uri u = Uri.parse(uri);
                String scheme = u.getScheme();

                if (scheme != null) {
                    MyApp.logWithSource(this, "External scheme:" + scheme);

                    // For a file URI the stored and looked-up value becomes the plain path, and
                    // the name becomes the last path segment.
                    if (scheme.equals("file")) {
                        name = u.getLastPathSegment();
                        uri = u.getPath();
                        isLocal = true;
                    }

                    // For a content URI the name comes from the provider's display-name column, or
                    // "external" when no row comes back. The cursor is closed in finally even if
                    // the query throws.
                    if (scheme.equals("content")) {
                        Cursor cursor = null;

                        try {
                            cursor = getContentResolver().query(u, null, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            } else {
                                name = "external";
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        isLocal = true;
                    }

                    // Create the stream only if none is found by url.
                    MediaStream s = realm.where(MediaStream.class)
                            .equalTo("url", uri)
                            .findFirst();

                    // A new stream is saved in its own short transaction; an existing match is
                    // reused and only its id is passed on.
                    if (s == null) {
                        s = new MediaStream();
                        s.setId(UUID.randomUUID().toString());
                        s.setExternalId(name);
                        s.setDescription(uri);
                        s.setLogo((TextUtils.isEmpty(logo) ? "" : logo));
                        s.setType((type.equals("video") ?  MediaStream.STATE_QUEUED : MediaStream.STATE_ACTIVE));
                        // Streams added from outside are saved hidden. File and content URIs are
                        // flagged as local, so they play and cast from their own path.
                        s.setHidden(true);
                        s.setEnabled(true);
                        s.setFavorite(false);
                        s.setLocalMedia(isLocal);
                        s.setLocked(false);

                        realm.beginTransaction();
                        realm.copyToRealm(s);
                        realm.commitTransaction();
                    }

                    // The type string, not the stored stream, decides which player opens.
                    if (type.equals("video")) {
                        Intent intent = new Intent(this, VideoActivity.class);
                        intent.putExtra(IntentKeys.streamIdKey, s.getId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, AudioActivity.class);
                        intent.putExtra(IntentKeys.streamIdKey, s.getId());
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        realm.close();
    }
}
