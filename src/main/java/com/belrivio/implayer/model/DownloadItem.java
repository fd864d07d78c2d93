/*
 * The six constructor values are fixed. Channel, artwork, season, episode and NAS details are
 * filled in afterwards through setters and stay "" until then. setNas sets every NAS field and the
 * flag at once, and nothing clears the flag again. isCompleted looks only at the local path, never
 * at the NAS fields.
 */
package com.belrivio.implayer.model;

import java.io.File;

/**
 * One download (a catch-up program or a series episode), kept in the screens' download lists:
 * a local file, or a file on a NAS share.
 */
public class DownloadItem {

    private final String fileName;
    private final long startInMills;
    private final String title;
    private final String description;
    private final int downloadId;
    private final String path;
    /**
     * Display fields default to "" rather than null, so the getters return "" until a setter gives
     * them a value.
     */
    private String channelName = "";
    private String channelLogo = "";
    private String background = "";
    private String season = "";
    private String episode = "";
    private boolean nas;
    /**
     * Empty until setNas is called; isNas stays false until then.
     */
    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasShareName = "";

    public DownloadItem(String fileName, long startInMills, String title, String description, int downloadId, String path) {
        this.fileName = fileName;
        this.startInMills = startInMills;
        this.title = title;
        this.description = description;
        this.downloadId = downloadId;
        this.path = path;
    }

    /**
     * For items without a start time or a separate title, start becomes 0 and the title is the
     * file name. For example, ("ep.mp4", "d", 3, "/x/ep.mp4") gives the title "ep.mp4".
     */
    public DownloadItem(String fileName, String description, int downloadId, String path) {
        this(fileName, 0, fileName, description, downloadId, path);
    }

    /** Marks the download as stored on a NAS share. */
    public void setNas(String hostname, String domain, String folder, String username, String password, String shareName) {
        // The parameter order here is hostname, domain, folder, username, password, shareName,
        // which differs from Recording.setNasInfo. Swapped strings still compile but land in the
        // wrong fields.
        nas = true;
        nasHostname = hostname;
        nasDomain = domain;
        nasFolder = folder;
        nasUsername = username;
        nasPassword = password;
        nasShareName = shareName;
    }

    /** A local download is complete once its file is there. */
    public boolean isCompleted() {
        // The null check returns false before any file is touched. File.isFile is false for a
        // missing path or a folder, and the nas flag plays no part.
        return path != null && new File(path).isFile();
    }

    public String getFileName() {
        return fileName;
    }

    public long getStartInMills() {
        return startInMills;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getPath() {
        return path;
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

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public boolean isNas() {
        return nas;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasFolder() {
        return nasFolder;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasShareName() {
        return nasShareName;
    }
}
