package com.belrivio.implayer.mo;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.SeriesItem;
import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The category list of the series screen: one focusable row per group of series. Group 0 is the
 * favourites slot (kept empty by the screen) and is labelled "Favorites", group 1 is "ALL", every
 * other group is labelled by the category name of its first series. Groups whose name is in the
 * hidden list are left out (Favorites and ALL always show). Focusing or clicking a row hands the
 * group and its index in the groups list to the listener.
 */
public class CategoryAdapter extends TextRowAdapter {

    private final List<List<SeriesItem>> groups;
    private final Context context;
    private final SeriesEventListener listener;
    /** Indexes into groups of the rows shown, in order. */
    private final List<Integer> shown = new ArrayList<>();
    private List<String> hiddenGroups = new ArrayList<>();

    /**
     * The last argument is accepted for the caller's signature (Listing passes false); nothing
     * here depends on it.
     */
    public CategoryAdapter(List<List<SeriesItem>> groups, Context context, SeriesEventListener listener, boolean flag) {
        super(Gravity.CENTER_VERTICAL);
        this.groups = groups;
        this.context = context;
        this.listener = listener;
        rebuild();
    }

    /** Hides the groups with these category names and shows all others again. */
    public void updateHiddenGroups(List<String> hiddenNames) {
        hiddenGroups = hiddenNames == null ? new ArrayList<>() : new ArrayList<>(hiddenNames);
        rebuild();
        notifyDataSetChanged();
    }

    private void rebuild() {
        shown.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (i < 2 || !hiddenGroups.contains(labelOf(i))) {
                shown.add(i);
            }
        }
    }

    private String labelOf(int index) {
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
    protected String label(int position) {
        return labelOf(shown.get(position));
    }

    @Override
    protected void selected(int position) {
        int index = shown.get(position);
        listener.onCategorySelected(groups.get(index), index);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
