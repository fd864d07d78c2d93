package com.belrivio.implayer.model.tv;

import com.orm.SugarRecord;

/**
 * A Sugar table row: the id of one preview program of the "Downloaded Catch-Up" home-screen
 * channel, so the programs can be deleted before the channel is rebuilt.
 */
public class CatchupRecord extends SugarRecord {

    private long programId;
    private String channelName;

    /** For Sugar, which makes the rows it reads with this. */
    public CatchupRecord() {
    }

    public CatchupRecord(long programId, String channelName) {
        this.programId = programId;
        this.channelName = channelName;
    }

    public long getProgramId() {
        return programId;
    }
}
