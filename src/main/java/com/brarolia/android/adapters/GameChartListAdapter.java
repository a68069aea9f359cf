/*
 * Lists markets by name, each row with a jodi button and a panel button. Each button forwards that
 * row's MarketModel to the matching method of the listener given at construction.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.MarketModel;

import java.util.List;

public class GameChartListAdapter extends RecyclerView.Adapter<GameChartListAdapter.ViewHolder> {

    /**
     * One callback per chart button, so the host decides which chart screen opens for the chosen
     * market.
     */
    public interface OnItemClickListener {
        void onJodiClick(MarketModel market);
        void onPanelClick(MarketModel market);
    }

    private List<MarketModel> marketList;
    private OnItemClickListener listener;

    public GameChartListAdapter(List<MarketModel> marketList, OnItemClickListener listener) {
        this.marketList = marketList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_chart_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketModel market = marketList.get(position);
        holder.tvName.setText(market.getMarket_name());

        // The listener is used without a null check, so it must be non-null or a tap throws
        // NullPointerException.
        holder.btnJodi.setOnClickListener(v -> listener.onJodiClick(market));
        holder.btnPanel.setOnClickListener(v -> listener.onPanelClick(market));
    }

    @Override
    public int getItemCount() {
        return marketList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The two buttons are TextViews found by id and used only as click targets.
         */
        TextView tvName, btnJodi, btnPanel;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvMarketName);
            btnJodi = itemView.findViewById(R.id.btnJodi);
            btnPanel = itemView.findViewById(R.id.btnPanel);
        }
    }
}
