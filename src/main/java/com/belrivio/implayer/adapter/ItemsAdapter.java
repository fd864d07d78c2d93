package com.belrivio.implayer.adapter;

import android.content.Context;

import com.belrivio.implayer.VodListener;
import com.belrivio.implayer.adapters.PosterGridAdapter;
import com.belrivio.implayer.model.VodItem;

import java.util.List;

/**
 * The poster grid of the movies screen, in one row or in columns (vertical): focusing a movie
 * shows its details, clicking it opens the movie.
 */
public class ItemsAdapter extends PosterGridAdapter<VodItem> {

    private final VodListener listener;

    /** The vertical flag tells which grid shows the cells; the cells are the same in both. */
    public ItemsAdapter(List<VodItem> items, Context context, VodListener listener, boolean vertical) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    protected String name(VodItem item) {
        return item.getName();
    }

    @Override
    protected String cover(VodItem item) {
        return item.getStreamIcon();
    }

    @Override
    protected void focused(VodItem item) {
        listener.showItemDetails(item);
    }

    @Override
    protected void clicked(VodItem item) {
        listener.onItemClicked(item);
    }
}
