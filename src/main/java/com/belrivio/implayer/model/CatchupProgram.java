package com.belrivio.implayer.model;

import java.util.Calendar;

/**
 * One archived program of a channel. An Xtream program carries its catch-up link; a Stalker
 * program has no link but an archive id that the player turns into one.
 */
public class CatchupProgram {

    private final String link;
    private final String title;
    private final String description;
    private final Calendar start;
    private final Calendar end;
    private final String archiveId;
    private final boolean stalkerArchive;
    private String channelName = "";
    private String channelLogo = "";
    private boolean downloaded;

    /** An Xtream program with its catch-up link. */
    public CatchupProgram(String link, String title, String description, Calendar start, Calendar end) {
        this.link = link;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
        this.archiveId = null;
        this.stalkerArchive = false;
    }

    /** A Stalker program: archiveId is the portal's real_id (id, its program id, is not kept); no link. */
    public CatchupProgram(String title, String description, Calendar start, Calendar end, String archiveId, String id) {
        this.link = null;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
        this.archiveId = archiveId;
        this.stalkerArchive = true;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public boolean isStalkerArchive() {
        return stalkerArchive;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
