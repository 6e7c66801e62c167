/*
 * Plays MediaStream items on a Cast receiver through RemoteMediaClient and reports
 * PlaybackStateCompat codes to a StateListener. play() either loads the stream at once or, for an
 * external uncached stream, hands its description to YtdlClient. onExtractResult then stores the
 * extracted data in StreamDatabase and loads it. loadMedia serves local files through LocalServer,
 * strips header-bearing URLs, builds MediaInfo with metadata read from the listener and loads it
 * at savedPosition. A CastCallback registered at most once per listening cycle turns receiver
 * status into playerState, and savedPosition keeps the last known position while the session is
 * disconnected.
 */
package com.velrevel.streamplayer.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.StreamDatabase;
import com.velrevel.streamplayer.extras.StreamParser;
import com.velrevel.streamplayer.extras.parse.HeaderParser;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.velrevel.streamplayer.extras.json.YtdlMediaInfo;
import com.velrevel.streamplayer.extras.playback.LocalServer;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.player.ytdl.YtdlClient;
import com.velrevel.streamplayer.player.ytdl.YtdlListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CastPlayer implements PlaybackController, YtdlListener {

  private final Context context;
  private final LocalServer localServer;
  private YtdlClient urlExtractor;
  private RemoteMediaClient remoteClient;
  private StateListener listener;
  private int playerState;
  /**
   * Set by play, setMedia and loadMedia, and read again when an extraction result arrives.
   */
  private volatile MediaStream currentMedia;
  /**
   * Position in milliseconds passed to every load. It is refreshed from the receiver while
   * connected and returned as-is when disconnected.
   */
  private volatile int savedPosition;
  /**
   * Created only when a session exists, together with remoteClient.
   */
  private RemoteMediaClient.Listener remoteCallback;
  /**
   * Set to the stream URL on each load or to the receiver's item_id custom data. seekTo refuses to
   * act while it is null.
   */
  private String currentItemId;
  /**
   * Keeps remoteCallback from being added twice. reset clears it so the next start or play
   * registers again.
   */
  private boolean listening;
  /**
   * URL of the stream sent for extraction. A result is applied only while currentMedia still has
   * this URL.
   */
  private String pendingUrl;

  /**
   * When no Cast session exists yet, remoteClient stays null here and play tries again.
   */
  public CastPlayer(Context context, StateListener listener, FrameLayout layout) {
    this.listener = listener;
    this.context = context;
    initCastSession();

    urlExtractor = new YtdlClient();
    urlExtractor.setListener(this);

    localServer = new LocalServer(context);
  }

  /**
   * Leaves both remoteClient and remoteCallback untouched when there is no current session.
   */
  private void initCastSession() {
    CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
    if (castSession != null) {
      remoteClient = castSession.getRemoteMediaClient();
      remoteCallback = new CastCallback();
    }
  }

  @Override
  public boolean isSessionConnected() {
    // Queries the session manager on every call, so a disconnect shows up at once.
    CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
    return (castSession != null && castSession.isConnected());
  }

  @Override
  public void setLayout(FrameLayout layout) {

  }

  /**
   * Stops extraction and the local file server. The remote client and its callback are not
   * touched.
   */
  @Override
  public void release() {
    if (urlExtractor != null) {
      urlExtractor.cancel();
      urlExtractor.destroy();
      urlExtractor = null;
    }

    if (localServer != null) {
      localServer.stop();
    }
  }

  /**
   * Missing title or subtitle become empty strings. Album artist and album title are copied as
   * they are, and the display icon URI becomes the image.
   */
  private static MediaMetadata buildCastMetadata(MediaMetadataCompat metadataCompat, int type) {
    MediaMetadata castMetadata = new MediaMetadata(type);

    String title = "";
    if (metadataCompat.getDescription().getTitle() != null) {
      title = metadataCompat.getDescription().getTitle().toString();
    }

    String subtitle = "";
    if (metadataCompat.getDescription().getSubtitle() != null) {
      subtitle = metadataCompat.getDescription().getSubtitle().toString();
    }

    castMetadata.putString(MediaMetadata.KEY_TITLE, title);
    castMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);

    castMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, metadataCompat.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));
    castMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, metadataCompat.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM));
    WebImage webImage = new WebImage(new Uri.Builder()
            .encodedPath(metadataCompat.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI))
        .build());
    castMetadata.addImage(webImage);
    // Adding the same image twice gives the list two entries, so CastImagePicker returns this icon
    // for type 0 (index 0) and for every other type (index 1).
    castMetadata.addImage(webImage);

    return castMetadata;
  }

  /**
   * Only changes currentItemId when the receiver's MediaInfo carries an item_id. A JSON error is
   * logged and the old id is kept.
   */
  private void updateItemId() {
    try {
      MediaInfo mediaInfo = remoteClient.getMediaInfo();
      if (mediaInfo != null) {
        JSONObject customData = mediaInfo.getCustomData();
        if (customData != null && customData.has("item_id")) {
          String item_id = customData.getString("item_id");
          if (!TextUtils.equals(currentItemId, item_id)) {
            currentItemId = item_id;
          }
        }
      }
    } catch (JSONException e) {
      MyApp.logWithSource(this, "Exception processing update metadata");
    }
  }

  /**
   * Maps raw receiver states onto playerState. With state 1, idle reason 1 sets 20 and reason 2
   * sets STATE_STOPPED, while any other reason leaves playerState unchanged. The listener is
   * notified in every case, including unknown states, with whatever playerState then holds.
   */
  private void onRemoteStatusUpdated() {
    int remotePlayerState = remoteClient.getPlayerState();
    int idleReason = remoteClient.getIdleReason();
    MyApp.logWithSource(this, "onRemoteMediaPlayerStatusUpdated " + remotePlayerState);

    switch (remotePlayerState) {
      case 1:
        if (idleReason == 1) {
          playerState = 20;
        }

        if (idleReason == 2) {
          playerState = PlaybackStateCompat.STATE_STOPPED;
        }
        break;

      case 2:
        playerState = PlaybackStateCompat.STATE_PLAYING;
        // Playing and paused states refresh the item id from the receiver.
        updateItemId();
        break;

      case 3:
        playerState = PlaybackStateCompat.STATE_PAUSED;
        updateItemId();
        break;

      case 4:
        playerState = PlaybackStateCompat.STATE_BUFFERING;
        break;
      default:
        MyApp.logWithSource(this, "State default : " + remotePlayerState);
    }

    if (listener != null) {
      listener.onStateChanged(playerState);
    }
  }

  @Override
  public void onExtractStarted() {

  }

  @Override
  public void onExtractFailed(int reason) {
    MyApp.logWithSource(this, "PARSING RESULT ERROR");
    if (listener != null) {
      // The error state is recorded only when a listener exists.
      playerState = PlaybackStateCompat.STATE_ERROR;
      listener.onStateChanged(playerState);
    }
  }

  @Override
  public void onExtractResult(String result) {
    // An empty result reports STATE_ERROR. A parsed result without a URL returns with no state
    // change.
    if (!result.isEmpty()) {
      MyApp.logWithSource(this, "PARSING RESULT DONE WITH RESULT");
      StreamInfo info = StreamParser.parseStreamInfo(result, currentMedia);
      MyApp.logWithSource(this, "real url " + info.url);

      if (info.url == null) {
        return;
      }

      // Drops a stale result when play() has switched to another stream since extraction began.
      if (!pendingUrl.equals(currentMedia.getUrl())) {
        return;
      }

      currentMedia.setFormatId(info.url);
      currentMedia.setThumbnail(info.cover);

      // Database entries are keyed by the stream URL, and the in-memory stream is updated to match
      // before loading.
      StreamDatabase.markStreamExtracted(currentMedia.getUrl());
      StreamDatabase.setStreamFormatId(currentMedia.getUrl(), info.url);

      if (info.cover != null) {
        StreamDatabase.setStreamThumbnail(currentMedia.getUrl(), info.cover);
      }
      StreamDatabase.setStreamDraft(currentMedia.getUrl(), info.allow_cached);
	   currentMedia.setDraft(info.allow_cached);
	  currentMedia.setExtractedAt(new Date());
      try {
        loadMedia(currentMedia, true);
      } catch (JSONException ex) {
        MyApp.logWithSource(this, "setmediaandplay cast = " + ex.getMessage());
      }
    } else {
      MyApp.logWithSource(this, "PARSING RESULT ERROR");
      if (listener != null) {
        playerState = PlaybackStateCompat.STATE_ERROR;
        listener.onStateChanged(playerState);
      }
    }
  }

  @Override
  public void onMediaInfo(YtdlMediaInfo info) {

  }

  @Override
  public int getBufferPercentage() {
    return 0;
  }

  /**
   * Needs remoteClient already set by the constructor or play. It reloads currentMedia with
   * autoplay from savedPosition, then reports buffering. A JSON failure here changes no state.
   */
  @Override
  public void start() {
    if (!listening) {
      remoteClient.addListener(remoteCallback);
      listening = true;
    }
    try {
      loadMedia(currentMedia, true);
      playerState = PlaybackStateCompat.STATE_BUFFERING;
      if (listener != null) {
        listener.onStateChanged(playerState);
      }
    } catch (JSONException e) {
      if (listener != null) {
      }
    }
  }

  /**
   * With media on the receiver, it pauses and snapshots the position. Otherwise it loads
   * currentMedia without autoplay, so the receiver holds it paused at savedPosition.
   */
  @Override
  public void pause() {
    try {
      if (remoteClient.hasMediaSession()) {
        remoteClient.pause();
        savedPosition = (int) remoteClient.getApproximateStreamPosition();
        playerState = PlaybackStateCompat.STATE_PAUSED;
        listener.onStateChanged(playerState);
      } else {
        loadMedia(currentMedia, false);
      }
    } catch (JSONException e) {
      if (listener != null) {
        playerState = PlaybackStateCompat.STATE_ERROR;
        listener.onStateChanged(playerState);
      }
    }
  }

  @Override
  public int getDuration() {
    // Receiver duration in milliseconds, narrowed to int.
    return (int) remoteClient.getStreamDuration();
  }

  @Override
  public int toggleAspectRatio() {
    return 0;
  }

  @Override
  public int getCurrentPosition() {
    if (!isSessionConnected()) {
      return savedPosition;
    } else {
      if (remoteClient.hasMediaSession()) {
        savedPosition = (int) remoteClient.getApproximateStreamPosition();
      }
      return savedPosition;
    }
  }

  /**
   * Same value getCurrentPosition returns. It refreshes from the receiver only while connected
   * with a media session.
   */
  @Override
  public void savePosition() {
	  this.savedPosition = getCurrentPosition();
  }

  @Override
  public void seekTo(int i) {
    // No item has been loaded yet, so seeking reports an error instead.
    if (currentItemId == null) {
      if (listener != null) {
        playerState = PlaybackStateCompat.STATE_ERROR;
        listener.onStateChanged(playerState);
      }
      return;
    }

    try {
      if (remoteClient.hasMediaSession()) {
        remoteClient.seek(i);
        savedPosition = i;
      } else {
        // The position is stored first because loadMedia passes savedPosition to the receiver. For
        // example, seekTo(30000) with no media session loads paused at 30000 ms.
        savedPosition = i;
        loadMedia(currentMedia, false);
      }
    } catch (JSONException e) {
      if (listener != null) {
        playerState = PlaybackStateCompat.STATE_ERROR;
        listener.onStateChanged(playerState);
      }
    }
  }

  @Override
  public boolean isPlaying() {
    // False whenever the session is disconnected, even if remoteClient still exists.
    return isSessionConnected() && remoteClient.isPlaying();
  }

  @Override
  public boolean canPause() {
    return isPlaying();
  }

  @Override
  public boolean canSeekBackward() {
    return false;
  }

  @Override
  public boolean canSeekForward() {
    return false;
  }

  @Override
  public int getAudioSessionId() {
    return 0;
  }

  /**
   * The receiver is stopped and the callback removed only when it has a media session. State is
   * still reported as stopped, and the local server is stopped in every case.
   */
  @Override
  public void reset() {
    if (remoteClient != null && remoteClient.hasMediaSession()) {
      remoteClient.stop();
      remoteClient.removeListener(remoteCallback);
    }
    listening = false;
    playerState = PlaybackStateCompat.STATE_STOPPED;
    if (listener != null) {
      listener.onStateChanged(playerState);
    }
    if (localServer != null) {
      localServer.stop();
    }
  }

  @Override
  public void play(MediaStream stream) {
    // Lazily picks up a session that appeared after construction, and returns silently if there is
    // still none.
    if (remoteClient == null) {
      initCastSession();
    }

    if (remoteClient == null) {
      return;
    }

    if (!listening) {
      remoteClient.addListener(remoteCallback);
      listening = true;
    }

    currentMedia = stream;
    // Internal or cached streams load immediately. Otherwise loading waits for onExtractResult,
    // matched by pendingUrl.
    if (!currentMedia.isExternal() || currentMedia.isCached()) {
      try {
        loadMedia(currentMedia, true);
      } catch (JSONException ex) {
        MyApp.logWithSource(this, "setmediaandplay cast = " + ex.getMessage());
      }
    } else {
      pendingUrl = stream.getUrl();
      urlExtractor.extract(currentMedia.getDescription());
    }
  }

  /**
   * Only records the stream; nothing is sent to the receiver.
   */
  @Override
  public void setMedia(MediaStream stream) {
    currentMedia = stream;
  }

  @Override
  public void setSavedPosition(int i) {
    savedPosition = i;
  }

  /**
   * Requires the listener to be a PlaybackManager, whose metadata supplies title, artists and
   * icon.
   */
  @SuppressWarnings("ConstantConditions")
  private void loadMedia(MediaStream stream, boolean autoPlay) throws JSONException {
    currentMedia = stream;
    // Setting the item id here is what allows seekTo after the first load.
    if (!TextUtils.equals(stream.getUrl(), currentItemId)) {
      currentItemId = stream.getUrl();
    }

    String url = currentMedia.getDisplayName();
    int type;

    boolean local = false;
    String contentType;
    // A display name that names an existing local file is served over LocalServer. If the server
    // cannot start, STATE_ERROR is reported and nothing is loaded.
    if (localServer.fileExists(url)) {
      local = true;
      MyApp.logWithSource(this, "this is local file start webserver now = " + localServer.start());
      if (!localServer.start()) {
        if (listener != null) {
          playerState = PlaybackStateCompat.STATE_ERROR;
          listener.onStateChanged(playerState);
        }
        return;
      } else {
        url = localServer.buildFileUrl(url);
      }
    }

    HeaderParser parser = new HeaderParser();
    // For header-carrying URLs, only the first token is kept as the address.
    if (parser.isHttpHeaderUrl(url)) {
      String realUrl = parser.extractFirstToken(url);
      url = Uri.parse(realUrl).toString();
    }

    // Active streams are sent as AAC music tracks, all others as MP4 movies.
    if (currentMedia.isActive()) {
      type = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
      contentType = "audio/aac";

    } else {
      type = MediaMetadata.MEDIA_TYPE_MOVIE;
      contentType = "video/mp4";
    }

    Answers.getInstance().logCustom(new CustomEvent("Playback")
        .putCustomAttribute("CAST", 1)
        .putCustomAttribute("Media Type", type == MediaMetadata.MEDIA_TYPE_MOVIE ? "Video" : "Audio")
        .putCustomAttribute("Media Location", local ? "Local" : "Remote"));

    MediaMetadataCompat metadataCompat = ((PlaybackManager) listener).metadata;

    MyApp.logWithSource(this, "opening cast url = " + url + " pos = " + savedPosition + " type = " + contentType);

    // A positive duration marks the stream buffered, while zero or less marks it live, so a stream
    // with duration 0 loads as live.
    MediaInfo mediaInfo = new MediaInfo.Builder(url)
            .setContentType(contentType)
        .setStreamType(currentMedia.getDuration() > 0 ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
        .setMetadata(buildCastMetadata(metadataCompat, type))
        .build();
    remoteClient.load(mediaInfo, autoPlay, savedPosition);
  }

  @Override
  public void setState(int state) {
    playerState = state;
  }

  /**
   * Forwards status changes to onRemoteStatusUpdated and metadata changes to updateItemId. The
   * other receiver events are ignored.
   */
  private class CastCallback implements RemoteMediaClient.Listener {
    @Override
    public void onStatusUpdated() {
      MyApp.logWithSource(this, "RemoteMediaClient.onStatusUpdated");
      onRemoteStatusUpdated();
    }

    @Override
    public void onMetadataUpdated() {
      MyApp.logWithSource(this, "RemoteMediaClient.onMetadataUpdated");
      updateItemId();
    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onAdBreakStatusUpdated() {

    }
  }
}
