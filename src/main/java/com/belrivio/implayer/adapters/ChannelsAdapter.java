package com.belrivio.implayer.adapters;

import static com.belrivio.implayer.utils.AppUtils.dp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.Channel;
import com.belrivio.implayer.utils.AppUtils;
import com.im.ghost.R;

import java.util.List;

/**
 * The channel list of the catch-up screen: logo and name per row. A row that gains focus (or is
 * clicked) selects its channel; losing focus tells the listener no channel row is focused.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {
    private List<Channel> channels;
    private final Context context;
    private final CatchupListener listener;

    public ChannelsAdapter(List<Channel> channels, Context context, CatchupListener listener) {
        this.channels = channels;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows another list (the search result). The list is taken as it is, not copied into the
     * current one, which is one of the screen's channel groups.
     */
    public void updateChannels(List<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.catchup_channel_item, null);
        // Plain ViewGroup layout params: leanback's grid converts them to its own kind.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 4);
        row.setLayoutParams(params);

        ViewHolder holder = new ViewHolder(row);
        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (holder.channel == null) {
                return;
            }
            if (hasFocus) {
                listener.onChannelSelected(true, holder.channel);
            } else {
                listener.setChannelFocused(false);
            }
        });
        row.setOnClickListener(view -> {
            if (holder.channel != null) {
                listener.onChannelSelected(true, holder.channel);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.channel = channel;
        holder.nameText.setText(channel.getName());
        holder.logo.setImageDrawable(null);
        AppUtils.loadImage(holder.logo, channel.getLogo(), context);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * One row and the channel it shows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView nameText;
        Channel channel;

        ViewHolder(View row) {
            super(row);
            logo = row.findViewById(R.id.catchupChannelLogo);
            nameText = row.findViewById(R.id.catchupChannelText);
        }
    }
}
