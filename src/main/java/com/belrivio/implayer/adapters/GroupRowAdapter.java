package com.belrivio.implayer.adapters;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

/**
 * A category list over groups of items: one focusable row per group, less the groups whose label is
 * hidden (groups 0 and 1, favourites and ALL, always show). Focusing or clicking a row hands its
 * group and the group's index in the groups list to selected(group, index).
 */
public abstract class GroupRowAdapter<T> extends TextRowAdapter {

    protected final List<List<T>> groups;
    /** Indexes into groups of the rows shown, in order. */
    private final List<Integer> shown = new ArrayList<>();

    protected GroupRowAdapter(List<List<T>> groups) {
        super(Gravity.CENTER_VERTICAL);
        this.groups = groups;
    }

    /** Hides the groups with these labels (none when null) and shows all others again. */
    protected void hide(List<String> hiddenNames) {
        shown.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (i < 2 || hiddenNames == null || !hiddenNames.contains(labelOf(i))) {
                shown.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /** The label of groups.get(index). */
    protected abstract String labelOf(int index);

    protected abstract void selected(List<T> group, int index);

    @Override
    protected String label(int position) {
        return labelOf(shown.get(position));
    }

    @Override
    protected void selected(int position) {
        int index = shown.get(position);
        selected(groups.get(index), index);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
