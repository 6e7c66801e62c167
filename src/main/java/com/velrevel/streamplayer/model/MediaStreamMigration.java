/*
 * Realm migration that upgrades the stored schema one version at a time: each block matches the
 * current oldVersion, changes the MediaStream, Category or SourceStream schema, then increments
 * oldVersion so the next block runs in the same call. A database at version 3, for example, passes
 * through blocks 3 to 11 in order and ends with the version 12 layout, while one at a version no
 * block matches is left unchanged. Besides adding columns, indexes and tables, four blocks rewrite
 * rows with transform: copying category links into a list, giving the Uncategorized category a
 * fixed id, clearing draft flags and turning them into the int state column.
 */
package com.velrevel.streamplayer.model;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class MediaStreamMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // The dynamic schema works with column names, so names here are the @RealmField names:
        // url, for example, is the column MediaStream.description maps to.
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 1) {
            schema.get("MediaStream")
                    .addIndex("url")
                    .renameField("isOnline", "online")
                    .addField("selected", boolean.class, FieldAttribute.INDEXED)
                    .addField("draft", boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }

        // After this rename the old online values sit in the external column, which MediaStream
        // reads as its deleted field; the deleted column added here is what it reads as external.
        if (oldVersion == 2) {
            schema.get("MediaStream")
                    .renameField("online", "external")
                    .addField("favorite", boolean.class, FieldAttribute.INDEXED)
                    .addField("play_counter", int.class)
                    .addField("cached", boolean.class, FieldAttribute.INDEXED)
                    .addField("cached_name", String.class)
                    .addField("deleted", boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }

        if (oldVersion == 3) {
            // Category is created first because the link below needs its schema object from
            // schema.get.
            schema.create("Category")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("selected", boolean.class)
                    .addField("deleted", boolean.class);

            schema.get("MediaStream") // Update relationship with newly created table
                    .addRealmObjectField("category", schema.get("Category"));

            oldVersion++;
        }

        if (oldVersion == 4) {
            schema.get("MediaStream")
                    .addField("local_media", boolean.class);
            oldVersion++;
        }

        // need_parsing, real_url, format_id and allow_cached map to the Java fields favorite,
        // formatId, realUrl and draft.
        if (oldVersion == 5) {
            RealmObjectSchema mediaStreamSchema = schema.get("MediaStream");
            mediaStreamSchema
                    .addField("need_parsing", boolean.class, FieldAttribute.INDEXED)
                    .addField("real_url", String.class)
                    .addField("format_id", String.class)
                    .addField("allow_cached", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.get("MediaStream")
                    .addField("working_player", int.class)
                    .addField("expired_recheck", int.class)
                    .addField("extracted_at", Date.class)
                    .addField("updated_at", Date.class)
                    .addField("created_at", Date.class);

            // SourceStream is created before the list field that refers to it; its columns match
            // the names in SourceStream's annotations.
            RealmObjectSchema sourceStreamSchema = schema.create("SourceStream")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("uri", String.class)
                    .addField("updated_at", Date.class)
                    .addField("selected", boolean.class)
                    .addField("is_category", boolean.class)
                    .addField("kind", int.class)
                    .addField("method", int.class)
                    .addField("is_refreshing", boolean.class);

            schema.get("MediaStream")
                    .addRealmListField("source_stream", sourceStreamSchema);

            oldVersion++;
        }

        // The transform runs after the list column exists; a stream linked to Jazz gets categories
        // [Jazz], one linked to a category with an empty name gets an empty list, and the single
        // category link stays in place.
        if (oldVersion == 7) {
            schema.get("MediaStream")
                    .addIndex("name")
                    .addRealmListField("categories", schema.get("Category"))
                    .transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Only get existing relationship
                    DynamicRealmObject category = obj.getObject("category");

                    // Put this old relationship into new relationship
                    if (category != null) {
                        // Categories with no or an empty name are not copied into the list.
                        if (category.getString("name") != null && !category.getString("name").isEmpty()) {
                            obj.getList("categories").add(category);
                        }
                    }
                }
            });

            oldVersion++;
        }

        /**
         * Update old uncategorized ones to uncategorized
         */
        if (oldVersion == 8) {
            // The primary key is dropped so id values can be rewritten, then added back; adding it
            // again needs the ids to be unique, which holds while at most one category name
            // matches.
            schema.get("Category")
                    .addIndex("name")
                    .removePrimaryKey()
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            String name = obj.getString("name");
                            if (name != null && !name.isEmpty()) {
                                // Case-insensitive, so uncategorized and UNCATEGORIZED also match;
                                // null or empty names are skipped.
                                if (name.equalsIgnoreCase("Uncategorized")) {
                                    obj.setString("id", "uncategorized");
                                }
                            }
                        }
                    })
            .addPrimaryKey("id");

            oldVersion++;
        }


        /**
         * Add external_id, and bitrate and duration
         */
        if (oldVersion == 9) {
            schema.get("MediaStream")
                    .addField("external_id", String.class)
                    .addField("bitrate", int.class)
                    .addField("duration", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Every row with a draft value is reset to false, so a database
                            // migrated through this block enters step 11 with draft false
                            // everywhere and gets state 0.
                            Boolean draft = obj.get("draft");
                            if (draft != null) {
                                obj.setBoolean("draft", false);
                            }
                        }

                    });

            oldVersion++;
        }


        if (oldVersion == 10) {
            // These columns keep the same names as MediaStream's Java fields, which carry no
            // @RealmField.
            schema.get("MediaStream")
                    .addField("size", long.class)
                    .addField("probeResult", String.class)
                    .addField("ticket", String.class)
                    .addField("screenshot", String.class);

            oldVersion++;
        }


        /**
         * Add recorded streams
         * Convert boolean draft to state
         * Remove boolean draft field
         */
        if (oldVersion == 11) {
            // recorded_streams links MediaStream rows to other rows of the same table; state is
            // the column MediaStream maps to kind.
            schema.get("MediaStream")
                    .addRealmListField("recorded_streams", schema.get("MediaStream"))
                    .addField("state", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // The transform reads draft before the chained removeField drops it,
                            // so this order is required; true becomes 1 (DRAFT_ON) and false 0
                            // (DRAFT_OFF).
                            Boolean draft = obj.get("draft");
                            if (draft != null) {
                                if (draft) {
                                    obj.setInt("state", MediaStream.DRAFT_ON);
                                } else {
                                    obj.setInt("state", MediaStream.DRAFT_OFF);
                                }
                            }
                        }
                    })
                    .removeField("draft");

            oldVersion++;
        }

    }
}
