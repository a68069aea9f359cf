/*
 * Shows starline results one day per row. Each row holds a date and a horizontal run of cells, one
 * per slot result, each with its digit and panna. The cells are built at bind time from
 * item_starline_cell, so rows can hold different numbers of slots.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.StarlineDayModel;

import java.util.List;

public class StarlineChartAdapter extends RecyclerView.Adapter<StarlineChartAdapter.ViewHolder> {

    private List<StarlineDayModel> dayList;

    public StarlineChartAdapter(List<StarlineDayModel> dayList) {
        this.dayList = dayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_starline_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StarlineDayModel day = dayList.get(position);
        holder.tvDate.setText(day.getDate());

        // A recycled row still holds the previous day's cells. Clearing them first stops cells
        // from piling up across binds.
        holder.llSlots.removeAllViews();
        for (StarlineDayModel.StarlineSlotModel slot : day.getSlotResults()) {
            // Inflated with the slot container as parent so it gets the right layout params, but
            // not attached; it is added explicitly below. An empty slot list leaves the row with
            // only its date.
            View cell = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.item_starline_cell, holder.llSlots, false);
            TextView tvDigit = cell.findViewById(R.id.tvDigit);
            TextView tvPanna = cell.findViewById(R.id.tvPanna);

            tvDigit.setText(slot.getDigit());
            tvPanna.setText(slot.getPanna());

            holder.llSlots.addView(cell);
        }
    }

    @Override
    public int getItemCount() {
        return dayList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        LinearLayout llSlots;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            llSlots = itemView.findViewById(R.id.llSlots);
        }
    }
}
