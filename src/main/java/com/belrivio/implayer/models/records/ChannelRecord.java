package com.belrivio.implayer.models.records;

import com.orm.SugarRecord;

/**
 * One preview program of the "Downloaded TV Series" home-screen channel (a Sugar table): its
 * program id in the TV provider and the series it shows, so the programs can be removed again.
 */
public class ChannelRecord extends SugarRecord {

    private long programId;
    private String channelName;

    /** For Sugar, which makes the records it reads. */
    public ChannelRecord() {
    }

    public ChannelRecord(long programId, String channelName) {
        this.programId = programId;
        this.channelName = channelName;
    }

    public long getProgramId() {
        return programId;
    }
}
