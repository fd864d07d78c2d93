package com.belrivio.implayer.models;

/**
 * A trailer source: a YouTube key with its source and name, or a TMDB search hit (its id).
 */
public class ContentSource {

    private String id = "";
    private String source = "";
    private String key = "";
    private String name = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
