/*
 * Imports M3U playlists into Realm: each playlist becomes a SourceStream, and its entries become
 * MediaStream rows linked to it and to Category rows. A source can come from a JSON index of
 * playlists, a single URL, pasted text, the clipboard or a file. Network reads go through the
 * app's Volley queue tagged with the context, and each parse runs on its own thread inside one
 * Realm transaction. remainingPlaylists counts imports in flight; when it reaches zero,
 * onLoaded(newCount) is posted to the main thread, and failures post onError. One shared instance
 * lives until release().
 */
package com.velrevel.streamplayer.extras.playlist;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.parse.M3uParser;
import com.velrevel.streamplayer.extras.json.PlaylistInfo;
import com.velrevel.streamplayer.model.Category;
import com.velrevel.streamplayer.model.MediaStream;
import com.velrevel.streamplayer.model.SourceStream;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlaylistLoader  {

    /**
     * Created by getInstance and cleared by release, so the next getInstance builds a fresh loader
     * with a new Realm.
     */
    private static PlaylistLoader instance;
    /**
     * Weak so the loader does not hold an activity; once the context is cleared, requests are not
     * queued and no callbacks are posted.
     */
    private WeakReference<Context> contextRef;
    /**
     * Read when each posted callback runs, so clearing it in release silences notifications still
     * waiting in the queue.
     */
    private PlaybackListener listener;
    /**
     * Opened on the constructing thread, used by the index import and closed in cancelAll; every
     * other path opens its own Realm instance.
     */
    private Realm realm;
    /**
     * Imports started but not yet finished in the current run; both the main thread and the import
     * threads change it, and zero triggers onLoaded.
     */
    private int remainingPlaylists;
    /**
     * Media entries created in the current run and reported by onLoaded; reset by refreshSelected,
     * and by createStream when no import is running.
     */
    private int newCount;
    /**
     * Counts entries matched by name instead of by URL during import.
     */
    private int updatedCount;
    private Settings config;
    /**
     * Async Realm tasks that cancelAll cancels.
     */
    private List<RealmAsyncTask> pendingParses = new ArrayList<>();

    public PlaylistLoader(Context context){
        super();
        contextRef = new WeakReference<>(context);
        listener = null;
        realm = Realm.getDefaultInstance();
        remainingPlaylists = 0;
        newCount = 0;
        config = new Settings();
    }

    /**
     * Get Singleton
     * @param context activity context
     * @return inst
     */
    public static PlaylistLoader getInstance(Context context){
        // The context is used only when no instance exists; later calls that pass another context
        // get the loader bound to the first one until release().
        if(instance == null){
            instance = new PlaylistLoader(context);
        }
        return instance;
    }

    /**
     * Set event Listener
     * @param listener event listener
     * @return self
     */
    public PlaylistLoader setListener(PlaybackListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * Cancels work and closes the Realm, then drops the listener and the shared instance so that
     * getInstance builds a new loader.
     */
    public void release(){
        cancelAll();
        listener = null;
        instance = null;
    }

    /**
     * Posts onError through the main looper so the listener always runs on the UI thread; nothing
     * is posted once the context is gone.
     */
    private void notifyFinished(){
        if(contextRef.get() != null){
            Handler uiThread = new Handler(contextRef.get().getMainLooper());
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onError();
                    }
                }
            });
        }
    }

    /**
     * Fires onLoaded only when the counter is exactly zero. It is called from import threads, so
     * the callback is posted to the main looper. Returns true when it posted, and false otherwise,
     * including when the context is gone.
     */
    private boolean checkAndNotifyEmpty(){
        MyApp.logWithSource(this, "num playlist = " + remainingPlaylists);
        boolean result = false;
        if(remainingPlaylists == 0 && contextRef.get() != null){
            Handler uiThread = new Handler(contextRef.get().getMainLooper());
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onLoaded(newCount);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    public void cancelAll(){
        // Clears selected and refreshing on every source first, so no source stays marked as
        // refreshing after its work is dropped.
        deselectAll();

        if(contextRef.get() != null){
            // Cancels the Volley requests tagged with this context, which is the tag each request
            // added by this loader carries.
            MyApp.getRequestQueue().cancelAll(contextRef.get());
        }

        if(pendingParses != null && pendingParses.size() > 0){
            for(RealmAsyncTask realmAsync : pendingParses){
                realmAsync.cancel();
                MyApp.logWithSource(this, "Canceling parse async");
            }
        }

        // The Realm is closed only while it is still open, so a second cancelAll does not close it
        // twice.
        if(!realm.isClosed()){
            realm.close();
        }

    }

    /**
     * Clears the flags of one source in its own short-lived Realm and transaction; used when that
     * source's download fails.
     */
    private void deselectPlaylist(String id){
        Realm localRealm = Realm.getDefaultInstance();
        SourceStream stream = localRealm.where(SourceStream.class)
                .equalTo("id", id).findFirst();
        localRealm.beginTransaction();
        stream.setSelected(false);
        stream.setRefreshing(false);
        localRealm.commitTransaction();
        localRealm.close();
    }

    /**
     * Does the same as deselectPlaylist for every SourceStream, in a single transaction.
     */
    private void deselectAll(){
        Realm localRealm = Realm.getDefaultInstance();
        RealmResults<SourceStream> streams = localRealm.where(SourceStream.class).findAll();
        localRealm.beginTransaction();
        for(SourceStream sourceStream : streams){
            sourceStream.setSelected(false);
            sourceStream.setRefreshing(false);
        }
        localRealm.commitTransaction();
        localRealm.close();
    }

    /**
     * Fetch the playlist index from the configured url and import every listed playlist
     * @return self
     */
    public PlaylistLoader fetchPlaylists(){
        // newCount is not reset here, so onLoaded for an index import includes any count left from
        // an earlier run.
        if(listener != null) {
            listener.onLoading();
        }
        final String url = config.getDemoUrl() + "?ver=33";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parsePlaylists(response);
            }

            public void parsePlaylists(String content){
                content = content.trim();

                // fastjson maps the trimmed body to PlaylistInfo objects; an empty array starts no
                // imports and fires neither onLoaded nor onError.
                List<PlaylistInfo> infos = com.alibaba.fastjson.JSON.parseArray(content, PlaylistInfo.class);
                if(infos.size() > 0){
                    // The counter is set to all entries; one skipped below for a missing id or
                    // url is taken off again.
                    remainingPlaylists = infos.size();

                    for(PlaylistInfo playlistInfo : infos){
                        if(playlistInfo.getId() != null && playlistInfo.getUrl() != null){
                            // Each valid entry is upserted by its index id in its own transaction
                            // on the shared Realm, so fetching the index again updates sources in
                            // place instead of duplicating them.
                            realm.beginTransaction();
                                SourceStream sourceStream = realm.where(SourceStream.class)
                                        .equalTo("id", playlistInfo.getId()).findFirst();
                                if(sourceStream == null){
                                    sourceStream = realm.createObject(SourceStream.class,
                                            playlistInfo.getId());
                                }
                                sourceStream.setName(playlistInfo.getName());
                                sourceStream.setUri(playlistInfo.getUrl());
                                // Method 3 is the value refreshSelected queries, so sources from
                                // the index can be refreshed later.
                                sourceStream.setMethod(3);
                                sourceStream.setKind(playlistInfo.getKind());
                                sourceStream.setUpdatedAt(new Date());
                                sourceStream.setCategory(false);
                                sourceStream.setRefreshing(true);
                                String id = sourceStream.getId();
                            realm.commitTransaction();

                            // Started after the commit, so the import thread's own Realm can see
                            // the source when the download arrives.
                            fetchPlaylist(playlistInfo.getUrl(), id);
                        }else{
                            // Example: with three entries and one lacking a url, the counter
                            // starts at 3 and drops to 2 here, and the two imports count it down
                            // to 0, which fires onLoaded.
                            remainingPlaylists--;
                            checkAndNotifyEmpty();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A failed index request is reported through onError.
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyFinished();
            }
        });

        Context context = contextRef.get();
        if(context != null){
            request.setTag(context);
            MyApp.getRequestQueue().add(request);
        }
        return this;
    }

    /**
     * Downloads again every selected source with method 3 from its stored uri; zeroing both
     * counters starts a fresh run.
     */
    public PlaylistLoader refreshSelected(){
        if(listener != null) {
            listener.onLoading();
        }

        remainingPlaylists = 0;
        newCount = 0;

        Realm localRealm = Realm.getDefaultInstance();
        // fetchPlaylist only enqueues a request, so the downloads queued inside this transaction
        // deliver their responses later through the queue.
        localRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<SourceStream> streams = realm.where(SourceStream.class)
                        .equalTo("selected", true)
                        .equalTo("method", 3)
                        .findAll();
                // Example: with three selected sources, one of them already refreshing, the
                // counter goes from 3 to 2, two downloads start, and onLoaded fires after both
                // finish.
                remainingPlaylists = streams.size();
                for(SourceStream stream : streams){
                    // Sources already refreshing are only deselected and not counted.
                    if(stream.getMethod() == 3 && !stream.isRefreshing()){
                        stream.setRefreshing(true);
                        String id = stream.getId();
                        String uri = stream.getUri();
                        fetchPlaylist(uri, id);
                    }else{
                        stream.setSelected(false);
                        remainingPlaylists--;
                    }
                }
            }
        });
        localRealm.close();
        // With nothing fetched, onLoaded fires now.
        checkAndNotifyEmpty();

        return this;
    }

    /**
     * Downloads one source's playlist and hands the body to a background import; that import
     * decrements the counter, or on failure it is decremented here.
     */
    private void fetchPlaylist(String url, final String id){
        MyApp.logWithSource(this, "GET from Remote = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
                public void handleResponse(String response){
                    importAsync(response, id, true);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the source is unmarked, onError is posted and the counter still
                // drops, so a run with some failures still ends with onLoaded once the rest
                // finish.
                deselectPlaylist(id);
                notifyFinished();
                remainingPlaylists--;
                checkAndNotifyEmpty();
            }
        });

        Context context = contextRef.get();
        if(context != null){
            request.setTag(context);
            MyApp.getRequestQueue().add(request);
        }
    }

    /**
     * link holds the playlist text itself and is parsed directly. Text that fails the parser's
     * hasExtinf check creates no source and posts onError. Valid text gets method 1 and no uri, so
     * refreshSelected never picks it up.
     */
    public PlaylistLoader addFromText(String name, int kind, String link){
        if(listener != null) {
            listener.onLoading();
        }
        M3uParser m3uSource = new M3uParser(link);
        boolean validPlaylist = m3uSource.hasExtinf();
        if(validPlaylist){
            String id = createStream(name, null, kind, 1);
            importAsync(link, id, true);
        }else{
            notifyFinished();
        }
        return this;
    }

    /**
     * Follows the same flow as addFromText, using the clipboard text; a null from readClipboard
     * posts onError.
     */
    public PlaylistLoader addFromClipboard(String name, int kind){
        if(listener != null) {
            listener.onLoading();
        }
        String text = readClipboard();

        if(text == null){
            notifyFinished();
        }else{
            M3uParser m3uSource = new M3uParser(text);
            boolean validPlaylist = m3uSource.hasExtinf();
            if(validPlaylist){
                String id = createStream(name, null, kind, 1);
                importAsync(text, id, true);
            }else{
                notifyFinished();
            }
        }

        return this;
    }

    /**
     * The whole file is read before validation, and sources from files get method 2.
     */
    public PlaylistLoader addFromFile(String name, int kind, String filepath){
        if(listener != null) {
            listener.onLoading();
        }

        // readFileText returns null for a file over the size limit or for a failed read, and both
        // cases are reported through onError.
        String text = readFileText(filepath);
        if(text == null){
            notifyFinished();
        }else{
            M3uParser m3uSource = new M3uParser(text);
            boolean validPlaylist = m3uSource.hasExtinf();
            if(validPlaylist){
                String id = createStream(name, null, kind, 2);
                importAsync(text, id, true);
            }else{
                notifyFinished();
            }
        }

        return this;
    }

    /**
     * Unlike fetchPlaylists, this creates a new source with a random id on each valid call, so
     * adding the same URL twice gives two sources.
     */
    public PlaylistLoader addFromRemote(final String name, final int kind, final String url){
        if(listener != null) {
            listener.onLoading();
        }

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }
                    public void handleResponse(String response){
                        M3uParser m3uSource = new M3uParser(response);
                        boolean validPlaylist = m3uSource.hasExtinf();
                        if(validPlaylist){
                            // The source is created only after the download validates, so a
                            // non-M3U response leaves no empty source and reports onError.
                            String id = createStream(name, url, kind, 3);
                            importAsync(response, id, true);
                        }else{
                            notifyFinished();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyFinished();
            }
        });

        Context context = contextRef.get();
        if(context != null){
            request.setTag(context);
            MyApp.getRequestQueue().add(request);
        }
        return this;
    }

    /**
     * Read text from clipboard
     * @return text, empty when there is no context, or null
     */
    public String readClipboard(){
        Context activity = contextRef.get();
        if(activity == null){
            return "";
        }

        // From API 11 the text of the first clip item is used, and older versions read the
        // plain-text clipboard. An empty clipboard or a first item with no text gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            if(clipboard != null && clipboard.hasPrimaryClip()){
                ClipData clipData = clipboard.getPrimaryClip();
                CharSequence text = clipData.getItemAt(0).getText();
                if(text != null) return text.toString();
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard != null){
                return clipboard.getText().toString();
            }
        }
        return null;
    }

    private String readFileText(String filepath){
        String result = null;

        File file = new File(filepath);

        // File size is limited to 1MB
        if(Integer.parseInt(String.valueOf(file.length() / 1024)) > 1024 ){
            // Sizes are compared in whole KiB: 1,049,599 bytes gives 1024 and passes, while
            // 1,049,600 gives 1025 and is refused.
            return null;
        }

        try {
            // A missing file has length 0, so it passes the size check and then fails here with
            // FileNotFoundException, which is logged and yields null.
            FileInputStream inputStream = new FileInputStream (file);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                StringBuilder stringBuilder = new StringBuilder();

                // Each line is joined again with the platform line separator, so CRLF input is
                // normalised and the result always ends with a separator.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append(System.getProperty("line.separator"));
                }

                inputStream.close();
                result = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            MyApp.logWithSource(this, "Import File not found: " + e.toString());
        } catch (IOException e) {
            MyApp.logWithSource(this, "Import Can not read file: " + e.toString());
        }

        return result;
    }

    private String createStream(String name, @Nullable String uri, int kind, int method){
        // Each import is counted, so its end reports onLoaded; a new run counts its own streams.
        if (remainingPlaylists++ == 0) newCount = 0;
        // Example: the first import of a run sees 0, resets newCount and leaves the counter at 1;
        // a second import started before the first ends sees 1 and keeps newCount.
        Realm localRealm = Realm.getDefaultInstance();
        localRealm.beginTransaction();
        // The id is random, so each call creates a separate source, even when the name repeats.
        SourceStream stream = localRealm.createObject(SourceStream.class,
                UUID.randomUUID().toString());
        stream.setName(name);
        if(uri != null){
            stream.setUri(uri);
        }
        stream.setMethod(method);
        stream.setKind(kind);
        stream.setUpdatedAt(new Date());
        stream.setCategory(false);
        stream.setRefreshing(true);
        localRealm.commitTransaction();
        // The id is read before close because managed objects cannot be used once their Realm is
        // closed.
        String id = stream.getId();
        localRealm.close();
        return id;
    }

    /**
     * Runs the import on a new plain thread; importStreams opens that thread's own Realm, because
     * Realm instances cannot cross threads.
     */
    private void importAsync(final String str, final String id, final boolean removedLines){
        Thread importThread = new Thread(new Runnable() {
            @Override
            public void run() {
                importStreams(str, id, removedLines);
            }
        });
        importThread.start();
    }

    /**
     * Parses the playlist and upserts its entries into the given source inside one transaction,
     * then clears the source's flags and counts the import as finished.
     */
    private void importStreams(final String playlist, final String id, final boolean updateRemovedLines){
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                M3uParser m3u = new M3uParser(playlist);
                SourceStream sourceStream = bgRealm.where(SourceStream.class)
                        .equalTo("id", id).findFirst();
                List<M3uParser.M3uEntry> m3uEntries = m3u.parseEntries();
                if(m3uEntries.size() > 0){
                    for(M3uParser.M3uEntry entry: m3uEntries) {
                        // Entries with no url or an empty name are skipped.
                        if(entry.url != null && !entry.name.isEmpty()){
                            // Match order within this source: same url ignoring case, then same
                            // name ignoring case, then a new row. Only new rows and name matches
                            // get their description, selection and source link reset, so a url
                            // match keeps these.
                            MediaStream stream = bgRealm.where(MediaStream.class)
                                    .equalTo("url", entry.url.trim(), Case.INSENSITIVE)
                                    .equalTo("source_stream.id", sourceStream.getId())
                                    .findFirst();
                            if(stream == null){
                                stream = bgRealm.where(MediaStream.class)
                                        .equalTo("name", entry.name.trim(), Case.INSENSITIVE)
                                        .equalTo("source_stream.id", sourceStream.getId())
                                        .findFirst();
                                if(stream == null){
                                    stream = bgRealm.createObject(MediaStream.class,
                                            UUID.randomUUID().toString());
                                    stream.setUpdatedAt(new Date());
                                    // Only new rows raise newCount, so importing an unchanged
                                    // playlist again reports 0.
                                    newCount++;
                                }else{
                                    stream.setCreatedAt(new Date());
                                    updatedCount++;
                                }
                                stream.setDescription(entry.url);
                                stream.setSelected(false);
                                RealmList<SourceStream> sourceStreams = new RealmList<>();
                                sourceStreams.add(sourceStream);
                                stream.setSourceStreams(sourceStreams);
                            }

                            // The fields below are rewritten for every accepted entry, however it
                            // was matched.
                            stream.setExternalId(entry.name.trim());
                            stream.setThumbnail(entry.logo);
                            stream.setDraftState(false);
                            stream.setState(sourceStream.getKind());
                            stream.setExternal(entry.needParse);
                            stream.setDraft(!entry.needParse);
                            stream.setCreatedAt(new Date());

                            // Categories already on the row are kept and new ones are appended, so
                            // an entry's categories only grow across imports.
                            RealmList<Category> temp = new RealmList<>();
                            // Attach existing categories
                            if(stream.getCategories().size() > 0){
                                temp = stream.getCategories();
                            }

                            String uncategorized = null;
                            // An entry with no group gets the localized uncategorized name when
                            // the context is an Activity, or the fixed English name otherwise, and
                            // is filed under the category with the fixed id.
                            if(entry.group == null || entry.group.isEmpty()){
                                // use Uncategorized as group name here
                                Context contextActivity = contextRef.get();
                                if(contextActivity != null && contextActivity instanceof Activity){
                                    entry.group = ((Activity) contextActivity).
                                            getString(R.string.uncategorized_name_category);
                                }else{
                                    entry.group = "Uncategorized";
                                }
                                uncategorized = "uncategorized";
                            }

                            if(entry.group != null && !entry.group.isEmpty()){
                                // support muliple category when "|" is found
                                String catText = entry.group.trim();
                                // Example: group "News|Sports" adds two categories, and in
                                // "News||Sports" the empty piece between the bars is skipped.
                                if (catText.contains("|")) {
                                    String[] multiCat = catText.split("\\|");
                                    for(String category : multiCat){
                                        if(!category.isEmpty()){
                                            Category appCategory = findOrCreateCategory(bgRealm,
                                                    category, uncategorized);
                                            if(!temp.contains(appCategory)){
                                                temp.add(appCategory);
                                            }
                                        }
                                    }
                                } else {
                                    Category appCategory = findOrCreateCategory(bgRealm,
                                            catText, uncategorized);
                                    if(!temp.contains(appCategory)){
                                        temp.add(appCategory);
                                    }
                                }
                            }

                            if(temp.size() > 0){
                                stream.setCategories(temp);
                            }

                        }
                    }
                    // updatedAt moves only when the parse found entries, but the flags below are
                    // cleared even for an empty parse.
                    sourceStream.setUpdatedAt(new Date());
                }
                sourceStream.setRefreshing(false);
                sourceStream.setSelected(false);

                // Every finished import decrements the run's counter, whether or not it had
                // entries.
                remainingPlaylists--;
                checkAndNotifyEmpty();
            }
        });
        realm.close();
    }

    /**
     * Named groups are matched by name ignoring case and are created with a random id. Every
     * uncategorized entry maps to the single category with id "uncategorized", which is created on
     * first need with the name it arrived with. This method never renames an existing category.
     */
    private Category findOrCreateCategory(Realm bgRealm, String catText, @Nullable String uncategorized){
        Category category;

        if(uncategorized == null){
            category = bgRealm.where(Category.class)
                    .equalTo("name", catText, Case.INSENSITIVE)
                    .findFirst();
        }else{
            category = bgRealm.where(Category.class)
                    .equalTo("id", "uncategorized")
                    .findFirst();
        }

        if(category == null){
            String id = (uncategorized == null) ? UUID.randomUUID().toString() :
                    "uncategorized";
            category = bgRealm.createObject(Category.class, id);
            category.setName(catText);
            category.setSelected(false);
        }
        return category;
    }

}
