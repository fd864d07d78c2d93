package com.belrivio.implayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.github.kiulian.downloader.d.e.d_2;
import com.im.ghost.R;

import java.util.List;

/**
 * The stream list of a trailer: one focusable row per video format, labelled with its quality
 * (e.g. hd720). Clicking a row asks the listener to play that stream.
 */
public class TrailerQualityAdapter extends RecyclerView.Adapter<TrailerQualityAdapter.ViewHolder> {

    private final List<d_2> formats;
    private final SeriesEventListener listener;

    public TrailerQualityAdapter(List<d_2> formats, Context context, SeriesEventListener listener) {
        this.formats = formats;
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
            if (position != RecyclerView.NO_POSITION && position < formats.size()) {
                listener.playYoutubeStream(formats.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(formats.get(position).quality().name());
    }

    @Override
    public int getItemCount() {
        return formats.size();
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
