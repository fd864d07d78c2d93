/*
 * Keeps one episode's fixed fields, made never null by both constructors, together with its watch
 * progress, which is the only state that changes after construction. As a Parcelable it is written
 * by writeToParcel and rebuilt through CREATOR, which calls the Parcel constructor, so those two
 * must list the fields in the same order and with the same types.
 */
package com.belrivio.implayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series: its provider id and container extension (Xtream), its direct link
 * (Plex, Emby), its season label and the saved watch progress. Passed to the player in the
 * "episode_list" extra.
 */
public class Episode implements Parcelable {

    private final String episodeId;
    private final String title;
    private final String containerExtension;
    private final String season;
    private final String directSource;
    /**
     * Both progress fields start at 0 and are set apart from each other; nothing here keeps them
     * in step.
     */
    private int progress;
    private long progressInMills;

    public Episode(String episodeId, String title, String containerExtension, String season, String directSource) {
        this.episodeId = orEmpty(episodeId);
        this.title = orEmpty(title);
        this.containerExtension = orEmpty(containerExtension);
        this.season = orEmpty(season);
        this.directSource = orEmpty(directSource);
    }

    /**
     * Reads the five strings, then the int, then the long, in writeToParcel's order; a change to
     * one side without the other shifts every later value. orEmpty keeps the never-null rule even
     * for a parcel holding a null string.
     */
    protected Episode(Parcel in) {
        episodeId = orEmpty(in.readString());
        title = orEmpty(in.readString());
        containerExtension = orEmpty(in.readString());
        season = orEmpty(in.readString());
        directSource = orEmpty(in.readString());
        progress = in.readInt();
        progressInMills = in.readLong();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    /** The season label as the provider gives it (e.g. "2"); never null. */
    public String getSeason() {
        return season;
    }

    public String getDirectSource() {
        return directSource;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getProgressInMills() {
        return progressInMills;
    }

    public void setProgressInMills(long progressInMills) {
        this.progressInMills = progressInMills;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(episodeId);
        dest.writeString(title);
        dest.writeString(containerExtension);
        dest.writeString(season);
        dest.writeString(directSource);
        dest.writeInt(progress);
        dest.writeLong(progressInMills);
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            // Elements of the new array are all null until the framework fills them.
            return new Episode[size];
        }
    };
}
