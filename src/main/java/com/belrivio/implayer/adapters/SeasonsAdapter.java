package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesInfo;
import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The seasons list of a series: one focusable row per season of the series info ("Season N").
 * Focusing or clicking a row hands that season's episodes and its 0-based index to the listener.
 * The screens request focus on the grid right after setting this adapter, and the grid passes
 * that focus to row 0 once it is laid out, so row 0's episodes are shown first.
 */
public class SeasonsAdapter extends TextRowAdapter {

    /** Element i is the list of episodes of season i. */
    private final List<List<Episode>> seasons;
    private final Context context;
    private final SeriesEventListener listener;

    public SeasonsAdapter(SeriesInfo info, Context context, SeriesEventListener listener) {
        super(Gravity.CENTER_VERTICAL);
        List<List<Episode>> all = info.getSeasons();
        this.seasons = all == null ? new ArrayList<>() : all;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String label(int position) {
        return context.getString(R.string.series_season_label, position + 1);
    }

    @Override
    protected void selected(int position) {
        listener.showEpisodeList(seasons.get(position), position);
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }
}
