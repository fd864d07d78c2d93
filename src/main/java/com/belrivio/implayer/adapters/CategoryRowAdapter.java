package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.SeriesEventListener;
import com.belrivio.implayer.models.SeriesItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The row grid of the Apple series screen: one row per group of series, titled with the category
 * name of its first item, holding that group's posters in a horizontal grid (focus shows a
 * series' details, a click opens it, through the listener). It keeps the list of rows it was given,
 * so the screen changes that list and then notifies; any change notice redraws every row, because
 * the screen also announces rows put in or taken out at 0 as a change of row 0. Rows whose title is
 * hidden stay in place as empty, unfocusable rows, so positions are those of the given list. A click
 * on a row's title asks the listener for the full grid of that row. When
 * attached it tells the listener its page step: the number of posters a row shows at once.
 */
public class CategoryRowAdapter extends RecyclerView.Adapter<CategoryRowAdapter.ViewHolder> {

    /** The width of one poster cell of SeriesGridAdapter with its margins, in dp. */
    private static final int CELL_WIDTH_DP = 150;
    private static final int DEFAULT_PAGE_STEP = 6;

    private final List<List<SeriesItem>> groups;
    private final Context context;
    private final SeriesEventListener listener;
    private List<List<SeriesItem>> shown;
    private List<String> hidden = new ArrayList<>();
    private RecyclerView recyclerView;

    /** embyMode changes nothing here: Emby posters are full URLs in getCover() like the others. */
    public CategoryRowAdapter(List<List<SeriesItem>> groups, Context context, SeriesEventListener listener,
                              boolean embyMode) {
        this.groups = groups;
        this.shown = groups;
        this.context = context;
        this.listener = listener;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    /** Hides the rows whose title is one of these names. */
    public void setHiddenGroups(List<String> hidden) {
        this.hidden = hidden == null ? new ArrayList<>() : new ArrayList<>(hidden);
        notifyDataSetChanged();
    }

    /** Shows the screen's rows again after it changed its Favorites row. */
    public void refreshFavorites() {
        shown = groups;
        notifyDataSetChanged();
    }

    /** Shows these rows (the search results) instead of the screen's rows. */
    public void showSearchResults(List<List<SeriesItem>> results) {
        shown = results;
        notifyDataSetChanged();
    }

    /** Moves the selection of the focused row by step posters, forward or back. */
    public void scrollRows(int step, boolean forward) {
        if (recyclerView == null) {
            return;
        }
        View row = recyclerView.getFocusedChild();
        if (row == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(row);
        int count = holder.posters.getAdapter() == null ? 0 : holder.posters.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        int target = holder.posters.getSelectedPosition() + (forward ? step : -step);
        holder.posters.setSelectedPositionSmooth(Math.max(0, Math.min(count - 1, target)));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.post(() -> {
            int cell = dp(context, CELL_WIDTH_DP);
            int width = recyclerView.getWidth();
            listener.setScrollStep(width > 0 ? Math.max(1, width / cell) : DEFAULT_PAGE_STEP);
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 6);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(ctx);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setSingleLine(true);
        row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalGridView posters = new HorizontalGridView(ctx);
        posters.setFocusable(true);
        // As tall as its posters: without a row height a wrap-content grid is measured 0 high.
        posters.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        row.addView(posters, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHolder holder = new ViewHolder(row, title, posters);
        // OK on a row's title opens the full grid of that row.
        title.setFocusable(true);
        title.setClickable(true);
        title.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < shown.size()) {
                listener.showSeriesGrid(shown.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        List<SeriesItem> items = shown.get(position);
        String title = items.isEmpty() ? "" : items.get(0).getCategoryName();
        boolean visible = !hidden.contains(title);
        holder.title.setText(title);
        holder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.posters.setFocusable(visible);
        holder.title.setFocusable(visible);
        holder.posters.setDescendantFocusability(visible ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        holder.itemView.setLayoutParams(params);
        holder.posters.setAdapter(new SeriesGridAdapter(items, context, listener));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final HorizontalGridView posters;

        ViewHolder(LinearLayout row, TextView title, HorizontalGridView posters) {
            super(row);
            this.title = title;
            this.posters = posters;
        }
    }
}
