/*
 * Pairs a home-screen channel's name, id and owning profile nickname with its programs; unlike the
 * other models, nothing here replaces a null String with empty.
 */
package com.belrivio.implayer.models;

import java.util.List;

/**
 * One home-screen channel of "<nickname>_leanback_channels.json": its name, provider id, programs
 * and the profile it belongs to.
 */
public class LeanbackChannel {

    private final String name;
    private final long id;
    private List<LeanbackProgram> programs;
    private final String nickname;

    public LeanbackChannel(String name, long id, List<LeanbackProgram> programs, String nickname) {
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

    public List<LeanbackProgram> getPrograms() {
        return programs;
    }

    /**
     * Stores the given list itself, not a copy, so later changes through either reference are seen
     * by both.
     */
    public void setPrograms(List<LeanbackProgram> programs) {
        this.programs = programs;
    }
}
