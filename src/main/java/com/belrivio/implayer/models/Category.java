package com.belrivio.implayer.models;

/**
 * One provider category (Xtream category_id and category_name) or Plex library section (key and
 * title). Strings are never null.
 */
public class Category {
    private final String id;
    private final String name;

    public Category(String id, String name) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
