// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (not served by Maven Central; its native
// library cannot load on the JVM). Kept at runtime so the in-memory store finds the key field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
