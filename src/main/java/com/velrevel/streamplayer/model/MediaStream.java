/*
 * Realm model of one stream in the library; @RealmField maps most Java fields to columns under
 * other names, several of them the columns MediaStreamMigration adds. Plain accessors read and
 * write those fields, and a second set of alias methods forwards other names onto the same fields.
 * The int state holds a playback and caching code that advanceState and markAsVideo move between
 * and the is... predicates group into ranges. The int kind holds the draft flag that the migration
 * converts from an older boolean column. setCategory keeps the single category link and the
 * categories list in step.
 */
package com.velrevel.streamplayer.model;

import android.text.TextUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.util.Date;

public class MediaStream extends RealmObject {

    // The column names the queries and MediaStreamMigration use differ from the Java names
    @PrimaryKey
    @RealmField(name = "id")
    private String url;

    /**
     * Stored in the external_id column that migration step 9 adds; getRemoteId returns this value.
     */
    @RealmField(name = "external_id")
    private String name;

    /**
     * Stored in the name column, which migration step 7 indexes, so the column name and the Java
     * name point at different values.
     */
    @RealmField(name = "name")
    private String externalId;

    private String title;

    /**
     * Stored in the url column that migration step 1 indexes; setPath writes it and getDisplayName
     * falls back to it.
     */
    @RealmField(name = "url")
    private String description;

    private String thumbnail;

    /**
     * Stored in the type column and holds one of the STATE_ codes below; setType and setActive
     * write it as well.
     */
    @RealmField(name = "type")
    private int state;

    private int bitrate;

    private int duration;

    /**
     * size, probeResult, ticket and screenshot keep their Java names as column names, matching the
     * columns migration step 10 adds.
     */
    private long size;

    private String probeResult;

    private String ticket;

    private String screenshot;

    /**
     * A list of other MediaStream rows of the same table, added by migration step 11.
     */
    @RealmField(name = "recorded_streams")
    private RealmList<MediaStream> recordedStreams;

    @RealmField(name = "last_play")
    private Date stampedAt;

    @RealmField(name = "updated_at")
    private Date updatedAt;

    @RealmField(name = "created_at")
    private Date createdAt;

    /**
     * isSelected, setSelected and isMarkedForDelete all go through this field.
     */
    @RealmField(name = "selected")
    private boolean selectedFlag;

    /**
     * favorite and needParsing swap columns: favorite lives in need_parsing (added in step 5) and
     * needParsing in favorite (added in step 2); setLocked writes favorite.
     */
    @RealmField(name = "need_parsing")
    private boolean favorite;

    @RealmField(name = "favorite")
    private boolean needParsing;

    /**
     * Stored in the state column, which migration step 11 fills from the old draft boolean: 1
     * (DRAFT_ON) for true, 0 (DRAFT_OFF) for false.
     */
    @RealmField(name = "state")
    private int kind;

    /**
     * workingPlayer, playCounter and expiredRecheck rotate columns: play_counter, expired_recheck
     * and working_player respectively.
     */
    @RealmField(name = "play_counter")
    private int workingPlayer;

    @RealmField(name = "expired_recheck")
    private int playCounter;

    /**
     * getDisplayName prefers cachedName only while this flag is true and the name is non-empty.
     */
    private boolean cached;

    @RealmField(name = "cached_name")
    private String cachedName;

    // The lists leave out, and clearExternalStreams deletes, rows whose "external" column is set:
    // streams marked deleted. An extracted (external) stream stays in the library.
    @RealmField(name = "external")
    private boolean deleted;

    /**
     * The single link added by migration step 3; setCategory also mirrors it into categories.
     */
    private Category category;

    @RealmField(name = "local_media")
    private boolean localMedia;

    /**
     * Stored in the deleted column; getDisplayName reads it to choose formatId, and setRemote
     * writes it.
     */
    @RealmField(name = "deleted")
    private boolean external;

    /**
     * formatId and realUrl swap columns: formatId lives in real_url and realUrl in format_id, both
     * added in step 5.
     */
    @RealmField(name = "real_url")
    private String formatId;

    @RealmField(name = "format_id")
    private String realUrl;

    /**
     * Caching codes follow a pattern: 100 is caching and 200 cached, and a failure adds one,
     * giving 101 and 201.
     */
    public static int STATE_NONE = 0;
    public static int STATE_QUEUED = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_CACHING = 100;
    public static int STATE_CACHED = 200;
    public static int STATE_CACHING_FAILED = 101;
    public static int STATE_CACHED_FAILED = 201;
    // Names other callers use: queued = video, active = audio; discovered radio streams are audio
    public static int queued = STATE_QUEUED;
    public static int active = STATE_ACTIVE;
    public static int TYPE_DISCOVERED = STATE_ACTIVE;

    /**
     * The values setDraftState stores in kind and migration step 11 writes to the state column.
     */
    public static int DRAFT_OFF = 0;
    public static int DRAFT_ON = 1;

    /**
     * Probe codes in the 20s and sync codes in the 50s stay apart from the STATE_ and DRAFT_
     * values.
     */
    public static int PROBE_DONE = 20;
    public static int PROBE_PENDING = 21;
    public static int PROBE_FAILED = 22;

    public static int SYNC_IDLE = 50;
    public static int SYNC_RUNNING = 51;
    public static int SYNC_DONE = 52;

    /**
     * Stored in the allow_cached column from step 5, not in the draft column that step 11 removes;
     * setDraftState writes kind, not this field.
     */
    @RealmField(name = "allow_cached")
    private boolean draft;
    /**
     * The list column migration step 6 adds together with the SourceStream table.
     */
    @RealmField(name = "source_stream")
    private RealmList<SourceStream> sourceStreams;
    @RealmField(name = "working_player")
    private int expiredRecheck;
    @RealmField(name = "extracted_at")
    private Date extractedAt;
    /**
     * Filled by migration step 7 from each old category link whose name is non-empty.
     */
    private RealmList<Category> categories;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getStampedAt() {
        return stampedAt;
    }

    public void setStampedAt(Date stampedAt) {
        this.stampedAt = stampedAt;
    }

    public boolean isSelected() {
        return selectedFlag;
    }

    public void setSelected(boolean selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    public boolean isNeedParsing() {
        return needParsing;
    }

    public void setNeedParsing(boolean needParsing) {
        this.needParsing = needParsing;
    }

    public int getWorkingPlayer() {
        return workingPlayer;
    }

    public void setWorkingPlayer(int workingPlayer) {
        this.workingPlayer = workingPlayer;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getCachedName() {
        return cachedName;
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        // The category screens read the categories list, so the single link is kept in it as well
        if (categories != null && this.category != null) categories.remove(this.category);
        if (categories != null && category != null && !categories.contains(category)) categories.add(category);
        // Assigned last because the removal above reads the previous link; switching from A to B
        // turns a list [A, C] into [C, B], passing null only removes A, and with a null list only
        // the single link changes.
        this.category = category;
    }

    public boolean isLocalMedia() {
        return localMedia;
    }

    public void setLocalMedia(boolean localMedia) {
        this.localMedia = localMedia;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getFormatId() {
        return formatId;
    }

    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public RealmList<SourceStream> getSourceStreams() {
        return sourceStreams;
    }

    public void setSourceStreams(RealmList<SourceStream> sourceStreams) {
        this.sourceStreams = sourceStreams;
    }

    public int getExpiredRecheck() {
        return expiredRecheck;
    }

    public void setExpiredRecheck(int expiredRecheck) {
        this.expiredRecheck = expiredRecheck;
    }

    public int getPlayCounter() {
        return playCounter;
    }

    public void setPlayCounter(int playCounter) {
        this.playCounter = playCounter;
    }

    public Date getExtractedAt() {
        return extractedAt;
    }

    public void setExtractedAt(Date extractedAt) {
        this.extractedAt = extractedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public RealmList<Category> getCategories() {
        return categories;
    }

    public void setCategories(RealmList<Category> categories) {
        this.categories = categories;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getProbeResult() {
        return probeResult;
    }

    public void setProbeResult(String probeResult) {
        this.probeResult = probeResult;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public RealmList<MediaStream> getRecordedStreams() {
        return recordedStreams;
    }

    public void setRecordedStreams(RealmList<MediaStream> recordedStreams) {
        this.recordedStreams = recordedStreams;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getDisplayName() {
        // Example: a cached stream with cached name clip.mp4 returns clip.mp4; if the cached name
        // is empty and external is true, it returns formatId, or null when formatId is empty;
        // otherwise it returns description.
        if (isCached() && !TextUtils.isEmpty(getCachedName())) {
            return getCachedName();
        } else if (isExternal()) {
            return !TextUtils.isEmpty(getFormatId()) ? getFormatId() : null;
        } else {
            return getDescription();
        }
    }

    public boolean isKindFile() {
        // True only when kind holds 1 (DRAFT_ON), the value setDraftState(true) and migration step
        // 11 store for a draft.
        return getKind() == DRAFT_ON;
    }

    // Stores the draft flag in the kind field
    public void setDraftState(boolean draft) {
        // Writes kind, which is stored in the state column, so the flag survives alongside the
        // STATE_ code that lives in the type column.
        if (draft) {
            setKind(DRAFT_ON);
        } else {
            setKind(DRAFT_OFF);
        }
    }

    public boolean isCachingOrCached() {
        // True for codes 100 and 200; the failure codes 101 and 201 are left to isCacheFailed.
        return getState() == MediaStream.STATE_CACHING || getState() == MediaStream.STATE_CACHED;
    }

    public boolean isCacheFailed() {
        return getState() == MediaStream.STATE_CACHING_FAILED
                || getState() == MediaStream.STATE_CACHED_FAILED;
    }

    public boolean isActive() {
        // True for 2, 200 and 201, so a cached stream, even one whose cache failed, still counts
        // as active.
        return getState() == STATE_ACTIVE
                || getState() == MediaStream.STATE_CACHED || getState() == MediaStream.STATE_CACHED_FAILED;
    }

    public boolean isQueuedOrCaching() {
        // True for 1, 100 and 101, the queued side mirroring isActive's 2, 200 and 201.
        return getState() == MediaStream.STATE_QUEUED
                || getState() == MediaStream.STATE_CACHING
                || getState() == MediaStream.STATE_CACHING_FAILED;
    }

    /**
     * Moves the state forward: none or queued become active, caching becomes cached.
     */
    public void advanceState() {
        // Codes not listed keep their value: 2, 101, 200 and 201 pass through unchanged, so
        // calling it twice on a caching stream gives 200 and then stays at 200.
        if (getState() == STATE_NONE) {
            setState(STATE_ACTIVE);
        } else if (getState() == STATE_QUEUED) {
            setState(STATE_ACTIVE);
        } else if (getState() == STATE_CACHING) {
            setState(STATE_CACHED);
        }
    }

    public void markAsVideo() {
        // None/Idle
        if (getState() == STATE_NONE) {
            // Maps 0 to 1, 2 to 1 and 200 to 100, moving active codes onto their queued
            // counterparts; 1, 100, 101 and 201 are left as they are.
            setState(STATE_QUEUED);
        } else if (getState() == STATE_ACTIVE) {
            setState(STATE_QUEUED);
        } else if (getState() == STATE_CACHED) {
            setState(STATE_CACHING);
        }
    }

    // Names other callers use for the members above: the id is url, the logo thumbnail, the type
    // state, a hidden (not yet kept) stream a draft
    public String getId() {
        // url is the primary key, stored in the id column, so this returns the row key.
        return getUrl();
    }

    public void setId(String id) {
        setUrl(id);
    }

    public String getRemoteId() {
        // Returns name, which is stored in the external_id column.
        return getName();
    }

    public void setLogo(String logo) {
        setThumbnail(logo);
    }

    public String getImageUrl() {
        return getThumbnail();
    }

    public void setImageUrl(String imageUrl) {
        setThumbnail(imageUrl);
    }

    public void setType(int type) {
        // Writes state directly, so any int is accepted, including codes outside the STATE_ table.
        setState(type);
    }

    public void setActive(boolean active) {
        // true stores 2 (STATE_ACTIVE) and false stores 1 (STATE_QUEUED), never 0.
        setState(active ? STATE_ACTIVE : STATE_QUEUED);
    }

    public void setHidden(boolean hidden) {
        // true stores DRAFT_ON (1) in kind and false DRAFT_OFF (0), which isKindFile reads back.
        setDraftState(hidden);
    }

    // A directory station shown for a look stays a draft until its dialog's Save keeps it
    public void setVisible(boolean visible) {
        setDraftState(visible);
    }

    public void setEnabled(boolean enabled) {
        // Inverted: setEnabled(false) sets deleted, stored in the external column.
        setDeleted(!enabled);
    }

    public void setLocked(boolean locked) {
        // Writes favorite, which is stored in the need_parsing column.
        setFavorite(locked);
    }

    public void setSources(RealmList<SourceStream> sources) {
        setSourceStreams(sources);
    }

    public void setDateAdded(Date dateAdded) {
        setCreatedAt(dateAdded);
    }

    public void setLocal(boolean local) {
        setLocalMedia(local);
    }

    public void setRemote(boolean remote) {
        // Writes external, which is stored in the deleted column and steers getDisplayName.
        setExternal(remote);
    }

    public void setPath(String path) {
        setDescription(path);
    }

    public boolean isMarkedForDelete() {
        // Reads the selected flag; there is no separate delete mark.
        return isSelected();
    }

    public void markDeleted() {
        // Removes the row from Realm, which needs a managed object and an open write transaction;
        // the instance is not valid afterwards.
        deleteFromRealm();
    }

    // Audio or video: the two kinds the players and the list rows handle
    public boolean isPlayable() {
        // Together the two predicates cover codes 1, 2, 100, 101, 200 and 201, so only 0
        // (STATE_NONE) or a code outside the table is not playable.
        return isActive() || isQueuedOrCaching();
    }

}
