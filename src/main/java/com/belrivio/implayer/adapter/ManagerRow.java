package com.belrivio.implayer.adapter;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.im.ghost.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A row of the recordings and reminders manager grids (recording_item): channel, program, time and
 * state texts, the toggle and the delete button.
 */
class ManagerRow extends RecyclerView.ViewHolder {
    final TextView channelText;
    final TextView programText;
    final TextView timeText;
    final TextView stateText;
    final Button toggleButton;
    final Button deleteButton;

    ManagerRow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.recording_item, null));
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 6);
        itemView.setLayoutParams(params);
        channelText = itemView.findViewById(R.id.recordingChannelText);
        programText = itemView.findViewById(R.id.recordingProgramText);
        timeText = itemView.findViewById(R.id.recordingTimeText);
        stateText = itemView.findViewById(R.id.recordingStateText);
        toggleButton = itemView.findViewById(R.id.recordingToggleButton);
        deleteButton = itemView.findViewById(R.id.recordingDeleteButton);
    }

    /** clockStyle true shows 24-hour times ("HH:mm"), false 12-hour ones ("hh:mm a"). */
    static SimpleDateFormat timeFormat(boolean clockStyle) {
        return new SimpleDateFormat(clockStyle ? "HH:mm" : "hh:mm a", Locale.getDefault());
    }
}
