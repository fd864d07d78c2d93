package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.CatchupProgram;
import com.im.ghost.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The archived programs of one day: start-end time, title, description and a mark on the ones
 * already downloaded. Clicking a row plays the program; its Download button downloads it.
 */
public class ProgramsAdapter extends RecyclerView.Adapter<ProgramsAdapter.ViewHolder> {
    private final List<CatchupProgram> programs;
    private final Context context;
    private final CatchupListener listener;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public ProgramsAdapter(List<CatchupProgram> programs, Context context, CatchupListener listener) {
        this.programs = programs;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.catchup_program_item, null);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 4);
        row.setLayoutParams(params);

        ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(view -> listener.playCatchup(holder.program));
        holder.downloadButton.setOnClickListener(view -> listener.downloadProgram(holder.program));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CatchupProgram program = programs.get(position);
        holder.program = program;
        String time = timeFormat.format(program.getStart().getTime());
        if (program.getEnd() != null) {
            time += " - " + timeFormat.format(program.getEnd().getTime());
        }
        holder.timeText.setText(time);
        holder.titleText.setText(program.getTitle());
        holder.descText.setText(program.getDescription());
        holder.downloadedText.setVisibility(program.isDownloaded() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * One row and the program it shows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final TextView titleText;
        final TextView descText;
        final TextView downloadedText;
        final Button downloadButton;
        CatchupProgram program;

        ViewHolder(View row) {
            super(row);
            timeText = row.findViewById(R.id.catchupProgramTimeText);
            titleText = row.findViewById(R.id.catchupProgramTitleText);
            descText = row.findViewById(R.id.catchupProgramDescText);
            downloadedText = row.findViewById(R.id.catchupProgramDownloadedText);
            downloadButton = row.findViewById(R.id.catchupProgramDownloadButton);
        }
    }
}
