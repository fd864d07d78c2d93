/*
 * The five constructor values are final; everything else starts as "", false or 0 and is filled in
 * through setters. The start and end Calendars are kept by reference, so changing the object a
 * getter returns changes this recording's times. stopped and canceled are separate flags that are
 * set independently; the class does not keep them exclusive. file is set by setFile, while
 * fileName and the NAS fields are set only by setNasInfo.
 */
package com.belrivio.implayer.model;

import java.util.Calendar;

/**
 * One scheduled or made recording: channel, program, start and end, its state (canceled before
 * the start, stopped after it) and where the file is, a local path or a NAS share. Equality is
 * identity, so a list removes exactly this object.
 */
public class Recording {
    private final String channelName;
    private final String programName;
    private final String actionId;
    private final Calendar startCalendar;
    private final Calendar endCalendar;
    /**
     * Both flags are false at construction, so a new recording is neither canceled nor stopped.
     */
    private boolean stopped;
    private boolean canceled;
    private String file = "";
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String logo = "";
    private String desc = "";
    private boolean nas;
    private String nasDomain = "";
    private String nasHostname = "";
    private String nasShareName = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasFolder = "";
    /**
     * Only setNasInfo sets this, so a recording that never goes through it keeps "" here.
     */
    private String fileName = "";

    public Recording(String channelName, String programName, String actionId, Calendar startCalendar, Calendar endCalendar) {
        this.channelName = channelName;
        this.programName = programName;
        this.actionId = actionId;
        this.startCalendar = startCalendar;
        this.endCalendar = endCalendar;
    }

    /**
     * Marks the recording as stored on a NAS share, in folder\fileName, reached with these
     * connection details.
     */
    public void setNasInfo(String domain, String hostname, String shareName, String username, String password, String folder, String fileName) {
        // The parameter order is domain, hostname, shareName, username, password, folder,
        // fileName, unlike DownloadItem.setNas. Swapping two strings compiles but stores them in
        // the wrong fields. The call also sets nas to true, and nothing sets it back.
        this.nas = true;
        this.nasDomain = domain;
        this.nasHostname = hostname;
        this.nasShareName = shareName;
        this.nasUsername = username;
        this.nasPassword = password;
        this.nasFolder = folder;
        this.fileName = fileName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    public String getActionId() {
        return actionId;
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public Calendar getEndCalendar() {
        return endCalendar;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isNas() {
        return nas;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasShareName() {
        return nasShareName;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasFolder() {
        return nasFolder;
    }

    public String getFileName() {
        return fileName;
    }
}
