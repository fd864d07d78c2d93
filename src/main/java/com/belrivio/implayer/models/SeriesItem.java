package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * One series of a provider list: its id, name, plot, cast, genre, release date, rating, cover and
 * backdrop, category, last change time, container extension and YouTube trailer key, and where it
 * is found on Plex (the path of its episode list) or Emby (its id and poster). Passed to the player
 * in the "series_data" extra for the info panel. Strings are never null.
 */
public class SeriesItem implements Parcelable {

    private final int id;
    private final String name;
    private final String plot;
    private final String cast;
    private final String genre;
    private final String releaseDate;
    private final int rating;
    private final String cover;
    private final String backdropPath;
    private final String categoryId;
    private final long lastModified;
    private final String containerExtension;
    private final String youtubeTrailer;
    private final String plexKey;
    private final String embyId;
    private final String embyPoster;
    private String categoryName = "";
    private String originalCategory = "";

    /**
     * lastModified is in seconds; plexKey is the server path of the series' episode list (e.g.
     * "/library/metadata/7/allLeaves"), empty for other sources.
     */
    public SeriesItem(int id, String name, String plot, String cast, String genre, String releaseDate, int rating,
                      String cover, String backdropPath, String categoryId, long lastModified,
                      String containerExtension, String youtubeTrailer, String plexKey, String embyId,
                      String embyPoster) {
        this.id = id;
        this.name = orEmpty(name);
        this.plot = orEmpty(plot);
        this.cast = orEmpty(cast);
        this.genre = orEmpty(genre);
        this.releaseDate = orEmpty(releaseDate);
        this.rating = rating;
        this.cover = orEmpty(cover);
        this.backdropPath = orEmpty(backdropPath);
        this.categoryId = orEmpty(categoryId);
        this.lastModified = lastModified;
        this.containerExtension = orEmpty(containerExtension);
        this.youtubeTrailer = orEmpty(youtubeTrailer);
        this.plexKey = orEmpty(plexKey);
        this.embyId = orEmpty(embyId);
        this.embyPoster = orEmpty(embyPoster);
    }

    /** A series with only the fields of the player's info panel set. */
    public SeriesItem(String name, String plot, String cast, String genre, String cover, String embyPoster) {
        this(0, name, plot, cast, genre, "", 0, cover, "", "", 0, "", "", "", "", embyPoster);
    }

    /** Copies every field of other. */
    public SeriesItem(SeriesItem other) {
        this(other.id, other.name, other.plot, other.cast, other.genre, other.releaseDate, other.rating, other.cover,
                other.backdropPath, other.categoryId, other.lastModified, other.containerExtension,
                other.youtubeTrailer, other.plexKey, other.embyId, other.embyPoster);
        categoryName = other.categoryName;
        originalCategory = other.originalCategory;
    }

    protected SeriesItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
        categoryName = orEmpty(in.readString());
        originalCategory = orEmpty(in.readString());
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

    public String getPlot() {
        return plot;
    }

    public String getCast() {
        return cast;
    }

    public String getGenre() {
        return genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /** The rating out of 10, rounded. */
    public int getRating() {
        return rating;
    }

    public String getCover() {
        return cover;
    }

    public String getBackdropPath() {
        return backdropPath;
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

    /** The provider's own category name, kept where a copy's category name is changed. */
    public void setOriginalCategory(String originalCategory) {
        this.originalCategory = orEmpty(originalCategory);
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getYoutubeTrailer() {
        return youtubeTrailer;
    }

    public String getPlexKey() {
        return plexKey;
    }

    public String getEmbyId() {
        return embyId;
    }

    /** The Emby poster URL. */
    public String getEmbyPoster() {
        return embyPoster;
    }

    /**
     * The sort order for a mode: 0 name A to Z, 1 name Z to A, 3 most recently changed first.
     * Names compare without case; any other mode is A to Z.
     */
    public Comparator<SeriesItem> getComparator(int mode) {
        switch (mode) {
            case 1:
                return (a, b) -> b.name.compareToIgnoreCase(a.name);
            case 3:
                return (a, b) -> Long.compare(b.lastModified, a.lastModified);
            default:
                return (a, b) -> a.name.compareToIgnoreCase(b.name);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(plot);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        dest.writeInt(rating);
        dest.writeString(cover);
        dest.writeString(backdropPath);
        dest.writeString(categoryId);
        dest.writeLong(lastModified);
        dest.writeString(containerExtension);
        dest.writeString(youtubeTrailer);
        dest.writeString(plexKey);
        dest.writeString(embyId);
        dest.writeString(embyPoster);
        dest.writeString(categoryName);
        dest.writeString(originalCategory);
    }

    public static final Creator<SeriesItem> CREATOR = new Creator<SeriesItem>() {
        @Override
        public SeriesItem createFromParcel(Parcel in) {
            return new SeriesItem(in);
        }

        @Override
        public SeriesItem[] newArray(int size) {
            return new SeriesItem[size];
        }
    };
}
