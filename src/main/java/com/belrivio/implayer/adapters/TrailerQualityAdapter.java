package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.SeriesEventListener;
import com.github.kiulian.downloader.model.formats.VideoFormat;

import java.util.List;

/**
 * The stream list of a trailer: one focusable row per video format, labelled with its quality
 * (e.g. hd720). Clicking a row asks the listener to play that stream.
 */
public class TrailerQualityAdapter extends TextRowAdapter {

    private final List<VideoFormat> formats;
    private final SeriesEventListener listener;

    public TrailerQualityAdapter(List<VideoFormat> formats, Context context, SeriesEventListener listener) {
        super(Gravity.CENTER_VERTICAL, false);
        this.formats = formats;
        this.listener = listener;
    }

    @Override
    protected String label(int position) {
        return formats.get(position).quality().name();
    }

    @Override
    protected void selected(int position) {
        listener.playYoutubeStream(formats.get(position));
    }

    @Override
    public int getItemCount() {
        return formats.size();
    }
}
