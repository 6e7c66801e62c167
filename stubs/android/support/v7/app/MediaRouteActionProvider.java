// Stand-in for the support library's android.support.v7.app.MediaRouteActionProvider (mediarouter-v7,
// not served by Maven Central), named by the cast menu item: with no route chooser here it makes no
// button, and like the real one it hides the item while no cast device is around (here: while the
// default route is selected).
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return !MediaRouter.getInstance(getContext()).getSelectedRoute().isDefault();
    }
}
