// Stand-in for the support library's android.support.v7.media.MediaRouteSelector (mediarouter-v7,
// not served by Maven Central): routes here are not filtered, so only the empty selector exists.
package android.support.v7.media;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector();

    private MediaRouteSelector() {
    }
}
