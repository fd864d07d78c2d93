package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.CatchupProgram;
import com.belrivio.implayer.utils.AppUtils;
import com.im.ghost.R;

import java.util.List;

/**
 * The dates of a channel's archive: one row per day (its programs grouped by the caller), labelled
 * with the day of its first program. Focusing or clicking a row shows that day's programs.
 */
public class DatesAdapter extends RecyclerView.Adapter<DatesAdapter.ViewHolder> {
    private final List<List<CatchupProgram>> days;
    private final Context context;
    private final CatchupListener listener;

    public DatesAdapter(List<List<CatchupProgram>> days, Context context, CatchupListener listener) {
        this.days = days;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        TextView row = new TextView(context);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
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
        if (position != RecyclerView.NO_POSITION && position < days.size()) {
            listener.onProgramsLoaded(days.get(position));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.label.setText(AppUtils.formatDate(days.get(position).get(0).getStart()));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView row) {
            super(row);
            this.label = row;
        }
    }
}
