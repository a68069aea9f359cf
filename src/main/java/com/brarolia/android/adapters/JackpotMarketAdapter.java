/*
 * Lists jackpot markets with time, result and a status label, deciding at bind time whether each
 * market is playable. Playable means a status of open or yet to open, and today among its play
 * days. Tapping Play hands the rest of the flow to UserStatusHelper.checkStatus as a callback.
 * That callback rechecks that games are active and the market runs today, then starts
 * GamesActivity with the market's extras.
 */
package com.brarolia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.activities.GamesActivity;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;

import java.util.List;

public class JackpotMarketAdapter extends RecyclerView.Adapter<JackpotMarketAdapter.ViewHolder> {

    private List<MarketModel> marketList;

    public JackpotMarketAdapter(List<MarketModel> marketList) {
        this.marketList = marketList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_jackpot_market, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketModel market = marketList.get(position);
        holder.tvTime.setText(market.getOpen_time_formatted());
        holder.tvResult.setText(market.getJackpotDisplayResult());

        int status = market.getMarketStatus();
        boolean isOpenToday = CommonUtils.isMarketOpenToday(market.getPlay_days());
        // For example a YET_TO_OPEN market whose play days include today counts as playable and
        // shows "Running Now".
        boolean isPlayable = (status == MarketModel.MARKET_OPEN || status == MarketModel.MARKET_YET_TO_OPEN) && isOpenToday;

        if (!isPlayable) {
            // Two closed labels: "Closed Today" when today is not a play day, "Close for today"
            // when it is but the status is neither open nor yet to open.
            if (!isOpenToday) {
                holder.tvStatus.setText("Closed Today");
            } else {
                holder.tvStatus.setText("Close for today");
            }
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            holder.ivPlayIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey_light));
            holder.btnPlay.setBackgroundResource(R.drawable.bg_white_rounded_border);
            // The Play text is black in both states; only the icon tint and button background
            // change.
            holder.tvPlay.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        } else {
            holder.tvStatus.setText("Running Now");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary));
            holder.ivPlayIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary));
            holder.btnPlay.setBackgroundResource(R.drawable.bg_orange_border);
            holder.tvPlay.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        }

        holder.btnPlay.setOnClickListener(v -> {
            Context context = holder.itemView.getContext();
            // Only an Activity context can host the alerts and start the next screen; any other
            // context makes the tap do nothing.
            if (!(context instanceof Activity)) return;
            Activity activity = (Activity) context;

            UserStatusHelper.checkStatus(activity, () -> {
                // Checked at tap time, not at bind time, so a change in the game-active flag takes
                // effect without rebinding.
                if (!CommonUtils.isGameActive()) {
                    AlertHelper.showCustomAlert(activity, "Sorry!", "Games are currently closed by the Admin. Please check back later.", 0, 0);
                    return;
                }

                // Play days are checked again at tap time, so a row bound earlier is still refused
                // when today is not a play day.
                if (!CommonUtils.isMarketOpenToday(market.getPlay_days())) {
                    AlertHelper.showMarketClosedDialog(activity, "Market is closed today. Please play on the next working day.");
                    return;
                }

                // isPlayable is the value captured at bind time; when it was false and both checks
                // above pass, the tap ends here with no message.
                if (isPlayable) {
                    // Navigate to GamesActivity with Jackpot Win Ratio category
                    Intent intent = new Intent(activity, GamesActivity.class);
                    // The name is built as "JACKPOT " plus the open time, and both open_time and
                    // close_time carry the open time.
                    intent.putExtra("market_name", "JACKPOT " + market.getOpen_time_formatted());
                    intent.putExtra("market_id", market.getId());
                    // Sent as MARKET_OPEN even when the bound status was MARKET_YET_TO_OPEN.
                    intent.putExtra("market_status", MarketModel.MARKET_OPEN);
                    intent.putExtra("open_time", market.getOpen_time_formatted());
                    intent.putExtra("close_time", market.getOpen_time_formatted());
                    intent.putExtra("category_filter", "Jackpot Win Ratio");
                    activity.startActivity(intent);
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return marketList.size();
    }

    /**
     * btnPlay is a LinearLayout holding the icon and label; it takes the click and the background
     * change.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvStatus, tvResult, tvPlay;
        ImageView ivPlayIcon;
        LinearLayout btnPlay;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvResult = itemView.findViewById(R.id.tvResult);
            tvPlay = itemView.findViewById(R.id.tvPlay);
            ivPlayIcon = itemView.findViewById(R.id.ivPlayIcon);
            btnPlay = itemView.findViewById(R.id.btnPlay);
        }
    }
}
