package com.belrivio.implayer.models;

import java.util.List;

/**
 * One preview program of a home-screen channel, as kept in "<nickname>_leanback_channels.json":
 * its provider id and three lists stored beside it.
 */
public class LeanbackProgram {

    private final long programId;
    private final List<String> titles;
    private final List<Long> nextPrograms;
    private final List<Long> transportStreamIds;

    public LeanbackProgram(long programId, List<String> titles, List<Long> nextPrograms, List<Long> transportStreamIds) {
        this.programId = programId;
        this.titles = titles;
        this.nextPrograms = nextPrograms;
        this.transportStreamIds = transportStreamIds;
    }

    public long getProgramId() {
        return programId;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<Long> getNextPrograms() {
        return nextPrograms;
    }

    public List<Long> getTransportStreamIds() {
        return transportStreamIds;
    }
}
