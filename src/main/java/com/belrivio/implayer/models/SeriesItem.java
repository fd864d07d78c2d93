package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One series of a provider list: its name, plot, cast, genre, cover and Emby poster. Passed to the
 * player in the "series_data" extra for the info panel. Strings are never null.
 */
public class SeriesItem implements Parcelable {

    private String name;
    private String plot;
    private String cast;
    private String genre;
    private String cover;
    private String embyPoster;

    public SeriesItem(String name, String plot, String cast, String genre, String cover, String embyPoster) {
        this.name = orEmpty(name);
        this.plot = orEmpty(plot);
        this.cast = orEmpty(cast);
        this.genre = orEmpty(genre);
        this.cover = orEmpty(cover);
        this.embyPoster = orEmpty(embyPoster);
    }

    /** Copies every field of other. */
    public SeriesItem(SeriesItem other) {
        this(other.name, other.plot, other.cast, other.genre, other.cover, other.embyPoster);
    }

    protected SeriesItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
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

    public String getCover() {
        return cover;
    }

    /** The Emby poster URL. */
    public String z() {
        return embyPoster;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(plot);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(cover);
        dest.writeString(embyPoster);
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
