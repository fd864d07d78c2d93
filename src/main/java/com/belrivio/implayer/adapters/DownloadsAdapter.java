package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.utils.AppUtils;
import com.im.ghost.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;

/**
 * Rows of the catch-up download manager: channel logo, title, channel and start time, and (unless
 * hideProgress) the state of the download: "NAS" for a NAS download, else the progress the
 * download manager reports, or whether the file is there. Clicking a row plays the download;
 * Delete asks the listener to delete it and then redraws the list, which is the listener's own.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {
    private final List<DownloadItem> downloads;
    private final Fetch fetch;
    private final Context context;
    private final boolean hideProgress;
    private final CatchupListener listener;
    private final SimpleDateFormat startFormat = new SimpleDateFormat("EEE dd/MM HH:mm", Locale.ENGLISH);

    public DownloadsAdapter(List<DownloadItem> downloads, Fetch fetch, Context context, boolean hideProgress, CatchupListener listener) {
        this.downloads = downloads;
        this.fetch = fetch;
        this.context = context;
        this.hideProgress = hideProgress;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.catchup_download_item, null);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 6);
        row.setLayoutParams(params);

        ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(view -> listener.playDownload(holder.item));
        holder.deleteButton.setOnClickListener(view -> delete(holder.item));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadItem item = downloads.get(position);
        holder.item = item;
        holder.titleText.setText(item.getTitle());
        holder.infoText.setText(item.getChannelName() + "  " + startFormat.format(new Date(item.getStartInMills())));
        holder.logo.setImageDrawable(null);
        AppUtils.loadImage(holder.logo, item.getChannelLogo(), context);

        if (hideProgress) {
            holder.progressText.setVisibility(View.GONE);
            return;
        }
        holder.progressText.setVisibility(View.VISIBLE);
        if (item.isNas()) {
            holder.progressText.setText(R.string.catchup_state_nas);
            return;
        }
        holder.progressText.setText("");
        fetch.getDownload(item.getDownloadId(), download -> {
            // The row may show another item by the time the answer arrives.
            if (holder.item == item) {
                holder.progressText.setText(state(item, download));
            }
        });
    }

    /** The download manager's state of the item's file, or whether the file is there when it has none. */
    private String state(DownloadItem item, Download download) {
        if (download == null || !new File(download.getFile()).getAbsolutePath().equals(new File(item.getPath()).getAbsolutePath())) {
            return context.getString(new File(item.getPath()).isFile() ? R.string.catchup_state_done : R.string.catchup_state_missing);
        }
        switch (download.getStatus()) {
            case QUEUED:
                return context.getString(R.string.catchup_state_queued);
            case DOWNLOADING:
                return download.getProgress() < 0 ? context.getString(R.string.catchup_state_downloading) : download.getProgress() + "%";
            case COMPLETED:
                return context.getString(R.string.catchup_state_done);
            default:
                return context.getString(R.string.catchup_state_failed);
        }
    }

    /** The listener removes the item from the list when it could be deleted; the rows follow. */
    private void delete(DownloadItem item) {
        int position = downloads.indexOf(item);
        if (position < 0) {
            return;
        }
        listener.deleteDownload(item);
        if (downloads.contains(item)) {
            notifyItemChanged(position);
        } else {
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * One row and the download it shows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView titleText;
        final TextView infoText;
        final TextView progressText;
        final Button deleteButton;
        DownloadItem item;

        ViewHolder(View row) {
            super(row);
            logo = row.findViewById(R.id.catchupDownloadLogo);
            titleText = row.findViewById(R.id.catchupDownloadTitleText);
            infoText = row.findViewById(R.id.catchupDownloadInfoText);
            progressText = row.findViewById(R.id.catchupDownloadProgressText);
            deleteButton = row.findViewById(R.id.catchupDownloadDeleteButton);
        }
    }
}
