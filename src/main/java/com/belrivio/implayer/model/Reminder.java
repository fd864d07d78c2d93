package com.belrivio.implayer.model;

/**
 * One program reminder: channel, program, start time in epoch millis and whether it was canceled.
 * Equality is identity, so a list removes exactly this object.
 */
public class Reminder {
    private final String channelName;
    private final String programName;
    private final long time;
    private final String actionId;
    private boolean canceled;
    private String logo = "";
    private int id;

    public Reminder(String channelName, String programName, long time, String actionId) {
        this.channelName = channelName;
        this.programName = programName;
        this.time = time;
        this.actionId = actionId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    public long getTime() {
        return time;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
