package com.belrivio.implayer.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.VodListener;
import com.belrivio.implayer.adapters.PackageListAdapter;

import java.util.List;

/**
 * The movies screen's default-player picker: one row per installed video app. Clicking a row
 * hands that app to the listener.
 */
public class PlayerPickerAdapter extends PackageListAdapter {

    public PlayerPickerAdapter(List<PackageInfo> packages, Context context, VodListener listener) {
        super(packages, context, listener::onPlayerPicked);
    }
}
