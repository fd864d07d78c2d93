package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.NasShare;
import com.im.ghost.R;

import java.util.List;

/**
 * Rows of the catch-up screen's NAS folder picker: "share/folder" for each folder found, marked
 * when it is on the share currently saved, with a Test button (write a test file there) and a
 * Select button (download there from now on).
 */
public class DirectoryAdapter extends com.belrivio.implayer.adapter.DirectoryAdapter {

    public DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context, CatchupListener listener) {
        super(shares, currentShareName, context, listener::onNasTestRequested, listener::onNasDirectorySelected, R.string.catchup_select);
    }
}
