package com.belrivio.implayer;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.models.ContentSource;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesItem;
import com.github.kiulian.downloader.model.formats.VideoFormat;

import java.util.List;

/**
 * Callbacks from the series screens' adapters (category list, poster grid, seasons, episodes,
 * players, downloads, trailers) to the series screen that shows them.
 */
public interface SeriesEventListener {

    /** A list of series to show in the main grid. */
    void showSeriesGrid(List<SeriesItem> items);

    /** An episode row was clicked; episodeNumber is its 0-based index in the season. */
    void onEpisodePlay(Episode episode, int episodeNumber);

    /** Play the downloaded copy of an episode. */
    void playDownloadedEpisode(Episode episode, int episodeNumber);

    /** Download an episode. */
    void onEpisodeDownload(Episode episode, int episodeNumber);

    /** A season was chosen; season is its 0-based index. */
    void showEpisodeList(List<Episode> episodes, int season);

    /** A series took focus: fill the info panel. */
    void showSeriesDetails(SeriesItem item);

    /** Play a trailer; quickPlay plays it without asking. */
    void playTrailerLink(ContentSource trailer, boolean quickPlay);

    /** A series was clicked: open it. */
    void onSeriesSelected(SeriesItem series);

    /** An external player was picked for a link. */
    void playWithPackage(PackageInfo packageInfo, String link);

    /** The number of items one scroll step moves. */
    void setScrollStep(int step);

    /** Show this image as the poster. */
    void setPosterImage(String url);

    /** Play a YouTube stream format. */
    void playYoutubeStream(VideoFormat video);

    /** Delete a downloaded file. */
    void deleteDownload(DownloadItem item);

    /** Scroll the main grid to a row. */
    void scrollToItem(int position);

    /** Play a downloaded file. */
    void playLocalFile(DownloadItem item, String secondTitle);

    /** A category was chosen; position is its index in the category groups. */
    void onCategorySelected(List<SeriesItem> items, int position);
}
