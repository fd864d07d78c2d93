package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.SeriesItem;
import com.im.ghost.R;

import java.util.List;

/**
 * The category list of the series screen: one focusable row per group of series. Group 0 is the
 * favourites slot (kept empty by the screen) and is labelled "Favorites", group 1 is "ALL", every
 * other group is labelled by the category name of its first series. Groups whose name is in the
 * hidden list are left out (Favorites and ALL always show). Focusing or clicking a row hands the
 * group and its index in the groups list to the listener.
 */
public class CategoryAdapter extends GroupRowAdapter<SeriesItem> {

    private final Context context;
    private final SeriesEventListener listener;

    /**
     * The last argument is accepted for the caller's signature (Listing passes false); nothing
     * here depends on it.
     */
    public CategoryAdapter(List<List<SeriesItem>> groups, Context context, SeriesEventListener listener, boolean flag) {
        super(groups);
        this.context = context;
        this.listener = listener;
        hide(null);
    }

    /** Hides the groups with these category names and shows all others again. */
    public void updateHiddenGroups(List<String> hiddenNames) {
        hide(hiddenNames);
    }

    @Override
    protected String labelOf(int index) {
        if (index == 0) {
            return context.getString(R.string.series_favorites);
        }
        if (index == 1) {
            return context.getString(R.string.series_all);
        }
        List<SeriesItem> group = groups.get(index);
        return group.isEmpty() ? "" : group.get(0).getCategoryName();
    }

    @Override
    protected void selected(List<SeriesItem> group, int index) {
        listener.onCategorySelected(group, index);
    }
}
