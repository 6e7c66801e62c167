// Stand-in for Realm Java's io.realm.RealmObjectSchema (not served by Maven Central; its native
// library cannot load on the JVM): one class's fields and primary key as a migration edits them,
// and transform over the class's objects. Indexes only speed up a real store, so addIndex records
// nothing.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final List<DynamicRealmObject> objects = new ArrayList<>();
    private String primaryKey;

    RealmObjectSchema() {
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // A name that already exists is overwritten here, where Realm throws
        // IllegalArgumentException.
        fields.put(fieldName, fieldType);
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                primaryKey = fieldName;
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        fields.put(newFieldName, fields.remove(currentFieldName));
        for (DynamicRealmObject obj : objects) {
            obj.values.put(newFieldName, obj.values.remove(currentFieldName));
        }
        if (currentFieldName.equals(primaryKey)) {
            primaryKey = newFieldName;
        }
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (DynamicRealmObject obj : objects) {
            obj.values.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        primaryKey = null;
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject obj : objects) {
            function.apply(obj);
        }
        return this;
    }
}
