package com.belrivio.implayer.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A movie's saved watch progress in the Realm "progress" store, one per movie name. The player fills it
 * through the setters below (their obfuscated names are the ones it calls) and upserts it.
 */
public class WatchProgress extends RealmObject {

    @PrimaryKey
    private String name;
    private int percentage;
    private long position;

    public WatchProgress() {
    }

    /** Sets the movie name, the key. */
    public void M1(String name) {
        this.name = name;
    }

    /** Sets the watched percentage. */
    public void O1(int percentage) {
        this.percentage = percentage;
    }

    /** Sets the position in milliseconds. */
    public void P1(long position) {
        this.position = position;
    }
}
