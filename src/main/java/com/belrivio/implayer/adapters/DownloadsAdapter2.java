package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.model.DownloadItem;
import com.bumptech.glide.Glide;
import com.im.ghost.R;

import java.io.File;
import java.util.List;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;

/**
 * The downloads panel of the Apple series screen: one row per downloaded episode (series logo,
 * series name, "S<season>E<episode>" and the download's state, read from Fetch by its id, or from
 * the file when Fetch does not know it). Clicking a row asks the listener to play the file; the
 * row's delete button asks it to delete the download, and the list is then shown again.
 */
public class DownloadsAdapter2 extends RecyclerView.Adapter<DownloadsAdapter2.ViewHolder> {

    private final List<DownloadItem> downloads;
    private final Fetch fetch;
    private final Context context;
    private final SeriesEventListener listener;

    public DownloadsAdapter2(List<DownloadItem> downloads, Fetch fetch, Context context, SeriesEventListener listener) {
        this.downloads = downloads;
        this.fetch = fetch;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 10);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundResource(R.drawable.player_row_selector);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(ctx, 4), 0, dp(ctx, 4));
        row.setLayoutParams(params);

        ImageView logo = new ImageView(ctx);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(logo, new LinearLayout.LayoutParams(dp(ctx, 60), dp(ctx, 90)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView name = text(ctx, 18, Color.WHITE);
        TextView episode = text(ctx, 16, Color.LTGRAY);
        TextView state = text(ctx, 14, Color.LTGRAY);
        texts.addView(name);
        texts.addView(episode);
        texts.addView(state);

        Button delete = new Button(ctx);
        delete.setText(R.string.apple_delete);
        delete.setFocusable(true);
        row.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewHolder holder = new ViewHolder(row, logo, name, episode, state, delete);
        row.setOnClickListener(v -> {
            DownloadItem item = itemOf(holder);
            if (item != null) {
                listener.playLocalFile(item, "S" + item.getSeason() + "E" + item.getEpisode());
            }
        });
        delete.setOnClickListener(v -> {
            DownloadItem item = itemOf(holder);
            if (item != null) {
                listener.deleteDownload(item);
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    private DownloadItem itemOf(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && position < downloads.size() ? downloads.get(position) : null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadItem item = downloads.get(position);
        holder.boundId = item.getDownloadId();
        holder.name.setText(item.getChannelName());
        holder.episode.setText("S" + item.getSeason() + "E" + item.getEpisode());
        holder.state.setText(fileState(item));
        String logo = item.getChannelLogo();
        if (logo == null || logo.isEmpty()) {
            Glide.with(context).clear(holder.logo);
            holder.logo.setImageDrawable(null);
        } else {
            Glide.with(context).load(logo).into(holder.logo);
        }
        if (fetch != null) {
            int id = item.getDownloadId();
            fetch.getDownload(id, download -> {
                if (download != null && holder.boundId == id) {
                    holder.state.setText(fetchState(download));
                }
            });
        }
    }

    /** The state told by the file alone: downloaded when the item is completed or its file exists. */
    private String fileState(DownloadItem item) {
        boolean present = item.isCompleted() || (item.getPath() != null && new File(item.getPath()).exists());
        return context.getString(present ? R.string.apple_download_done : R.string.apple_download_missing);
    }

    private String fetchState(Download download) {
        switch (download.getStatus()) {
            case QUEUED:
                return context.getString(R.string.apple_download_queued);
            case DOWNLOADING:
                int progress = download.getProgress();
                return progress < 0 ? context.getString(R.string.apple_download_running)
                        : context.getString(R.string.apple_download_progress, progress);
            case COMPLETED:
                return context.getString(R.string.apple_download_done);
            default:
                return context.getString(R.string.apple_download_failed);
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    private static TextView text(Context ctx, int sp, int color) {
        TextView view = new TextView(ctx);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView episode;
        final TextView state;
        final Button delete;
        int boundId;

        ViewHolder(LinearLayout row, ImageView logo, TextView name, TextView episode, TextView state, Button delete) {
            super(row);
            this.logo = logo;
            this.name = name;
            this.episode = episode;
            this.state = state;
            this.delete = delete;
        }
    }
}
