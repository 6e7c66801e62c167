/*
 * Keeps a playback queue of MediaStream records read from Realm, tracks the current position in
 * it, and reports each newly current stream to a MetadataCallback as MediaMetadataCompat.
 * loadStream must run first: it opens Realm, finds the requested stream and builds the queue
 * around it, or takes a lone copy when no queue applies. loadCurrent, next and previous then read
 * the live streams results, so the Realm opened by loadStream stays open until closeRealm is
 * called. Every method that changes current ends in publishMetadata, which reads current, position
 * and lastIndex.
 */
package com.velrevel.streamplayer.player;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.RealmHelper;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;
import io.realm.Sort;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class StreamQueue {

    private final Context context;

    private Realm realm;
    private RealmResults<MediaStream> streams;
    private int position = 0;
    /**
     * Index of the final queue entry; reset to 0 when the queue is a lone copy, so 0 can mean
     * either one entry or no queue.
     */
    private int lastIndex = 0;

    private MediaStream current;
    private List<MediaSessionCompat.QueueItem> queue;

    public StreamQueue(Context context, MetadataCallback callback) {
        this.context = context;
        this.callback = callback;
        this.queue = new ArrayList<>();
    }

    public void closeRealm() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    public MediaStream loadStream(String streamId) {
        // On success the Realm is left open because streams stays a live result set read by later
        // next and previous calls; only the not-found path closes it here.
        this.realm = RealmHelper.openRealm();

        // if realm wasn't opened, abort
        if (this.realm == null) {
            return null;
        }

        MediaStream stream = realm.where(MediaStream.class)
                .equalTo("id", streamId)
                .findFirst();

        if (stream == null) {
            closeRealm();
            return null;   // not found
        }

        /*
         Draft streams are returned as a single copy.
         Any other stream is queued either with the recorded streams of the parent
         it belongs to, or with all streams of the same type, newest first.
         */
        if (!stream.isKindFile()) {

            // Look for a parent stream that lists this stream among its recorded streams
            MediaStream parent = realm.where(MediaStream.class)
                    .equalTo("recorded_streams.id", stream.getUrl())
                    .findFirst();
            if (parent != null) {
                streams = parent.getRecordedStreams().where().findAll();
                MyApp.logWithSource(this, "THis is recorded stream guysss");


            } else {
                streams =
                        realm.where(MediaStream.class)
                        .beginGroup()
                        .equalTo("state", MediaStream.DRAFT_OFF)
                        .endGroup()
                        .equalTo("external", false)
                        .equalTo("type", stream.getState())
                        .findAllSorted("updated_at", Sort.DESCENDING);
            }
            // An empty result gives -1 here, which sends control to the lone-copy branch below.
            lastIndex = streams.size() - 1;

            // Move position to the index of the stream
            if (lastIndex >= 0) {
                queue.clear();
                position = 0;
                // The match compares each item's URL to the requested id; if nothing matches,
                // position stays 0 and the queue starts at its newest or first entry.
                for (int i = 0; i <= lastIndex; i++) {
                    MediaStream item = streams.get(i);
                    if (item != null && item.getUrl().equals(streamId)) {
                        position = i;
                        break;
                    }
                }

                return loadCurrent();
            } else {
                // lastIndex is forced back to 0 so publishMetadata marks this lone stream as both
                // first and last.
                current = StreamDatabase.copyStream(stream);
                lastIndex = 0;
                publishMetadata();
                streams = null;
                return current;
            }
        } else {
            MyApp.logWithSource(this, "this is draft  or external return single copy" + stream.getExternalId());
            current = StreamDatabase.copyStream(stream);
            lastIndex = 0;
            publishMetadata();
            streams = null;
            return current;
        }
    }

    public MediaStream loadCurrent() {
        if (streams == null || streams.isEmpty()) {
            return null;
        } else {
            // position always lies within 0..lastIndex here, since loadStream or next/previous set
            // it with those bounds.
            current = StreamDatabase.copyStream(streams.get(position));
            publishMetadata();
            return current;
        }
    }

    public MediaStream next() {
        // Stops at the end instead of wrapping: with lastIndex 2, a call at position 1 moves to 2
        // and the next call returns null.
        if (streams == null || streams.isEmpty() || !(position < lastIndex)) {
            return null;
        } else {
            position++;
            current = StreamDatabase.copyStream(streams.get(position));
            publishMetadata();
            return current;
        }
    }

    public MediaStream previous() {
        // Stops at the start: at position 0 this returns null and leaves current unchanged.
        if (streams == null || streams.isEmpty() || !(position > 0)) {
            return null;
        } else {
            position--;
            current = StreamDatabase.copyStream(streams.get(position));
            publishMetadata();
            return current;
        }
    }

    public interface MetadataCallback {
        void onMetadataChanged(MediaMetadataCompat metadata);
    }

    private MetadataCallback callback;

    /**
     * Builds metadata from current, so current must already be set; every caller assigns it first,
     * and the callback given to the constructor must be non-null.
     */
    private MediaMetadataCompat publishMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putText(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, current.getUrl());
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, current.getExternalId());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, current.getDuration());
        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, current.getTitle());

        //Add artwork as priority
        if (!TextUtils.isEmpty(current.getScreenshot())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, current.getScreenshot());
        } else if (!TextUtils.isEmpty(current.getThumbnail())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, current.getThumbnail());
        }

        // With one entry, lastIndex is 0 and both flags are set; with three entries (lastIndex 2),
        // position 2 sets only the last flag and position 1 sets neither.
        if (lastIndex == 0) {
            builder.putLong("mini_queue_last_item", 1L);
            builder.putLong("mini_queue_first_item", 1L);
        } else {
            if (position == lastIndex) {
                builder.putLong("mini_queue_last_item", 1L);
            }
            if (position == 0) {
                builder.putLong("mini_queue_first_item", 1L);
            }
        }

        // Saving is flagged as enabled (0) only when the stream is not a favorite, not cached and
        // not local media; any one of these gives 1.
        if (!current.isFavorite() && !current.isCached() && !current.isLocalMedia()) {
            builder.putLong("disabled_save", 0L);
        } else {
            builder.putLong("disabled_save", 1L);
        }

        MyApp.logWithSource(this, "Number of list item " + lastIndex + ",  curr pos = " + position);
        callback.onMetadataChanged(builder.build());
        return builder.build();
    }

}
