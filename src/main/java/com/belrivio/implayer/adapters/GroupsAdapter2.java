package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.Channel;

import java.util.List;

/**
 * The channel groups of the catch-up screen: "All Channels" for group 0, then each group's name
 * (taken from its first channel) with its channel count. Focusing or clicking a row selects that
 * group.
 */
public class GroupsAdapter2 extends TextRowAdapter {
    private final List<List<Channel>> groups;
    private final CatchupListener listener;

    public GroupsAdapter2(List<List<Channel>> groups, Context context, CatchupListener listener) {
        super(Gravity.CENTER_VERTICAL);
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    protected String label(int position) {
        List<Channel> group = groups.get(position);
        String name = position == 0 || group.isEmpty() ? "All Channels" : group.get(0).getGroupName();
        return name + " (" + group.size() + ")";
    }

    @Override
    protected void selected(int position) {
        listener.onGroupSelected(position);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
