package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.PlayerSelectionListener;
import com.belrivio.implayer.model.Subtitle;
import com.im.ghost.R;

import java.util.List;

/**
 * The subtitle search results of the player: one focusable row per hit (file name and language).
 * Clicking a row hands that subtitle to the listener.
 */
public class SubtitleListAdapter extends RecyclerView.Adapter<SubtitleListAdapter.ViewHolder> {

    private final List<Subtitle> subtitles;
    private final Context context;
    private final PlayerSelectionListener listener;

    public SubtitleListAdapter(List<Subtitle> subtitles, Context context, PlayerSelectionListener listener) {
        this.subtitles = subtitles;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 10);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setFocusable(true);
        row.setClickable(true);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundResource(R.drawable.player_row_selector);

        TextView fileName = new TextView(ctx);
        fileName.setTextColor(Color.WHITE);
        fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        fileName.setSingleLine(true);
        row.addView(fileName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView language = new TextView(ctx);
        language.setTextColor(Color.LTGRAY);
        language.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.addView(language, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(row, fileName, language);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Subtitle subtitle = subtitles.get(position);
        holder.fileName.setText(subtitle.getFileName());
        holder.language.setText(subtitle.getLanguage());
        holder.itemView.setOnClickListener(v -> listener.loadSubtitle(subtitle));
    }

    @Override
    public int getItemCount() {
        return subtitles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView fileName;
        final TextView language;

        ViewHolder(LinearLayout row, TextView fileName, TextView language) {
            super(row);
            this.fileName = fileName;
            this.language = language;
        }
    }
}
