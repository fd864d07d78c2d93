package com.belrivio.implayer.mo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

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

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 12);

        TextView row = new TextView(ctx);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.WHITE);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setSingleLine(true);
        row.setFocusable(true);
        row.setClickable(true);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundResource(R.drawable.player_row_selector);

        ViewHolder holder = new ViewHolder(row);
        row.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                select(holder);
            }
        });
        row.setOnClickListener(v -> select(holder));
        return holder;
    }

    private void select(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && position < shown.size()) {
            int index = shown.get(position);
            listener.onCategorySelected(groups.get(index), index);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.label.setText(labelOf(shown.get(position)));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    private static int dp(Context ctx, int value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView row) {
            super(row);
            this.label = row;
        }
    }
}
