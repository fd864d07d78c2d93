package com.belrivio.implayer;

/** Builds the "Downloaded TV Series" home-screen channel with one program per download. */
public class DownloadsChannelCreator implements Runnable {

    private final SeriesActivityApple activity;

    public DownloadsChannelCreator(SeriesActivityApple activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.buildDownloadsChannel();
    }
}
