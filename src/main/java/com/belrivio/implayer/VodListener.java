package com.belrivio.implayer;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.model.NasShare;
import com.belrivio.implayer.model.VodItem;
import com.belrivio.implayer.models.ContentSource;
import com.github.kiulian.downloader.model.formats.VideoFormat;

import java.util.List;

/**
 * Callbacks from the movies screen's adapters (categories, items, player pickers) to the screen.
 */
public interface VodListener {

    /** An item gained focus. */
    void showItemDetails(VodItem item);

    /** An item was clicked. */
    void onItemClicked(VodItem item);

    void onItemLongPressed(VodItem item);

    void onFavoriteToggled(VodItem item, boolean isFavorite);

    void onWatchedToggled(VodItem item, boolean isWatched);

    void onDownloadClicked(DownloadItem downloadItem);

    void onVideoFetched(VideoFormat details);

    void onSourceSelected(DownloadItem downloadItem);

    void onRowChanged(int position);

    void onProgramToggled(ContentSource contentSource, boolean isSkipped);

    void onChannelChanged(NasShare share);

    void onChannelRemoved(NasShare share);

    void onItemFocused(VodItem item);

    void onPageChanged(int position);

    void onTitleChanged(String title);

    /** An app was chosen in the player chooser for url. */
    void onPlayerChosen(PackageInfo app, String url);

    /** An app was picked as the default player. */
    void onPlayerPicked(PackageInfo app);

    void onGroupsChanged(List<VodItem> hidden);

    void onTimelineClicked(LinearLayout layout, ViewGroup group, LinearLayout layout1, VodItem item);

    /** A category was chosen; position is its index in the grouped lists (0 = favorites). */
    void onCategorySelected(List<VodItem> items, int position);
}
