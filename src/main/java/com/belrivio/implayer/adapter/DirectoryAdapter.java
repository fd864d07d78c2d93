package com.belrivio.implayer.adapter;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.RecordingListener;
import com.belrivio.implayer.model.NasShare;
import com.im.ghost.R;

import java.util.List;
import java.util.function.Consumer;

/**
 * Rows of the NAS directory picker: "share/folder" for each folder found, marked when it is on
 * the share currently saved, with a Test button (write a test file there) and a Save button
 * (record there from now on).
 */
public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {
    private final List<NasShare> shares;
    private final String currentShareName;
    private final Context context;
    private final Consumer<NasShare> onTest;
    private final Consumer<NasShare> onSave;
    private final int saveLabel;

    public DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context, RecordingListener listener) {
        this(shares, currentShareName, context, listener::onNasShareTestRequested, listener::onNasShareSaved, R.string.recmgr_save);
    }

    /** The same rows for another screen's picker: its Test and Save callbacks and the Save button's label. */
    protected DirectoryAdapter(List<NasShare> shares, String currentShareName, Context context,
                               Consumer<NasShare> onTest, Consumer<NasShare> onSave, int saveLabel) {
        this.shares = shares;
        this.currentShareName = currentShareName;
        this.context = context;
        this.onTest = onTest;
        this.onSave = onSave;
        this.saveLabel = saveLabel;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.directory_item, null);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 6);
        row.setLayoutParams(params);

        ViewHolder holder = new ViewHolder(row);
        holder.saveButton.setText(saveLabel);
        holder.testButton.setOnClickListener(view -> onTest.accept(holder.share));
        holder.saveButton.setOnClickListener(view -> onSave.accept(holder.share));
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
        final Button saveButton;
        NasShare share;

        ViewHolder(View row) {
            super(row);
            nameText = row.findViewById(R.id.directoryNameText);
            currentText = row.findViewById(R.id.directoryCurrentText);
            testButton = row.findViewById(R.id.directoryTestButton);
            saveButton = row.findViewById(R.id.directorySaveButton);
        }
    }
}
