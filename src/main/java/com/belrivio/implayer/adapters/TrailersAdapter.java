package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.ContentSource;
import com.im.ghost.R;

import java.util.List;

/**
 * The trailer picker of the Apple series screen: one focusable row per trailer (its name and
 * source). Clicking a row asks the listener to fetch that trailer's streams.
 */
public class TrailersAdapter extends RecyclerView.Adapter<TrailersAdapter.ViewHolder> {

    private final List<ContentSource> trailers;
    private final SeriesEventListener listener;

    public TrailersAdapter(List<ContentSource> trailers, Context context, SeriesEventListener listener) {
        this.trailers = trailers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        int padding = dp(parent.getContext(), 12);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(Color.WHITE);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundResource(R.drawable.player_row_selector);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < trailers.size()) {
                listener.playTrailerLink(trailers.get(position), false);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContentSource trailer = trailers.get(position);
        ((TextView) holder.itemView).setText(trailer.getName() + " (" + trailer.getSource() + ")");
    }

    @Override
    public int getItemCount() {
        return trailers.size();
    }

    private static int dp(Context ctx, int value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView row) {
            super(row);
        }
    }
}
