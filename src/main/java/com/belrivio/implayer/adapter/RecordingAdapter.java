package com.belrivio.implayer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.RecordingListener;
import com.belrivio.implayer.model.Recording;
import com.im.ghost.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows of the recordings manager grid: channel, program, start-end time and state of each
 * recording. Clicking a row plays the recording. While it has not ended, a toggle cancels it
 * (before the start) or stops it (after the start), and undoes that. Delete removes it from the
 * list this adapter was given, which is the activity's own list.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.ViewHolder> {
    private final List<Recording> recordings;
    private final Context context;
    private final RecordingListener listener;
    private final SimpleDateFormat timeFormat;

    public RecordingAdapter(List<Recording> recordings, Context context, boolean clockStyle, RecordingListener listener) {
        this.recordings = recordings;
        this.context = context;
        this.listener = listener;
        this.timeFormat = ManagerRow.timeFormat(clockStyle);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context);
        holder.itemView.setOnClickListener(view -> listener.onRecordingPlay(holder.recording));
        holder.toggleButton.setOnClickListener(view -> toggle(holder));
        holder.deleteButton.setOnClickListener(view -> delete(holder.recording));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.recording = recordings.get(position);
        show(holder);
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    private void show(ViewHolder holder) {
        Recording recording = holder.recording;
        long now = System.currentTimeMillis();
        long start = recording.getStartCalendar().getTimeInMillis();
        long end = recording.getEndCalendar().getTimeInMillis();

        holder.channelText.setText(recording.getChannelName());
        holder.programText.setText(recording.getProgramName());
        holder.timeText.setText(timeFormat.format(recording.getStartCalendar().getTime()) + " - " + timeFormat.format(recording.getEndCalendar().getTime()));

        int state;
        int toggle;
        if (recording.isCanceled()) {
            state = R.string.recmgr_state_canceled;
            toggle = R.string.recmgr_restore;
        } else if (recording.isStopped()) {
            state = R.string.recmgr_state_stopped;
            toggle = R.string.recmgr_resume;
        } else if (now < start) {
            state = R.string.recmgr_state_scheduled;
            toggle = R.string.recmgr_cancel;
        } else if (now < end) {
            state = R.string.recmgr_state_recording;
            toggle = R.string.recmgr_stop;
        } else {
            state = R.string.recmgr_state_recorded;
            toggle = R.string.recmgr_stop;
        }
        holder.stateText.setText(state);
        holder.toggleButton.setText(toggle);
        // Once the recording has ended there is nothing left to cancel or stop.
        holder.toggleButton.setVisibility(now < end ? View.VISIBLE : View.GONE);
    }

    /**
     * Before the start the canceled flag is switched, after it the stopped flag; a canceled
     * recording is only restored.
     */
    private void toggle(ViewHolder holder) {
        Recording recording = holder.recording;
        if (recording.isCanceled()) {
            recording.setCanceled(false);
        } else if (recording.isStopped() || recording.getStartCalendar().getTimeInMillis() <= System.currentTimeMillis()) {
            recording.setStopped(!recording.isStopped());
        } else {
            recording.setCanceled(true);
        }
        // The row is redrawn in place, so the focus stays on the button.
        show(holder);
        listener.onRecordingsUpdated();
    }

    private void delete(Recording recording) {
        int position = recordings.indexOf(recording);
        if (position < 0) {
            return;
        }
        recordings.remove(position);
        notifyItemRemoved(position);
        listener.onRecordingRemoved(recording, position);
    }

    /**
     * One row and the recording it shows.
     */
    static class ViewHolder extends ManagerRow {
        Recording recording;

        ViewHolder(Context context) {
            super(context);
        }
    }
}
