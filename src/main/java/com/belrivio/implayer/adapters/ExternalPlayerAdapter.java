package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.listener.CatchupListener;

import java.util.List;

/**
 * The external-player list of the catch-up settings: one focusable row per installed video app
 * (icon and label). Clicking a row hands that app to the listener.
 */
public class ExternalPlayerAdapter extends PackageListAdapter {

    public ExternalPlayerAdapter(List<PackageInfo> packages, Context context, CatchupListener listener) {
        super(packages, context, listener::onPlayerChosen);
    }
}
