// Stand-in for Realm Java's io.realm.RealmAsyncTask (not served by Maven Central; its native library
// cannot load on the JVM). Cancelling drops the callbacks not yet delivered.
package io.realm;

public interface RealmAsyncTask {
    void cancel();
}
