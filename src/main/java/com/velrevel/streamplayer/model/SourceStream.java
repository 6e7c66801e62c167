/*
 * Realm model of a source entry that MediaStream lists through its source_stream column, holding a
 * key, name, URI, update time, three flags and two int codes. Its column names match those created
 * by migration step 6.
 */
package com.velrevel.streamplayer.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.util.Date;

public class SourceStream extends RealmObject {

    /**
     * No setter exists for the key, so it can only be read here.
     */
    @PrimaryKey
    private String id;

    private String name;

    private String uri;

    /**
     * Column name updated_at, matching MediaStream's updated_at column.
     */
    @RealmField(name = "updated_at")
    private Date updatedAt;

    private boolean selected;

    /**
     * Stored in is_category; a boolean flag, not a link to a Category row.
     */
    @RealmField(name = "is_category")
    private boolean category;

    private int kind;

    private int method;

    /**
     * Stored in is_refreshing, matching the column created in migration step 6.
     */
    @RealmField(name = "is_refreshing")
    private boolean refreshing;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCategory() {
        return category;
    }

    public void setCategory(boolean category) {
        this.category = category;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }
}
