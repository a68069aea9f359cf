/*
 * Shows one row per market with its name, result, timing and a play or closed state, and routes
 * taps to the games screen or to a chart picker. onBindViewHolder styles each row from
 * market.isPlayable() and CommonUtils.isMarketOpenToday. It sends taps on the row and its action
 * button to handleAction, and taps on the chart icon to showChartOptionsDialog. handleAction
 * checks again at tap time, inside a UserStatusHelper.checkStatus callback, before it launches
 * GamesActivity. The list is kept by reference, so a caller that changes it must notify the
 * adapter itself.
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
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.activities.GamesActivity;
import com.brarolia.android.activities.JodiChartActivity;
import com.brarolia.android.activities.PanelChartActivity;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;

import java.util.List;

public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.ViewHolder> {

    private List<MarketModel> marketList;

    public MarketAdapter(List<MarketModel> marketList) {
        this.marketList = marketList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_market, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketModel market = marketList.get(position);

        holder.tvName.setText(market.getMarket_name());
        holder.tvResult.setText(market.getDisplayResult());
        
        // Bind Timing
        String timing = market.getOpen_time_formatted() + " - " + market.getClose_time_formatted();
        // The formatted open and close times are joined, for example into "10:00 AM - 11:00 AM",
        // and passed as the argument of the timing_label format string.
        holder.tvTiming.setText(holder.itemView.getContext().getString(R.string.timing_label, timing));

        // Computed once and used twice: to pick the colour branch and to choose between the two
        // closed messages.
        boolean isOpenToday = CommonUtils.isMarketOpenToday(market.getPlay_days());

        // A row looks playable only when both conditions hold. For example, a playable market
        // whose play days leave out today falls into the red branch and shows market_closed_today.
        // Both branches set every view property because a recycled holder keeps the previous row's
        // state.
        if (market.isPlayable() && isOpenToday) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_green));
            holder.btnMarketAction.setBackgroundResource(R.drawable.bg_market_open);
            holder.ivMarketAction.setImageResource(R.drawable.ic_play_circle);
            holder.ivMarketAction.setBackgroundResource(R.drawable.bg_circle_white);
            // setPadding takes pixels, so this is 8 px on every side.
            holder.ivMarketAction.setPadding(8, 8, 8, 8);
            holder.ivMarketAction.setImageTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary)));
            holder.tvMarketAction.setText(R.string.play_now);
            
            // Inside the playable branch the status text depends only on whether getMarketStatus()
            // equals MARKET_OPEN; any other value shows bet_is_running.
            int displayStatus = market.getMarketStatus();
            if (displayStatus == MarketModel.MARKET_OPEN) {
                holder.tvStatus.setText(R.string.close_is_running);
            } else {
                holder.tvStatus.setText(R.string.bet_is_running);
            }
        } else {
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            holder.btnMarketAction.setBackgroundResource(R.drawable.bg_market_closed);
            holder.ivMarketAction.setImageResource(R.drawable.ic_close);
            holder.ivMarketAction.setBackgroundResource(R.drawable.bg_circle_white);
            holder.ivMarketAction.setPadding(8, 8, 8, 8);
            holder.ivMarketAction.setImageTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary)));
            holder.tvMarketAction.setText(R.string.closed);
            
            // Separates a market that does not run today from one that runs today but is not
            // playable.
            if (!isOpenToday) {
                holder.tvStatus.setText(R.string.market_closed_today);
            } else {
                holder.tvStatus.setText(R.string.closed_for_today);
            }
        }
        
        CommonUtils.setClickAnimation(holder.btnMarketAction);

        // The row and the action button both lead to handleAction. Each lambda captures the market
        // from this bind, so a recycled holder acts on the market it currently shows.
        holder.itemView.setOnClickListener(v -> handleAction(holder, market));
        holder.btnMarketAction.setOnClickListener(v -> handleAction(holder, market));

        holder.btnChart.setOnClickListener(v -> showChartOptionsDialog(holder.itemView.getContext(), market));
    }

    /**
     * Runs the play flow for a tapped row. It needs an Activity context for the alerts, the start
     * call and the transition, and returns silently without one. Inside the callback given to
     * UserStatusHelper.checkStatus the checks run in this order: games active, market open today
     * by its play days, then isPlayable(). The first check that fails shows its alert and stops
     * the flow.
     */
    private void handleAction(ViewHolder holder, MarketModel market) {
        android.content.Context context = holder.itemView.getContext();
        if (!(context instanceof android.app.Activity)) return;
        android.app.Activity activity = (android.app.Activity) context;

        UserStatusHelper.checkStatus(activity, () -> {
            if (!CommonUtils.isGameActive()) {
                AlertHelper.showCustomAlert(activity, "Sorry!", "Games are currently closed by the Admin. Please check back later.", 0, 0);
                return;
            }

            // Evaluated again at tap time rather than reusing the value from bind, so a row bound
            // before the day changed gets the current answer.
            if (!CommonUtils.isMarketOpenToday(market.getPlay_days())) {
                AlertHelper.showMarketClosedDialog(activity, "Market is closed today. Please play on the next working day.");
                return;
            }

            if (market.isPlayable()) {
                Intent intent = new Intent(activity, GamesActivity.class);
                // The extra keys are plain strings, so they must match the names the receiving
                // screen reads. The category filter here is fixed at "Game Win Ratio".
                intent.putExtra("market_name", market.getMarket_name());
                intent.putExtra("market_id", market.getId());
                intent.putExtra("market_status", market.getMarketStatus());
                intent.putExtra("open_time", market.getOpen_time_formatted());
                intent.putExtra("close_time", market.getClose_time_formatted());
                intent.putExtra("close_next_day", market.isClose_next_day());
                intent.putExtra("category_filter", "Game Win Ratio");

                // Animates tvName as a shared element named "market_name_transition". The
                // animation links up only if the started screen gives a view the same transition
                // name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        holder.tvName, "market_name_transition");
                activity.startActivity(intent, options.toBundle());
            } else {
                // Reached when the market is open today but not playable; the dialog is shown with
                // a null message.
                AlertHelper.showMarketClosedDialog(activity, null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return marketList.size();
    }

    /**
     * Builds a new Dialog from dialog_chart_options on every chart tap. It has no title bar, a
     * transparent window background so only the layout's own drawing shows, full width and
     * wrap-content height. Each chart button dismisses the dialog, then starts its chart activity
     * with the market id and name. The close button only dismisses, and because the dialog is
     * cancelable a back press dismisses it too.
     */
    private void showChartOptionsDialog(android.content.Context context, MarketModel market) {
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chart_options);
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true);

        android.widget.TextView tvMarketName = dialog.findViewById(R.id.tvMarketName);
        tvMarketName.setText(market.getMarket_name());

        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.btnJodiChart).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context, JodiChartActivity.class);
            intent.putExtra("market_id", market.getId());
            intent.putExtra("market_name", market.getMarket_name());
            context.startActivity(intent);
        });

        dialog.findViewById(R.id.btnPanelChart).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context, PanelChartActivity.class);
            intent.putExtra("market_id", market.getId());
            intent.putExtra("market_name", market.getMarket_name());
            context.startActivity(intent);
        });

        dialog.show();
    }

    /**
     * Looks up the row's views once per inflated item, so onBindViewHolder can set them directly
     * on every rebind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvResult, tvStatus, tvTiming;
        ImageView ivMarketAction;
        TextView tvMarketAction;
        LinearLayout btnMarketAction;
        ImageView btnChart;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvMarketName);
            tvResult = itemView.findViewById(R.id.tvMarketResult);
            tvStatus = itemView.findViewById(R.id.tvMarketStatus);
            tvTiming = itemView.findViewById(R.id.tvMarketTiming);
            btnMarketAction = itemView.findViewById(R.id.btnMarketAction);
            ivMarketAction = itemView.findViewById(R.id.ivMarketAction);
            tvMarketAction = itemView.findViewById(R.id.tvMarketAction);
            btnChart = itemView.findViewById(R.id.btnChart);
        }
    }
}
