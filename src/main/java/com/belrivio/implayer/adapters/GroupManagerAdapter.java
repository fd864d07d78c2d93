package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The group hider of the browsing screens: one check box per group name, ticked when the group is
 * hidden. getHiddenGroups gives the names ticked now.
 */
public class GroupManagerAdapter extends RecyclerView.Adapter<GroupManagerAdapter.ViewHolder> {

    private final List<String> groupNames;
    private final List<String> hidden;

    public GroupManagerAdapter(List<String> groupNames, List<String> hidden, Context context) {
        this.groupNames = groupNames;
        this.hidden = hidden == null ? new ArrayList<>() : new ArrayList<>(hidden);
    }

    public List<String> getHiddenGroups() {
        return new ArrayList<>(hidden);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setTextColor(Color.WHITE);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        box.setBackgroundResource(R.drawable.player_row_selector);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(box);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CheckBox box = (CheckBox) holder.itemView;
        String name = groupNames.get(position);
        box.setOnCheckedChangeListener(null);
        box.setText(name);
        box.setChecked(hidden.contains(name));
        box.setOnCheckedChangeListener((button, checked) -> {
            hidden.remove(name);
            if (checked) {
                hidden.add(name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupNames.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(CheckBox box) {
            super(box);
        }
    }
}
