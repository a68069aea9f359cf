/*
 * Lists starline draws, one row per market with its open time, starline result, a running or
 * closed status and a play button. onBindViewHolder computes isPlayable from the market status and
 * the play days. That value styles the row and, captured in the click lambda, decides whether a
 * tap may start GamesActivity. On a tap, a UserStatusHelper.checkStatus callback checks again that
 * games are active and the market is open today before anything is launched.
 */
package com.brarolia.android.adapters;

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

public class StarlineMarketAdapter extends RecyclerView.Adapter<StarlineMarketAdapter.ViewHolder> {

    private List<MarketModel> marketList;

    public StarlineMarketAdapter(List<MarketModel> marketList) {
        this.marketList = marketList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_starline_market, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketModel market = marketList.get(position);
        holder.tvTime.setText(market.getOpen_time_formatted());
        holder.tvResult.setText(market.getStarlineDisplayResult());
        
        int status = market.getMarketStatus();
        boolean isOpenToday = CommonUtils.isMarketOpenToday(market.getPlay_days());
        // Playable means the status is MARKET_OPEN or MARKET_YET_TO_OPEN and today is a play day.
        // For example, an open status on a day that is not a play day gives false, and the row
        // shows "Closed Today".
        boolean isPlayable = (status == MarketModel.MARKET_OPEN || status == MarketModel.MARKET_YET_TO_OPEN) && isOpenToday;
        
        // Both branches set every styled property, so a recycled row loses the previous market's
        // look.
        if (!isPlayable) {
            if (!isOpenToday) {
                holder.tvStatus.setText("Closed Today");
            } else {
                holder.tvStatus.setText("Close for today");
            }
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            holder.ivPlayIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey_light)); // Grey out icon
            holder.btnPlay.setBackgroundResource(R.drawable.bg_white_rounded_border);
            holder.tvPlay.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        } else {
            holder.tvStatus.setText("Running Now");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary));
            holder.ivPlayIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary));
            holder.btnPlay.setBackgroundResource(R.drawable.bg_orange_border);
            holder.tvPlay.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        }

        // Only the play button is clickable, not the whole row. The handler needs an Activity
        // context and returns silently without one.
        holder.btnPlay.setOnClickListener(v -> {
            android.content.Context context = holder.itemView.getContext();
            if (!(context instanceof android.app.Activity)) return;
            android.app.Activity activity = (android.app.Activity) context;

            UserStatusHelper.checkStatus(activity, () -> {
                if (!CommonUtils.isGameActive()) {
                    AlertHelper.showCustomAlert(activity, "Sorry!", "Games are currently Closed by the Admin. Please check back later.", 0, 0);
                    return;
                }

                // Uses the current day at tap time, while isPlayable below still holds the value
                // from bind time.
                if (!CommonUtils.isMarketOpenToday(market.getPlay_days())) {
                    AlertHelper.showMarketClosedDialog(activity, "Market is closed today. Please play on the next working day.");
                    return;
                }

                // If isPlayable was false when the row was bound and both checks above pass, the
                // tap does nothing, since this branch has no else.
                if (isPlayable) {
                    Intent intent = new Intent(activity, GamesActivity.class);
                    // The screen receives the name "STARLINE " plus the open time, for example
                    // "STARLINE 10:00 AM". The status is fixed at MARKET_OPEN, the open time is
                    // sent as both open and close time, and the category filter is "Starline Win
                    // Ratio". No shared-element transition is used.
                    intent.putExtra("market_name", "STARLINE " + market.getOpen_time_formatted());
                    intent.putExtra("market_id", market.getId());
                    intent.putExtra("market_status", MarketModel.MARKET_OPEN);
                    intent.putExtra("open_time", market.getOpen_time_formatted());
                    intent.putExtra("close_time", market.getOpen_time_formatted());
                    intent.putExtra("category_filter", "Starline Win Ratio");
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
     * Looks up the row's views once per inflated item, so each bind only sets their values.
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
