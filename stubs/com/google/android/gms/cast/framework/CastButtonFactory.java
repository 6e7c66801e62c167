// Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastButtonFactory (not
// served by Maven Central; a Google service not rebuilt here): gives back the menu's cast item,
// whose MediaRouteActionProvider (menu XML) decides whether it shows.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
