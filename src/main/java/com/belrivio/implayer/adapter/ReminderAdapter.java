package com.belrivio.implayer.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.RecordingListener;
import com.belrivio.implayer.model.Reminder;
import com.im.ghost.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the reminders manager grid: channel, program, time and state of each reminder. A
 * toggle cancels or restores the reminder and Delete removes it from the list this adapter was
 * given (the activity's own list); both then ask the listener to save the reminders.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {
    private final List<Reminder> reminders;
    private final Context context;
    private final RecordingListener listener;
    private final SimpleDateFormat timeFormat;

    public ReminderAdapter(List<Reminder> reminders, Context context, boolean clockStyle, RecordingListener listener) {
        this.reminders = reminders;
        this.context = context;
        this.listener = listener;
        this.timeFormat = ManagerRow.timeFormat(clockStyle);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context);
        holder.toggleButton.setOnClickListener(view -> {
            holder.reminder.setCanceled(!holder.reminder.isCanceled());
            // The row is redrawn in place, so the focus stays on the button.
            show(holder);
            listener.onRemindersUpdated();
        });
        holder.deleteButton.setOnClickListener(view -> {
            int position = reminders.indexOf(holder.reminder);
            if (position >= 0) {
                reminders.remove(position);
                notifyItemRemoved(position);
                listener.onRemindersUpdated();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.reminder = reminders.get(position);
        show(holder);
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    private void show(ViewHolder holder) {
        Reminder reminder = holder.reminder;
        holder.channelText.setText(reminder.getChannelName());
        holder.programText.setText(reminder.getProgramName());
        holder.timeText.setText(timeFormat.format(new Date(reminder.getTime())));
        holder.stateText.setText(reminder.isCanceled() ? R.string.recmgr_state_canceled : R.string.recmgr_state_active);
        holder.toggleButton.setText(reminder.isCanceled() ? R.string.recmgr_restore : R.string.recmgr_cancel);
    }

    /**
     * One row and the reminder it shows.
     */
    static class ViewHolder extends ManagerRow {
        Reminder reminder;

        ViewHolder(Context context) {
            super(context);
        }
    }
}
