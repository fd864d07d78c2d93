package com.belrivio.implayer.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A movie's saved watch progress in the Realm "progress" store, one per movie name. The player fills it
 * through the setters below and upserts it.
 */
public class WatchProgress extends RealmObject {

    @PrimaryKey
    private String name;
    private int percentage;
    private long position;

    public WatchProgress() {
    }

    /** Sets the movie name, the key. */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets the watched percentage. */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    /** Sets the position in milliseconds. */
    public void setPosition(long position) {
        this.position = position;
    }
}
