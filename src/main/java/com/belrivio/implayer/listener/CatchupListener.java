package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.model.CatchupProgram;
import com.belrivio.implayer.model.Channel;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.model.NasShare;

import java.util.List;

/**
 * Callbacks of the catch-up screen's adapters (channels, groups, dates, programs, downloads,
 * external players and NAS folders); the catch-up screen implements them.
 */
public interface CatchupListener {

    /** A channel row gained focus (or was clicked): its programs are shown. */
    void onChannelSelected(boolean hasFocus, Channel channel);

    /** Whether a channel row holds the focus. */
    void setChannelFocused(boolean hasFocus);

    void downloadProgram(CatchupProgram program);

    void playCatchup(CatchupProgram program);

    void deleteDownload(DownloadItem item);

    void playDownload(DownloadItem item);

    /** A group row (0 = all channels) was chosen. */
    void onGroupSelected(int position);

    void onPlayerChosen(PackageInfo packageInfo);

    /** A date row was chosen: the programs of that date. */
    void onDaySelected(List<CatchupProgram> programs);

    void onNasDirectorySelected(NasShare share);

    void onNasTestRequested(NasShare share);
}
