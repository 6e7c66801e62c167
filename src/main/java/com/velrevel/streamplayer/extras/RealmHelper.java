package com.velrevel.streamplayer.extras;

import io.realm.Realm;

/**
 * Opens the default Realm.
 */
public class RealmHelper {

    // The default Realm of this thread, or null when it cannot be opened
    public static Realm openRealm() {
        try {
            return Realm.getDefaultInstance();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
