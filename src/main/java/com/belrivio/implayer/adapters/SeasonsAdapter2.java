package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesInfo;
import com.im.ghost.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The seasons list of a series: one focusable row per season of the series info ("Season N").
 * Focusing or clicking a row hands that season's episodes and its 0-based index to the listener.
 * The screens request focus on the grid right after setting this adapter, and the grid passes
 * that focus to row 0 once it is laid out, so row 0's episodes are shown first.
 */
public class SeasonsAdapter2 extends RecyclerView.Adapter<SeasonsAdapter2.ViewHolder> {

    /** Element i is the list of episodes of season i. */
    private final List<?> seasons;
    private final Context context;
    private final SeriesEventListener listener;

    public SeasonsAdapter2(SeriesInfo info, Context context, SeriesEventListener listener) {
        List<?> all = info.getSeasons();
        this.seasons = all == null ? new ArrayList<>() : all;
        this.context = context;
        this.listener = listener;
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

    @SuppressWarnings("unchecked")
    private void select(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && position < seasons.size()) {
            listener.showEpisodeList((List<Episode>) seasons.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.label.setText(context.getString(R.string.series_season_label, position + 1));
    }

    @Override
    public int getItemCount() {
        return seasons.size();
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
