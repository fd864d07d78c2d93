package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.model.Subtitle;

/**
 * Callbacks of the player's adapters: a subtitle picked in the subtitle list, or an external
 * player picked in the external-player dialog.
 */
public interface PlayerSelectionListener {

    void loadSubtitle(Subtitle subtitle);

    void launchExternalPlayer(PackageInfo packageInfo, String url);
}
