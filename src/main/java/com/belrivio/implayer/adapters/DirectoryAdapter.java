package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.NasShare;
import com.im.ghost.R;

import java.util.List;

/**
 * Rows of the catch-up screen's NAS folder picker: "share/folder" for each folder found, marked
 * when it is on the share currently saved, with a Test button (write a test file there) and a
 * Select button (download there from now on).
 */
public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {
    private final List<NasShare> shares;
    private final String currentShareName;
    private final Context context;
    private final CatchupListener listener;

    public DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context, CatchupListener listener) {
        this.shares = shares;
        this.currentShareName = currentShareName;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.directory_item, null);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Math.round(6 * context.getResources().getDisplayMetrics().density);
        row.setLayoutParams(params);

        ViewHolder holder = new ViewHolder(row);
        holder.selectButton.setText(R.string.catchup_select);
        holder.testButton.setOnClickListener(view -> listener.onNasTestRequested(holder.share));
        holder.selectButton.setOnClickListener(view -> listener.onNasDirectorySelected(holder.share));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NasShare share = shares.get(position);
        holder.share = share;
        holder.nameText.setText(share.getShareName() + "/" + share.getFolder());
        boolean current = currentShareName != null && !currentShareName.isEmpty() && currentShareName.equals(share.getShareName());
        holder.currentText.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }

    /**
     * One row and the folder it shows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView currentText;
        final Button testButton;
        final Button selectButton;
        NasShare share;

        ViewHolder(View row) {
            super(row);
            nameText = row.findViewById(R.id.directoryNameText);
            currentText = row.findViewById(R.id.directoryCurrentText);
            testButton = row.findViewById(R.id.directoryTestButton);
            selectButton = row.findViewById(R.id.directorySaveButton);
        }
    }
}
