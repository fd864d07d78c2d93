package com.belrivio.implayer;

/**
 * Builds the catch-up screen's "Downloaded Catch-Up" home-screen channel; run on a background
 * thread.
 */
public class ChannelCreator implements Runnable {

    private final CatchupActivity activity;

    public ChannelCreator(CatchupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.publishTvChannel();
    }
}
