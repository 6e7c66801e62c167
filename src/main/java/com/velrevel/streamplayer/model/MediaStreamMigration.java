package com.velrevel.streamplayer.model;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Each step upgrades exactly one version and then increments oldVersion. The following if blocks
 * then run in order, so an old database passes through every later step. New steps must go at the
 * end and follow the same pattern.
 */
public class MediaStreamMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Steps are checked one after another with no else, so falling through from one to the
        // next is intended.
        if (oldVersion == 1) {
            schema.a("MediaStream")
                    .c("url")
                    .a("isOnline", "online")
                    .a("selected", boolean.class, FieldAttribute.INDEXED)
                    .a("draft", boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.a("MediaStream")
                    .a("online", "external")
                    .a("favorite", boolean.class, FieldAttribute.INDEXED)
                    .a("play_counter", int.class)
                    .a("cached", boolean.class, FieldAttribute.INDEXED)
                    .a("cached_name", String.class)
                    .a("deleted", boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }

        if (oldVersion == 3) {
            schema.b("Category")
                    .a("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .a("name", String.class)
                    .a("selected", boolean.class)
                    .a("deleted", boolean.class);

            schema.a("MediaStream") // Update relationship with newly created table
                    .a("category", schema.a("Category"));

            oldVersion++;
        }

        if (oldVersion == 4) {
            schema.a("MediaStream")
                    .a("local_media", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 5) {
            RealmObjectSchema mediaStreamSchema = schema.a("MediaStream");
            mediaStreamSchema
                    .a("need_parsing", boolean.class, FieldAttribute.INDEXED)
                    .a("real_url", String.class)
                    .a("format_id", String.class)
                    .a("allow_cached", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.a("MediaStream")
                    .a("working_player", int.class)
                    .a("expired_recheck", int.class)
                    .a("extracted_at", Date.class)
                    .a("updated_at", Date.class)
                    .a("created_at", Date.class);

            RealmObjectSchema sourceStreamSchema = schema.b("SourceStream")
                    .a("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .a("name", String.class)
                    .a("uri", String.class)
                    .a("updated_at", Date.class)
                    .a("selected", boolean.class)
                    .a("is_category", boolean.class)
                    .a("kind", int.class)
                    .a("method", int.class)
                    .a("is_refreshing", boolean.class);

            schema.a("MediaStream")
                    .b("source_stream", sourceStreamSchema);

            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.a("MediaStream")
                    .c("name")
                    .b("categories", schema.a("Category"))
                    .a(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Only get existing relationship
                    DynamicRealmObject category = obj.c("category");

                    // Put this old relationship into new relationship
                    if (category != null) {
                        // Categories with an empty name are not copied into the list.
                        if (!category.b("name").isEmpty()) {
                            obj.d("categories").a(category);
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
            schema.a("Category")
                    .c("name")
                    .d()
                    .a(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // A null or empty name leaves the row unchanged. Only a name equal to
                            // "Uncategorized" in any letter case gets the fixed id
                            // "uncategorized".
                            String name = obj.b("name");
                            if (name != null && !name.isEmpty()) {
                                if (name.equalsIgnoreCase("Uncategorized")) {
                                    obj.a("id", "uncategorized");
                                }
                            }
                        }
                    })
            .d("id");

            oldVersion++;
        }


        /**
         * Add external_id, and bitrate and duration
         */
        if (oldVersion == 9) {
            schema.a("MediaStream")
                    .a("external_id", String.class)
                    .a("bitrate", int.class)
                    .a("duration", int.class)
                    .a(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Only rows where draft is non-null are reset to false. After this
                            // step every such row is a non-draft.
                            Boolean draft = obj.a("draft");
                            if (draft != null) {
                                obj.a("draft", false);
                            }
                        }

                    });

            oldVersion++;
        }


        if (oldVersion == 10) {
            schema.a("MediaStream")
                    .a("size", long.class)
                    .a("probeResult", String.class)
                    .a("ticket", String.class)
                    .a("screenshot", String.class);

            oldVersion++;
        }


        /**
         * Add recorded streams
         * Convert boolean draft to state
         * Remove boolean draft field
         */
        if (oldVersion == 11) {
            schema.a("MediaStream")
                    .b("recorded_streams", schema.a("MediaStream"))
                    .a("state", int.class)
                    .a(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // true is stored as state 1 and false as 0. A null draft leaves state
                            // at its default.
                            Boolean draft = obj.a("draft");
                            if (draft != null) {
                                if (draft) {
                                    obj.a("state", MediaStream.DRAFT_ON);
                                } else {
                                    obj.a("state", MediaStream.DRAFT_OFF);
                                }
                            }
                        }
                    })
                    .a("draft");

            oldVersion++;
        }

    }
}
