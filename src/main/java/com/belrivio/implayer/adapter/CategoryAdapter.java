package com.belrivio.implayer.adapter;

import android.content.Context;

import com.belrivio.implayer.VodListener;
import com.belrivio.implayer.adapters.GroupRowAdapter;
import com.belrivio.implayer.model.VodItem;
import com.im.ghost.R;

import java.util.List;

/**
 * The category list of the movies screen: one focusable row per group of movies. Group 0 is the
 * favorites slot (an empty list) labelled "Favorites"; every other group is labelled by the
 * category name of its first movie ("ALL" for group 1). Groups whose name is hidden are left out.
 * Focusing or clicking a row hands the group and its index in the groups list to the listener.
 */
public class CategoryAdapter extends GroupRowAdapter<VodItem> {

    private final Context context;
    private final VodListener listener;

    public CategoryAdapter(List<List<VodItem>> groups, List<String> hiddenGroups, Context context, VodListener listener) {
        super(groups);
        this.context = context;
        this.listener = listener;
        setHiddenGroups(hiddenGroups);
    }

    /** Hides the groups with these category names and shows all others again. */
    public void setHiddenGroups(List<String> hiddenNames) {
        hide(hiddenNames);
    }

    @Override
    protected String labelOf(int index) {
        List<VodItem> group = groups.get(index);
        if (index == 1 && !group.isEmpty()) {
            // The "ALL" name rides on the group's first movie, which a sort moves away.
            return "ALL";
        }
        return index == 0 || group.isEmpty() ? context.getString(R.string.series_favorites) : group.get(0).getCategoryName();
    }

    @Override
    protected void selected(List<VodItem> group, int index) {
        listener.onCategorySelected(group, index);
    }
}
