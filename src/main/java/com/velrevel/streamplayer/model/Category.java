/*
 * Realm model of a category that a MediaStream links to through its category field and categories
 * list; it holds a string key, a name and selected and deleted flags, with accessors only for the
 * first three.
 */
package com.velrevel.streamplayer.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {

    /**
     * Primary key; migration step 8 rewrites it to uncategorized for the category whose name
     * matches Uncategorized in any letter case.
     */
    @PrimaryKey
    private String id;

    private String name;

    private boolean selected;

    private boolean deleted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
