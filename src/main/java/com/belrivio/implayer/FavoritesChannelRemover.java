package com.belrivio.implayer;

/** Removes the series favorites channel from the home screen and saves the channel list. */
public class FavoritesChannelRemover implements Runnable {

    private final SeriesActivityApple activity;

    public FavoritesChannelRemover(SeriesActivityApple activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeFavoritesChannel();
        activity.saveChannelList();
    }
}
