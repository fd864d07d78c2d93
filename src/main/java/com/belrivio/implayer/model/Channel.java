package com.belrivio.implayer.model;

/**
 * One live channel that has catch-up (an archive): its Xtream stream id or Stalker channel id,
 * name, logo and category; the group name is set when the channels are grouped.
 */
public class Channel {

    private final String streamId;
    private final String stalkerId;
    private final String name;
    private final String logo;
    private final String categoryId;
    private String groupName = "";

    /** streamId is the Xtream stream id, stalkerId the portal's channel id; the other one is "". */
    public Channel(String streamId, String stalkerId, String name, String logo, String categoryId) {
        this.streamId = streamId;
        this.stalkerId = stalkerId;
        this.name = name;
        this.logo = logo;
        this.categoryId = categoryId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStalkerId() {
        return stalkerId;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
