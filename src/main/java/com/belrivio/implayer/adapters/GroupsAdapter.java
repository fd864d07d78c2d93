package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The category menu of the Apple series screen: one focusable row per row name of the main grid,
 * the current one highlighted. Hidden names stay in the list as empty, unfocusable rows, so a
 * row's position is that of its row in the main grid; clicking a row asks the listener to scroll
 * the main grid there.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

    private final List<String> names;
    private final int selectedPosition;
    private final SeriesEventListener listener;
    private List<String> hidden;

    public GroupsAdapter(List<String> names, List<String> hidden, int selectedPosition, Context context,
                         SeriesEventListener listener) {
        this.names = names;
        this.hidden = hidden == null ? new ArrayList<>() : new ArrayList<>(hidden);
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    /** Hides the rows of these names from now on. */
    public void setHiddenGroups(List<String> hidden) {
        this.hidden = hidden == null ? new ArrayList<>() : new ArrayList<>(hidden);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        int padding = dp(parent.getContext(), 12);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setSingleLine(true);
        row.setClickable(true);
        row.setBackgroundResource(R.drawable.player_row_selector);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.scrollToItem(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        String name = names.get(position);
        boolean shown = !hidden.contains(name);
        row.setText(name);
        row.setTextColor(position == selectedPosition ? Color.YELLOW : Color.WHITE);
        row.setFocusable(shown);
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams params = row.getLayoutParams();
        params.height = shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        row.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView row) {
            super(row);
        }
    }
}
