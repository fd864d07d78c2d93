package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.Gravity;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.CatchupProgram;
import com.belrivio.implayer.utils.AppUtils;

import java.util.List;

/**
 * The dates of a channel's archive: one row per day (its programs grouped by the caller), labelled
 * with the day of its first program. Focusing or clicking a row shows that day's programs.
 */
public class DatesAdapter extends TextRowAdapter {
    private final List<List<CatchupProgram>> days;
    private final CatchupListener listener;

    public DatesAdapter(List<List<CatchupProgram>> days, Context context, CatchupListener listener) {
        super(Gravity.CENTER);
        this.days = days;
        this.listener = listener;
    }

    @Override
    protected String label(int position) {
        return AppUtils.formatDate(days.get(position).get(0).getStart());
    }

    @Override
    protected void selected(int position) {
        listener.onProgramsLoaded(days.get(position));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
