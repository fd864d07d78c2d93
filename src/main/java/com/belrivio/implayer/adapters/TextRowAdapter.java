/*
 * Builds single-line, focusable white text rows in code and maps a row's click, or its focus gain
 * when selectOnFocus is set, to the subclass's selected(position). Subclasses supply label for
 * binding, selected for the action and getItemCount. The position is read from the holder at event
 * time and checked against the current count before selected runs.
 */
package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.im.ghost.R;

/**
 * A list of focusable one-line text rows (categories, groups, dates, seasons, trailers): clicking
 * a row, and focusing it unless the list is click-only, calls selected with its position.
 */
public abstract class TextRowAdapter extends RecyclerView.Adapter<TextRowAdapter.ViewHolder> {

    private final int gravity;
    /**
     * When false, only clicks select; focus moving across rows leaves selection unchanged.
     */
    private final boolean selectOnFocus;

    /**
     * Defaults to selecting on focus, so moving focus onto a row already triggers selected.
     */
    protected TextRowAdapter(int gravity) {
        this(gravity, true);
    }

    protected TextRowAdapter(int gravity, boolean selectOnFocus) {
        this.gravity = gravity;
        this.selectOnFocus = selectOnFocus;
    }

    protected abstract String label(int position);

    protected abstract void selected(int position);

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 12);
        TextView row = new TextView(ctx);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(gravity);
        row.setTextColor(Color.WHITE);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setSingleLine(true);
        row.setFocusable(true);
        row.setClickable(true);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundResource(R.drawable.player_row_selector);

        ViewHolder holder = new ViewHolder(row);
        // Listeners capture the holder, not a position, because recycled rows are rebound to other
        // items; the position is looked up when the event fires.
        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && selectOnFocus) {
                select(holder);
            }
        });
        row.setOnClickListener(view -> select(holder));
        return holder;
    }

    private void select(ViewHolder holder) {
        // NO_POSITION arrives while the item is removed or the adapter is pending an update; the
        // count check also drops a stale position beyond a shrunken list.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && position < getItemCount()) {
            selected(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(label(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView row) {
            super(row);
        }
    }
}
