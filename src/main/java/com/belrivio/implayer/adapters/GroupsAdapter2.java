package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.Channel;
import com.im.ghost.R;

import java.util.List;

/**
 * The channel groups of the catch-up screen: "All Channels" for group 0, then each group's name
 * (taken from its first channel) with its channel count. Focusing or clicking a row selects that
 * group.
 */
public class GroupsAdapter2 extends RecyclerView.Adapter<GroupsAdapter2.ViewHolder> {
    private final List<List<Channel>> groups;
    private final Context context;
    private final CatchupListener listener;

    public GroupsAdapter2(List<List<Channel>> groups, Context context, CatchupListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = dp(12);
        TextView row = new TextView(context);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.WHITE);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setSingleLine(true);
        row.setFocusable(true);
        row.setClickable(true);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundResource(R.drawable.player_row_selector);

        ViewHolder holder = new ViewHolder(row);
        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                select(holder);
            }
        });
        row.setOnClickListener(view -> select(holder));
        return holder;
    }

    private void select(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && position < groups.size()) {
            listener.onGroupSelected(position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        List<Channel> group = groups.get(position);
        String name = position == 0 || group.isEmpty() ? "All Channels" : group.get(0).getGroupName();
        holder.label.setText(name + " (" + group.size() + ")");
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView row) {
            super(row);
            this.label = row;
        }
    }
}
