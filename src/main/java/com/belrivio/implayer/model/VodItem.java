package com.belrivio.implayer.model;

import java.util.Comparator;

/**
 * One movie of a provider list: its stream id, name, poster, category, container extension,
 * rating and time added, and (for Plex, where the list already carries them) its details. Strings
 * are never null.
 */
public class VodItem {
    private final int id;
    private final String name;
    private final String streamIcon;
    private final String categoryId;
    private final String extension;
    private final double rating;
    private final long added;
    private final VodInfo vodInfo;
    private String categoryName = "";

    /**
     * added is the time the provider added the movie, in seconds; vodInfo may be null (the
     * details are then an empty VodInfo).
     */
    public VodItem(int id, String name, String streamIcon, String categoryId, String extension, double rating,
                   long added, VodInfo vodInfo) {
        this.id = id;
        this.name = orEmpty(name);
        this.streamIcon = orEmpty(streamIcon);
        this.categoryId = orEmpty(categoryId);
        this.extension = orEmpty(extension);
        this.rating = rating;
        this.added = added;
        this.vodInfo = vodInfo == null ? new VodInfo() : vodInfo;
    }

    /** Copies every field of other (the details object is shared). */
    public VodItem(VodItem other) {
        this(other.id, other.name, other.streamIcon, other.categoryId, other.extension, other.rating, other.added,
                other.vodInfo);
        categoryName = other.categoryName;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = orEmpty(categoryName);
    }

    public String getExtension() {
        return extension;
    }

    public VodInfo getVodInfo() {
        return vodInfo;
    }

    /**
     * The sort order for a mode: 0 name A to Z, 1 name Z to A, 2 best rating first, 3 most
     * recently added first. Names compare without case.
     */
    public Comparator<VodItem> getComparator(int mode) {
        switch (mode) {
            case 1:
                return (a, b) -> b.name.compareToIgnoreCase(a.name);
            case 2:
                return (a, b) -> Double.compare(b.rating, a.rating);
            case 3:
                return (a, b) -> Long.compare(b.added, a.added);
            default:
                return (a, b) -> a.name.compareToIgnoreCase(b.name);
        }
    }
}
