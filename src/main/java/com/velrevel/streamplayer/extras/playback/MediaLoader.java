/*
 * Reads local media from the device's MediaStore, turns each row into a MediaStream and writes the
 * results into Realm. queryMedia builds a cold Observable that runs one query when subscribed,
 * picks the video or the music table from its mediaType flag, emits one item per row and then
 * completes. refreshLibrary merges the two queries on I/O threads, attaches a thumbnail path to
 * each item through getThumbnailPath, and then inserts or updates the matching Realm row. Its
 * subscription is kept in disposables, which dispose releases. refreshLibrary needs that container
 * to be non-null, so it must run before dispose.
 */
package com.velrevel.streamplayer.extras.playback;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.model.MediaStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.Date;
import java.util.UUID;

public class MediaLoader {

    /**
     * Holds the refreshLibrary subscriptions. dispose clears it and then sets it to null, so a
     * later refreshLibrary has no container to add to.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Clearing disposes every held subscription, which stops the queries and Realm writes still in
     * flight. The field is set to null whether or not the container was already disposed.
     */
    public void dispose () {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        disposables = null;
    }

    /**
     * Nothing runs until a subscriber arrives, and each subscription issues a fresh query. A
     * mediaType equal to STATE_QUEUED selects the video table. Any other value selects the audio
     * table, filtered to rows whose IS_MUSIC is 1.
     */
    public Observable<MediaStream> queryMedia(final ContentResolver resolver, final int mediaType)
    {
        // Each row gets its own MediaStream, so an item still queued downstream keeps its values.

        return Observable.create(new ObservableOnSubscribe<MediaStream>() {
            @Override
            public void subscribe(ObservableEmitter<MediaStream> emitter) throws Exception {
                Uri uri;
                Cursor cursor;

                if (mediaType == MediaStream.STATE_QUEUED) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // A null projection returns every column of the table, so the column indices
                    // below are looked up by name.
                    cursor = resolver.query(
                            uri,
                            null,
                            null,
                            null,
                            null
                    );
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    cursor = resolver.query(
                            uri,
                            null,
                            MediaStore.Audio.Media.IS_MUSIC + " = 1",
                            null,
                            null
                    );
                }

                MyApp.logWithSource(this, "URI: "+uri.toString());
                MyApp.logWithSource(this, "Query finished. " + (cursor == null ? "Returned NULL." : "Returned a cursor."));

                // A null cursor and an empty result both end the stream with onComplete and no
                // items, rather than with an error.
                if (cursor == null) {
                    MyApp.logWithSource(this, "Failed to retrieve music: cursor is null :-(");
                    emitter.onComplete();
                } else if (!cursor.moveToFirst()) {
                    // Nothing to query. There is no music on the device. How boring.
                    MyApp.logWithSource(this, "Failed to move cursor to first row (no query results).");
                    cursor.close();
                    emitter.onComplete();
                } else {
                    // retrieve the indices of the columns where the ID, title, etc. of the song are
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int modifiedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                    int addedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                    int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                    int limit = 0;
                    do {

                        String path = cursor.getString(dataIndex);
                        MediaStream stream = new MediaStream();

                        limit++;
                        // The url gets a new random UUID on every query, so the same file gets a
                        // different url on each run.
                        stream.setUrl(UUID.randomUUID().toString());
                        // The date columns hold seconds, and multiplying by 1000 gives the
                        // milliseconds that Date expects, e.g. 1,500 becomes 1,500,000. A missing
                        // or non-numeric value makes parseLong throw, and Observable.create
                        // delivers that as onError, which ends the stream.
                        long added = Long.parseLong(cursor.getString(addedIndex));
                        long modified = Long.parseLong(cursor.getString(modifiedIndex));
                        Date addedDate = new Date(added * 1000L);
                        Date modifiedDate = new Date(modified * 1000L);

                        // updatedAt receives the added time and createdAt the modified time. The
                        // title goes into externalId and the row ID into name, which
                        // refreshLibrary later uses both as the thumbnail video ID and as the
                        // Realm lookup key.
                        stream.setUpdatedAt(addedDate);
                        stream.setCreatedAt(modifiedDate);
                        stream.setExternalId(cursor.getString(titleIndex));
                        stream.setName(cursor.getString(idIndex));
                        stream.setLocal(true);
                        stream.setRemote(false);
                        stream.setPath(path);
                        // The duration column is read as a long and narrowed to int.
                        stream.setDuration((int) cursor.getLong(durationIndex));

                        // Only these two type values set a state. For any other mediaType the item
                        // keeps its default state, even though it was read from the audio table.
                        if (mediaType == MediaStream.STATE_QUEUED) {
                            stream.setState(MediaStream.STATE_CACHING_FAILED);
                        }

                        if (mediaType == MediaStream.STATE_ACTIVE) {
                            stream.setState(MediaStream.STATE_CACHED_FAILED);
                        }

                        emitter.onNext(stream);
                    }
                    while (cursor.moveToNext());

                    // The cursor is closed only after the last row has been emitted, so every
                    // emitted item already holds its own copies of the values.
                    cursor.close();
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Returns the stored thumbnail file path for the video with this ID. Any exception, such as
     * one from a null cursor or from getString on an empty result, is swallowed, and null is
     * returned instead.
     */
    public String getThumbnailPath(final ContentResolver resolver, String videoId) {

        String thumbnail = null;
        try {
            String[] projection = { MediaStore.Video.Thumbnails.DATA };
            Cursor cursor = resolver.query( MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID +"=?",new String[]{videoId}, null);
            cursor.moveToFirst();
            thumbnail = cursor.getString(0);
            cursor.close();
        } catch (Exception ex) {

        }
        return thumbnail;
    }


    /**
     * Each query is subscribed on its own I/O thread. Items from the two tables can therefore
     * interleave, and the later steps run on whichever thread delivered each item.
     */
    public void refreshLibrary(final ContentResolver resolver) {

        Observable.merge(
                queryMedia(resolver, MediaStream.STATE_QUEUED).subscribeOn(Schedulers.io()),
                queryMedia(resolver, MediaStream.STATE_ACTIVE).subscribeOn(Schedulers.io())
        ).switchMap(new Function<MediaStream, ObservableSource<MediaStream>>() {
            @Override
            public ObservableSource<MediaStream> apply(MediaStream item) {

                // name holds the MediaStore row ID set in queryMedia. When that ID has no
                // thumbnail row, the screenshot becomes null.
                item.setScreenshot(getThumbnailPath(resolver, item.getName()));

                // Observable.just completes at once, so switchMap never cuts an earlier inner
                // source short here and behaves like a plain map.
                return Observable.just(item);
            }
        }).doOnNext(new Consumer<MediaStream>() {
            @Override
            public void accept(final MediaStream item) throws Exception {
                // A Realm instance is opened and closed for each item on the thread that delivers
                // it, because Realm instances are bound to the thread that opened them.
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm localRealm) {
                        // The match compares the stored external_id field with the item's name,
                        // which is its MediaStore row ID.
                        MediaStream existingStream = localRealm.where(MediaStream.class).equalTo("external_id", item.getName()).findFirst();
                        if (existingStream == null) {
                            // Insertion copies the item; changing that object afterwards does
                            // not change the stored row.
                            localRealm.insert(item);
                        }else {
                            // An existing row keeps its own url, name, path, state and
                            // local/remote flags. Only these five fields are overwritten.
                            existingStream.setScreenshot(item.getScreenshot());
                            existingStream.setExternalId(item.getExternalId());
                            existingStream.setCreatedAt(item.getCreatedAt());
                            existingStream.setUpdatedAt(item.getUpdatedAt());
                            existingStream.setDuration(item.getDuration());
                        }
                    }
                });
                realm.close();
            }
        }).subscribe(new Observer<MediaStream>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The subscription is added so that dispose can cancel it. onError is empty, so a
                // failed query or write ends the refresh without any report.
                disposables.add(d);
            }

            @Override
            public void onNext(MediaStream value) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

}
