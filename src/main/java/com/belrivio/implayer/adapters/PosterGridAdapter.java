package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.im.ghost.R;

import java.util.List;

/**
 * A poster grid: one focusable cell per item (poster and name). Focusing a cell calls focused,
 * clicking it calls clicked. It keeps the list it was given, so a caller that sorts that list in
 * place only has to notify.
 */
public abstract class PosterGridAdapter<T> extends RecyclerView.Adapter<PosterGridAdapter.ViewHolder> {

    private List<T> items;
    private final Context context;

    protected PosterGridAdapter(List<T> items, Context context) {
        this.items = items;
        this.context = context;
    }

    protected abstract String name(T item);

    protected abstract String cover(T item);

    protected abstract void focused(T item);

    protected abstract void clicked(T item);

    /** Shows this list instead (e.g. search results). */
    public void updateItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        int padding = dp(ctx, 4);

        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(padding, padding, padding, padding);
        cell.setFocusable(true);
        cell.setClickable(true);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(dp(ctx, 138),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 6));
        cell.setLayoutParams(params);
        cell.setBackgroundResource(R.drawable.player_row_selector);

        ImageView poster = new ImageView(ctx);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(Color.DKGRAY);
        cell.addView(poster, new LinearLayout.LayoutParams(dp(ctx, 130), dp(ctx, 195)));

        TextView name = new TextView(ctx);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setPadding(0, padding, 0, 0);
        cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewHolder holder = new ViewHolder(cell, poster, name);
        cell.setOnFocusChangeListener((v, hasFocus) -> {
            T item = itemOf(holder);
            if (hasFocus && item != null) {
                focused(item);
            }
        });
        cell.setOnClickListener(v -> {
            T item = itemOf(holder);
            if (item != null) {
                clicked(item);
            }
        });
        return holder;
    }

    private T itemOf(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && position < items.size() ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        T item = items.get(position);
        holder.name.setText(name(item));
        String cover = cover(item);
        if (cover == null || cover.isEmpty()) {
            Glide.with(context).clear(holder.poster);
            holder.poster.setImageDrawable(null);
        } else {
            Glide.with(context).load(cover).into(holder.poster);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView name;

        ViewHolder(LinearLayout cell, ImageView poster, TextView name) {
            super(cell);
            this.poster = poster;
            this.name = name;
        }
    }
}
