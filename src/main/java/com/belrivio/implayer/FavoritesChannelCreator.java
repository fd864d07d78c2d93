package com.belrivio.implayer;

import com.belrivio.implayer.models.LeanbackChannel;

/**
 * Builds the series favorites channel on the home screen, off the main thread: the new channel
 * is added to the activity's channel list, which is then saved. A failure is reported by the
 * activity itself.
 */
public class FavoritesChannelCreator implements Runnable {

    private final SeriesActivityApple activity;

    public FavoritesChannelCreator(SeriesActivityApple activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LeanbackChannel channel = activity.buildFavoritesChannel();
        if (channel != null) {
            activity.channelList.add(channel);
            activity.saveChannelList();
        }
    }
}
