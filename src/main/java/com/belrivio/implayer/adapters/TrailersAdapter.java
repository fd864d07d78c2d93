package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.ContentSource;

import java.util.List;

/**
 * The trailer picker of the Apple series screen: one focusable row per trailer (its name and
 * source). Clicking a row asks the listener to fetch that trailer's streams.
 */
public class TrailersAdapter extends TextRowAdapter {

    private final List<ContentSource> trailers;
    private final SeriesEventListener listener;

    public TrailersAdapter(List<ContentSource> trailers, Context context, SeriesEventListener listener) {
        super(Gravity.CENTER_VERTICAL, false);
        this.trailers = trailers;
        this.listener = listener;
    }

    @Override
    protected String label(int position) {
        ContentSource trailer = trailers.get(position);
        return trailer.getName() + " (" + trailer.getSource() + ")";
    }

    @Override
    protected void selected(int position) {
        listener.playTrailerLink(trailers.get(position), false);
    }

    @Override
    public int getItemCount() {
        return trailers.size();
    }
}
