package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.SeriesEventListener;

import java.util.List;

/**
 * The external-player list of the series screens: one focusable row per installed video app
 * (icon and label). Clicking a row hands that app and the episode link to the listener.
 */
public class ExternalPlayersAdapter extends PackageListAdapter {

    public ExternalPlayersAdapter(List<PackageInfo> packages, String link, Context context, SeriesEventListener listener) {
        super(packages, context, packageInfo -> listener.playWithPackage(packageInfo, link));
    }
}
