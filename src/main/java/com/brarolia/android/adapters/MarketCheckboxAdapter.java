/*
 * Lists markets, each with a check box, and records the ones the user ticks by market name in a
 * set the caller reads through getSelectedMarkets. Tapping the row toggles the box, and the box's
 * listener keeps the set in step.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.MarketModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarketCheckboxAdapter extends RecyclerView.Adapter<MarketCheckboxAdapter.ViewHolder> {

    private List<MarketModel> marketList;
    /**
     * Keyed by name, not by position or id, so two markets with the same name share one checked
     * state. The getter returns this live set, so later ticks also appear in a reference the
     * caller already holds.
     */
    private Set<String> selectedMarkets = new HashSet<>();

    public MarketCheckboxAdapter(List<MarketModel> marketList) {
        this.marketList = marketList;
    }

    public Set<String> getSelectedMarkets() {
        return selectedMarkets;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_market_checkbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarketModel market = marketList.get(position);
        holder.tvName.setText(market.getMarket_name());

        // The old listener is removed first because the holder may be recycled. Otherwise
        // setChecked would fire the previous row's listener and add or remove that other market's
        // name.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedMarkets.contains(market.getMarket_name()));

        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedMarkets.add(market.getMarket_name());
            } else {
                selectedMarkets.remove(market.getMarket_name());
            }
        });

        holder.itemView.setOnClickListener(v -> {
            // toggle() fires the listener set just above, so a tap on the row and a tap on the box
            // update the set the same way.
            holder.checkBox.toggle();
        });
    }

    @Override
    public int getItemCount() {
        return marketList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvMarketName);
            checkBox = itemView.findViewById(R.id.cbMarket);
        }
    }
}
