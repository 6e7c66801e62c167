// Stand-in for Realm Java's io.realm.annotations.RealmField (not served by Maven Central; its native
// library cannot load on the JVM). Names the column a model field is stored and queried under;
// without it the column is the field's own name.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RealmField {
    String value() default "";

    String name() default "";
}
