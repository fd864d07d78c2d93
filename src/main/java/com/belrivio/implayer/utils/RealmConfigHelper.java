package com.belrivio.implayer.utils;

import io.realm.RealmConfiguration;

/**
 * The Realm configuration named "progress", the one PlayerActivity opens itself, so that the series
 * screen reads the progress the player saves.
 */
public class RealmConfigHelper {

    private RealmConfigHelper() {
    }

    public static RealmConfiguration getConfig() {
        return new RealmConfiguration.Builder().name("progress").build();
    }
}
