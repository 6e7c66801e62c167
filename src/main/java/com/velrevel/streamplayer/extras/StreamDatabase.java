/*
 * Reads and writes MediaStream and Category records in Realm's default database through static
 * helpers. Each helper opens the default instance, finds a record by its "id" field and changes it
 * inside a transaction, in one of three styles: beginTransaction and commitTransaction around a
 * managed object, a blocking executeTransaction, or executeTransactionAsync. The async style runs
 * the block on a background thread with its own Realm and returns at once, so a read made straight
 * after it may not see the change. markStreamExtracted stamps the time that recordPlay measures
 * from, and setStreamImage writes the ticket value that getStreamUrl reads back.
 */
package com.velrevel.streamplayer.extras;

import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;

import io.realm.Realm;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public class StreamDatabase {
    /**
     * Deletes every stream whose state equals MediaStream.DRAFT_ON. The outer instance is final so
     * that the success callback can close it; Realm delivers that callback on a thread that has a
     * Looper.
     */
    public static void resetStates() {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(MediaStream.class)
                        .equalTo("state", MediaStream.DRAFT_ON)
                        .findAll()
                        .deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The close waits until the delete has committed; the isClosed check skips it when
                // the instance is already closed.
                if (!realm.isClosed())
                    realm.close();
            }
        });
    }

    /**
     * Works like resetStates, but removes every stream flagged external.
     */
    public static void clearExternalStreams() {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(MediaStream.class)
                        .equalTo("external", true)
                        .findAll()
                        .deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (!realm.isClosed())
                    realm.close();
            }
        });
    }

    public static void saveStream(MediaStream stream) {
        Realm realm = Realm.getDefaultInstance();
        if (stream != null) {
            // A stream with an empty url gets a random UUID string as its url before saving, so it
            // is not stored with an empty one.
            if (stream.getUrl().isEmpty())
                stream.setUrl(UUID.randomUUID().toString());
        }
        realm.beginTransaction();
        // copyToRealmOrUpdate inserts the stream, or overwrites the stored record that has the
        // same primary key; Realm requires the class to have a primary key for this call.
        realm.copyToRealmOrUpdate(stream);
        realm.commitTransaction();
        realm.close();
    }

    public static MediaStream findStream(String id, boolean copy) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream src = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", id)
                .findFirst();
        // With copy true, the result is an unmanaged copy built while the instance is still open.
        // With copy false, it is the managed record itself. No match gives null.
        MediaStream dst = (src == null) ? null : (copy && src != null) ? copyStream(src) : src;
        // The instance is closed only after a match, and only once any copy has been read from it.
        if (src != null)
            realm.close();
        return dst;
    }

    public static MediaStream copyStream(MediaStream src) {
        // Copies the listed properties one by one into a new, unmanaged MediaStream. id and
        // workingPlayer are not set here, so dst keeps its defaults for those.
        MediaStream dst = new MediaStream();

        dst.setUrl(src.getUrl());
        dst.setExternalId(src.getExternalId());
        dst.setDescription(src.getDescription());
        dst.setThumbnail(src.getThumbnail());
        dst.setState(src.getState());
        // The draft-state property is filled from src.isKindFile(), not from a getter of the same
        // name.
        dst.setDraftState(src.isKindFile());
        dst.setSelected(src.isSelected());
        dst.setNeedParsing(src.isNeedParsing());
        dst.setCachedName(src.getCachedName());
        dst.setCached(src.isCached());
        dst.setFavorite(src.isFavorite());
        dst.setStampedAt(src.getStampedAt());
        dst.setDeleted(src.isDeleted());
        dst.setCategory(src.getCategory());
        dst.setLocalMedia(src.isLocalMedia());
        dst.setDraft(src.isDraft());
        dst.setFormatId(src.getFormatId());
        dst.setRealUrl(src.getRealUrl());
        dst.setExternal(src.isExternal());
        dst.setSourceStreams(src.getSourceStreams());
        dst.setExpiredRecheck(src.getExpiredRecheck());
        dst.setPlayCounter(src.getPlayCounter());
        dst.setExtractedAt(src.getExtractedAt());
        dst.setCreatedAt(src.getCreatedAt());
        dst.setUpdatedAt(src.getUpdatedAt());
        dst.setCategories(src.getCategories());
        dst.setBitrate(src.getBitrate());
        dst.setDuration(src.getDuration());
        dst.setName(src.getName());
        dst.setProbeResult(src.getProbeResult());
        dst.setSize(src.getSize());
        dst.setTicket(src.getTicket());
        dst.setScreenshot(src.getScreenshot());
        dst.setKind(src.getKind());
        dst.setRecordedStreams(src.getRecordedStreams());
        return dst;
    }

    /**
     * Finds the stream by id and, when it exists, sets cachedName in a short synchronous
     * transaction; with no match nothing is written. setStreamCached, setStreamThumbnail,
     * setStreamDraft, setStreamImage, setStreamScreenshot and resetStream follow the same steps.
     */
    public static void setStreamCachedName(String sid, String cachedName) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setCachedName(cachedName);
            realm.commitTransaction();
            realm.close();
        }
    }

    public static void setStreamCached(String sid, boolean isCached) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setCached(isCached);
            realm.commitTransaction();
            realm.close();
        }
    }

    public static void setStreamFormatId(final String sid, final String formatId) {
        // executeTransaction runs the block on the calling thread and returns only after it
        // commits. The block queries through the instance passed in.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm bgrealm) {
                MediaStream stream = bgrealm.where(MediaStream.class)
                        .equalTo("id", sid)
                        .findFirst();
                if (stream != null)
                    stream.setFormatId(formatId);
            }
        });
    }

    public static void setStreamThumbnail(String sid, String thumbnail) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setThumbnail(thumbnail);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Runs asynchronously. For an external stream, playCounter is set to the whole minutes since
     * extractedAt, not increased by one. A stream extracted 5 minutes ago gives 300000 ms elapsed
     * and a value of 5. With no extractedAt the start is 0, so the value becomes the minutes since
     * the epoch.
     */
    public static void recordPlay(final String sid, final int expiredRecheck) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                        .equalTo("id", sid)
                        .findFirst();
                if (stream != null) {
                    if (stream.isExternal()) {
                        long lastPlay = (stream.getExtractedAt() == null) ? 0L : stream.getExtractedAt().getTime();
                        long currPlay = new Date().getTime();
                        long elapsed = (currPlay - lastPlay);
                        // Leaves playCounter untouched when the current time is the same as or
                        // earlier than extractedAt.
                        if (elapsed > 0)
                            stream.setPlayCounter((int) (elapsed / 60000));
                    }
                    // Every play, external or not, stamps the time, adds one to workingPlayer and
                    // stores the given expiredRecheck.
                    stream.setStampedAt(new Date());
                    stream.setWorkingPlayer(stream.getWorkingPlayer() + 1);
                    stream.setExpiredRecheck(expiredRecheck);
                }
            }
        });
    }

    /**
     * Stamps extractedAt with the current time; recordPlay later counts its minutes from this
     * stamp.
     */
    public static void markStreamExtracted(final String sid) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                        .equalTo("id", sid)
                        .findFirst();
                if (stream != null)
                    stream.setExtractedAt(new Date());
            }
        });
    }

    /**
     * Asynchronous; an id with no match leaves nothing changed.
     */
    public static void setStreamDuration(final String sid, final int duration) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                        .equalTo("id", sid)
                        .findFirst();
                if (stream != null)
                    stream.setDuration(duration);
            }
        });
    }

    public static void setStreamDraft(String sid, boolean isDraft) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setDraft(isDraft);
            realm.commitTransaction();
            realm.close();
        }
    }

    public static void addCategory(final String name) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The primary key is a fresh random UUID string, so two calls with the same name
                // create two categories.
                Category category = realm.createObject(Category.class, UUID.randomUUID().toString());
                category.setName(name);
            }
        });
    }

    /**
     * Asynchronous rename; does nothing when cid matches no category.
     */
    public static void setCategoryName(final String cid, final String name) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Category category = realm.where(Category.class)
                        .equalTo("id", cid)
                        .findFirst();
                if (category != null)
                    category.setName(name);
            }
        });
    }

    public static void removeCategory(final String cid) {
        // Runs synchronously, so the category is gone by the time this returns.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Category category = realm.where(Category.class)
                        .equalTo("id", cid)
                        .findFirst();
                // This method leaves the category with id "uncategorized" in place. Every stream
                // that links to the category is found with the "categories.id" link query and
                // drops the category from its list. Only then is the category itself deleted.
                if ((category != null) && (!category.getId().equals("uncategorized"))) {
                    for (Iterator iterator = realm
                            .where(MediaStream.class)
                            .equalTo("categories.id", category.getId())
                            .findAll()
                            .iterator(); iterator.hasNext();) {
                        MediaStream stream = (MediaStream) iterator.next();
                        stream.getCategories().remove(category);
                    }
                    category.deleteFromRealm();
                }
            }
        });
    }

    /**
     * Stores path in the stream's ticket property, the same property that getStreamUrl returns.
     */
    public static void setStreamImage(String sid, String path) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setTicket(path);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Returns the ticket property, so after setStreamImage(sid, path) this yields path. It returns
     * null when sid matches no stream.
     */
    public static String getStreamUrl(String sid) {
        Realm realm = Realm.getDefaultInstance();
        String url = null;
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            url = stream.getTicket();
            realm.close();
        }
        return url;
    }

    public static void setStreamScreenshot(String sid, String source) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setScreenshot(source);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * In one synchronous transaction, marks the stream SYNC_DONE, stores url in its description
     * and clears its external flag.
     */
    public static void resetStream(String sid, String url) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.beginTransaction();
            stream.setKind(MediaStream.SYNC_DONE);
            stream.setDescription(url);
            stream.setExternal(false);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Creates a new managed stream under a random UUID, copies the listed properties of the
     * parent, and appends the new stream to the parent's recordedStreams in the same transaction.
     * The child's kind starts as SYNC_RUNNING and its localMedia is true. Returns null when sid
     * matches nothing.
     */
    public static MediaStream createStreamCopy(String sid, String childId) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        MediaStream child = null;
        if (stream != null) {
            realm.beginTransaction();
            child = realm.createObject(MediaStream.class, UUID.randomUUID().toString());
            child.setExternalId(childId);
            child.setExternal(stream.isExternal());
            child.setDescription(stream.getDescription());
            child.setFormatId(stream.getFormatId());
            child.setKind(MediaStream.SYNC_RUNNING);
            child.setCategories(stream.getCategories());
            // A parent in STATE_QUEUED gives a child in STATE_CACHING; a parent in any other state
            // gives STATE_CACHED.
            child.setState((stream.getState() == MediaStream.STATE_QUEUED) ? MediaStream.STATE_CACHING : MediaStream.STATE_CACHED);
            child.setThumbnail(stream.getThumbnail());
            child.setExpiredRecheck(stream.getExpiredRecheck());
            child.setLocalMedia(true);
            child.setUpdatedAt(new Date());
            child.setDraft(false);
            stream.getRecordedStreams().add(child);
            realm.commitTransaction();
        }
        realm.close();
        return child;
    }

    /**
     * Both conditions apply to the same record, so this is true only when the stream with id sid
     * has an entry with id streamId in its "recorded_streams" link.
     */
    public static boolean hasRecordedStream(String sid, String streamId) {
        Realm realm = Realm.getDefaultInstance();
        MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .equalTo("recorded_streams.id", streamId)
                .findFirst();
        boolean exists = (stream != null);
        realm.close();
        return exists;
    }

    /**
     * The lookup happens before the transaction, and the instance is closed whether or not a
     * stream matched.
     */
    public static void deleteStream(String sid) {
        Realm realm = Realm.getDefaultInstance();
        final MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        if (stream != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    stream.deleteFromRealm();
                }
            });
        }
        realm.close();
    }

    public static void setStreamEnabled(String sid, final boolean selected) {
        Realm realm = Realm.getDefaultInstance();
        final MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        // The transaction is opened even when no stream matched; the null check inside then leaves
        // it empty.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (stream != null)
                    stream.setSelected(selected);
            }
        });
        realm.close();
    }

    /**
     * The mute argument is stored in the needParsing property.
     */
    public static void setStreamMuted(String sid, final boolean mute) {
        Realm realm = Realm.getDefaultInstance();
        final MediaStream stream = (MediaStream) realm.where(MediaStream.class)
                .equalTo("id", sid)
                .findFirst();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (stream != null)
                    stream.setNeedParsing(mute);
            }
        });
        realm.close();
    }
}
