package com.belrivio.implayer.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.VodListener;
import com.belrivio.implayer.adapters.PackageListAdapter;

import java.util.List;

/**
 * The movies screen's player chooser: one row per installed video app. Clicking a row hands that
 * app and the movie's url to the listener.
 */
public class LaunchedPlayer extends PackageListAdapter {

    public LaunchedPlayer(List<PackageInfo> packages, String url, Context context, VodListener listener) {
        super(packages, context, packageInfo -> listener.onPlayerChosen(packageInfo, url));
    }
}
