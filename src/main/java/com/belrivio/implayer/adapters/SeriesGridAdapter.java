package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.SeriesItem;

import java.util.List;

/**
 * The poster grid of the series screens: focusing a series shows its details, clicking it opens
 * the series.
 */
public class SeriesGridAdapter extends PosterGridAdapter<SeriesItem> {

    private final SeriesEventListener listener;

    public SeriesGridAdapter(List<SeriesItem> items, Context context, SeriesEventListener listener) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    protected String name(SeriesItem item) {
        return item.getName();
    }

    @Override
    protected String cover(SeriesItem item) {
        return item.getCover();
    }

    @Override
    protected void focused(SeriesItem item) {
        listener.showSeriesDetails(item);
    }

    @Override
    protected void clicked(SeriesItem item) {
        listener.onSeriesSelected(item);
    }
}
