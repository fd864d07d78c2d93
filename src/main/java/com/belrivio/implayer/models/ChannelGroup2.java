package com.belrivio.implayer.models;

import java.util.List;

/**
 * One home-screen channel of "<nickname>_leanback_channels.json": its name, provider id, programs
 * and the profile it belongs to.
 */
public class ChannelGroup2 {

    private final String name;
    private final long id;
    private List<ChannelGroup3> programs;
    private final String nickname;

    public ChannelGroup2(String name, long id, List<ChannelGroup3> programs, String nickname) {
        this.name = name;
        this.id = id;
        this.programs = programs;
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public List<ChannelGroup3> getPrograms() {
        return programs;
    }

    public void setPrograms(List<ChannelGroup3> programs) {
        this.programs = programs;
    }
}
