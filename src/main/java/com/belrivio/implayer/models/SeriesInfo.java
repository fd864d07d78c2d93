package com.belrivio.implayer.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A series' seasons: its provider id, name, plot, cover, poster and backdrop, the stream link
 * built for it, and one list of episodes per season. A new one has no seasons and empty Strings.
 */
public class SeriesInfo {
    private String seriesId = "";
    private String name = "";
    private String plot = "";
    private String cover = "";
    private String poster = "";
    private String backdrop = "";
    private String streamUrl = "";
    private final List<List<Episode>> seasons = new ArrayList<>();

    public SeriesInfo() {
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = orEmpty(seriesId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = orEmpty(name);
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = orEmpty(plot);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = orEmpty(cover);
    }

    public void setPoster(String poster) {
        this.poster = orEmpty(poster);
    }

    public String getBackdrop() {
        return backdrop;
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = orEmpty(backdrop);
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = orEmpty(streamUrl);
    }

    /** One list per season, in the order the seasons first appeared; element i is a List of Episode. */
    public List<List<Episode>> getSeasons() {
        return seasons;
    }

    /**
     * Replaces the seasons with the episodes of a flat list grouped by Episode.getSeason(): one
     * list per distinct season, in order of first appearance, each keeping the episodes' order.
     */
    public void setSeasons(List<Episode> episodes) {
        Map<String, List<Episode>> bySeason = new LinkedHashMap<>();
        for (Episode episode : episodes) {
            List<Episode> season = bySeason.get(episode.getSeason());
            if (season == null) {
                season = new ArrayList<>();
                bySeason.put(episode.getSeason(), season);
            }
            season.add(episode);
        }
        seasons.clear();
        seasons.addAll(bySeason.values());
    }
}
