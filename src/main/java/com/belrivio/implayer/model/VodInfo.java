package com.belrivio.implayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A movie's details: id, title, description, cast, genre, release date, cover and backdrop, the
 * Emby poster, the video codec and size, and the stream link built for it. Passed to the player in
 * the "vod_info" extra. Strings are never null (empty when unknown).
 */
public class VodInfo implements Parcelable {

    private int id;
    private String name = "";
    private String description = "";
    private String cast = "";
    private String genre = "";
    private String releaseDate = "";
    private String cover = "";
    private String backdrop = "";
    private String embyPoster = "";
    private String codec = "";
    private int width;
    private int height;
    private String streamLink = "";

    /** An empty movie: id 0 and every String empty. */
    public VodInfo() {
    }

    public VodInfo(int id, String name, String description, String cast, String genre, String releaseDate,
                   String cover, String backdrop, String embyPoster, String codec, int width, int height) {
        this.id = id;
        this.name = orEmpty(name);
        this.description = orEmpty(description);
        this.cast = orEmpty(cast);
        this.genre = orEmpty(genre);
        this.releaseDate = orEmpty(releaseDate);
        this.cover = orEmpty(cover);
        this.backdrop = orEmpty(backdrop);
        this.embyPoster = orEmpty(embyPoster);
        this.codec = orEmpty(codec);
        this.width = width;
        this.height = height;
    }

    protected VodInfo(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
        streamLink = orEmpty(in.readString());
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

    public String getDescription() {
        return description;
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

    public String getCover() {
        return cover;
    }

    public String getBackdrop() {
        return backdrop;
    }

    public String getStreamLink() {
        return streamLink;
    }

    public void setStreamLink(String streamLink) {
        this.streamLink = orEmpty(streamLink);
    }

    /** The Emby poster URL. */
    public String getEmbyPoster() {
        return embyPoster;
    }

    /** The video codec name. */
    public String getCodec() {
        return codec;
    }

    /** The video height in pixels, 0 when unknown. */
    public int getHeight() {
        return height;
    }

    /** The video width in pixels, 0 when unknown. */
    public int getWidth() {
        return width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(cast);
        dest.writeString(genre);
        dest.writeString(releaseDate);
        dest.writeString(cover);
        dest.writeString(backdrop);
        dest.writeString(embyPoster);
        dest.writeString(codec);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(streamLink);
    }

    public static final Creator<VodInfo> CREATOR = new Creator<VodInfo>() {
        @Override
        public VodInfo createFromParcel(Parcel in) {
            return new VodInfo(in);
        }

        @Override
        public VodInfo[] newArray(int size) {
            return new VodInfo[size];
        }
    };
}
