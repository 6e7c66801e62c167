/*
 * Polls stream metadata every five seconds on the io scheduler and hands each result to the
 * listener as a StreamInfo. Each tick builds a fresh IcyStreamReader for the current streamUrl. It
 * prefers the reader's metadata string, URL-decoded and read as JSON with artist, track and
 * coverUrl inside a nested current_song object, and falls back to the stream title. Errors raise
 * errorCount and the poll resubscribes until the count passes four. start does nothing while
 * polling is true, which onSubscribe sets and stop or termination clears.
 */
package com.velrevel.streamplayer.extras.metadata;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.extras.json.StreamInfo;
import com.mopub.common.util.Json;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class IcyMetadataPoller {

    private IcyStreamReader reader;
    private boolean urlInvalid = false;

    public interface MetadataListener {
        void onMetadata(StreamInfo metadata);
    }

    private Disposable disposable;
    private MetadataListener listener;
    private String streamUrl;
    /**
     * Counts errors over the whole poll; a successful tick does not reset it, only setSource does,
     * so five errors spread over any length of time end polling.
     */
    private int errorCount;
    private boolean polling;

    public IcyMetadataPoller(){
        reader = new IcyStreamReader();
    }

    public void setSource(String streamUrl){
        errorCount=0;
        this.streamUrl = streamUrl;
    }

    public void setListener(MetadataListener listener){
        this.listener = listener;
    }

    public void stop() {
        // Disposing does not run doOnTerminate, so polling must be cleared here for start to work
        // again.
        polling = false;
        if (disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
            disposable = null;
        }
    }

    public void start() {
        if (polling) return;
        MyApp.logWithSource(this, "IcyAudioMetada runningggg loh");
         // The first tick comes after five seconds, and no observeOn follows, so the listener is
         // called on an io thread.
         Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                .map(new Function<Long, StreamInfo>() {
                    @Override
                    public StreamInfo apply(Long tick) throws IOException, JSONException {
                        MyApp.logWithSource(this, "poll icymetadata = "+tick);
                        try{
                            reader = new IcyStreamReader();
                            reader.setUrl(new URL(streamUrl));
                            reader.refreshMeta();
                        } catch (MalformedURLException e){urlInvalid=true;}

                        StreamInfo retval = null;

                        String metadata = reader.getMetadata();

                        if (metadata.trim().length()!=0) {
                            metadata = URLDecoder.decode(metadata, "UTF-8");
                            MyApp.logWithSource(this, metadata);
                            Map<String, String> metadataMap = Json.jsonStringToMap(metadata);

                            String current_song = metadataMap.get("current_song");
                            // The current_song value is itself a JSON string, so it is parsed a
                            // second time.
                            metadataMap = Json.jsonStringToMap(current_song);

                            // A missing key gives null, which concatenation turns into the text
                            // null; artist A with no track yields "A - null".
                            String artistTitle = metadataMap.get("artist")+" - "+metadataMap.get("track");
                            String coverUrl = metadataMap.get("coverUrl");

                            retval = new StreamInfo(artistTitle, coverUrl, streamUrl, false);
                        } else {
                            metadata = reader.getStreamTitle(); //pake ini icy-titlenya
                            // A blank title gives no title, which clears the shown one (a null
                            // item would end the poll in an error).
                            if (metadata.trim().length()!=0) retval = new StreamInfo(metadata, null, streamUrl, false);
                            else retval = new StreamInfo(null, null, streamUrl, false);
                        }

                        MyApp.logWithSource(this,"icy title with cover  = "+retval);
                        reader = null;
                        return retval;
                    }
                }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                errorCount++;
                MyApp.logWithSource(this, "Error getting metadata from server = "+errorCount);
            }
        }).retryUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Returning false resubscribes to the interval and restarts the five-second wait;
                // with errorCount starting at 0, errors one to four retry and the fifth ends the
                // stream.
                return errorCount > 4;
            }
        }).doOnTerminate(new Action() {
            @Override
            public void run() {
                // Runs after the fifth error so start can run again, but unless setSource resets
                // errorCount, the next error ends the new poll at once.
                polling = false;
            }
        }).subscribe(new Observer() {
            @Override
            public void onNext(Object o) {
                deliverMetadata((StreamInfo) o);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs during subscribe, so polling is already true when start
                // returns, and stop can dispose the whole chain.
                disposable = d;
                polling = true;
            }

            public void deliverMetadata(StreamInfo metadata) {
                if (listener!=null) listener.onMetadata(metadata);
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        });
    }

}
