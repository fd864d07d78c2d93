package com.belrivio.implayer.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One episode's saved watch progress in the Realm "progress" store, keyed by the episode name the
 * player builds. PlayerActivity writes it through the setters; SeriesActivityApple reads it back by
 * seriesName through the getters.
 */
public class EpisodeProgress extends RealmObject {

    private String seriesName;
    @PrimaryKey
    private String episodeName;
    private int episode;
    private int season;
    private int progress;
    private long progressInMills;

    public EpisodeProgress() {
    }

    /** Sets the series name. */
    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    /** Sets the episode name, the key. */
    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    /** Sets the episode index. */
    public void setEpisode(int episode) {
        this.episode = episode;
    }

    /** Sets the season index. */
    public void setSeason(int season) {
        this.season = season;
    }

    /** Sets the watched percentage. */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** Sets the position in milliseconds. */
    public void setProgressInMills(long progressInMills) {
        this.progressInMills = progressInMills;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public int getEpisode() {
        return episode;
    }

    public int getSeason() {
        return season;
    }

    public int getProgress() {
        return progress;
    }

    public long getProgressInMills() {
        return progressInMills;
    }
}
