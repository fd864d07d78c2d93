package com.belrivio.implayer.adapter;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.VodListener;
import com.belrivio.implayer.mo.TextRowAdapter;
import com.belrivio.implayer.model.VodItem;
import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The category list of the movies screen: one focusable row per group of movies. Group 0 is the
 * favorites slot (an empty list) labelled "Favorites"; every other group is labelled by the
 * category name of its first movie ("ALL" for group 1). Groups whose name is hidden are left out.
 * Focusing or clicking a row hands the group and its index in the groups list to the listener.
 */
public class CategoryAdapter extends TextRowAdapter {

    private final List<List<VodItem>> groups;
    private final Context context;
    private final VodListener listener;
    /** Indexes into groups of the rows shown, in order. */
    private final List<Integer> shown = new ArrayList<>();
    private List<String> hiddenGroups;

    public CategoryAdapter(List<List<VodItem>> groups, List<String> hiddenGroups, Context context, VodListener listener) {
        super(Gravity.CENTER_VERTICAL);
        this.groups = groups;
        this.context = context;
        this.listener = listener;
        setHiddenGroups(hiddenGroups);
    }

    /** Hides the groups with these category names and shows all others again. */
    public void setHiddenGroups(List<String> hiddenNames) {
        hiddenGroups = hiddenNames == null ? new ArrayList<>() : new ArrayList<>(hiddenNames);
        shown.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (i < 2 || !hiddenGroups.contains(labelOf(i))) {
                shown.add(i);
            }
        }
        notifyDataSetChanged();
    }

    private String labelOf(int index) {
        List<VodItem> group = groups.get(index);
        if (index == 1 && !group.isEmpty()) {
            // The "ALL" name rides on the group's first movie, which a sort moves away.
            return "ALL";
        }
        return index == 0 || group.isEmpty() ? context.getString(R.string.series_favorites) : group.get(0).getCategoryName();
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
