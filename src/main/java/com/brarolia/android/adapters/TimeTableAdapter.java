/*
 * Binds each MarketModel to item_time_table, showing getMarket_name and getTiming as they are,
 * with no formatting. The list is read on every bind and count, so refilling it and notifying is
 * enough to redraw.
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

/**
 * Lists each market with its open and close time. The caller refills marketList in place.
 */
public class TimeTableAdapter extends RecyclerView.Adapter<TimeTableAdapter.ViewHolder> {

    private List<MarketModel> marketList;

    public TimeTableAdapter(List<MarketModel> marketList) {
        this.marketList = marketList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_table, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, provided the list is
        // changed only before a notify.
        MarketModel market = marketList.get(position);
        holder.tvName.setText(market.getMarket_name());
        holder.tvTiming.setText(market.getTiming());
    }

    @Override
    public int getItemCount() {
        return marketList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvTiming;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The id tvMarketName is also used by item_market_result; each holder looks it up in
            // its own inflated layout.
            tvName = itemView.findViewById(R.id.tvMarketName);
            tvTiming = itemView.findViewById(R.id.tvMarketTiming);
        }
    }
}
