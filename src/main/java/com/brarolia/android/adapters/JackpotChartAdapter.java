/*
 * Draws a jackpot chart as one row per day: the date, plus a horizontal strip of cells built at
 * bind time from that day's result strings. Each cell is coloured red when isRedJodi accepts its
 * two characters, otherwise black.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.JackpotDayModel;

import java.util.List;

public class JackpotChartAdapter extends RecyclerView.Adapter<JackpotChartAdapter.ViewHolder> {

    private List<JackpotDayModel> dayList;

    public JackpotChartAdapter(List<JackpotDayModel> dayList) {
        this.dayList = dayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_jackpot_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JackpotDayModel day = dayList.get(position);
        holder.tvDate.setText(day.getDate());

        // Holders are reused, so old cells are removed first; without it each rebind would append
        // another set after the previous day's cells.
        holder.llSlots.removeAllViews();
        for (String result : day.getResults()) {
            // Inflated against llSlots with attachToRoot false so its layout params fit the strip,
            // then added explicitly below.
            View cellView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.item_jackpot_cell, holder.llSlots, false);
            TextView tvJodi = cellView.findViewById(R.id.tvJodi);
            tvJodi.setText(result);

            // Red color logic for jackpot chart
            if (isRedJodi(result)) {
                tvJodi.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            } else {
                tvJodi.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
            }

            holder.llSlots.addView(cellView);
        }
    }

    private boolean isRedJodi(String jodi) {
        // "**" is excluded here because it would otherwise pass the equal-characters test below
        // and turn red.
        if (jodi == null || jodi.length() != 2 || jodi.equals("**")) return false;
        
        char d1 = jodi.charAt(0);
        char d2 = jodi.charAt(1);
        
        // Doubles (00, 11, 22, etc.)
        if (d1 == d2) return true;
        
        // Difference of 5 (e.g., 05, 16, 27, etc.)
        int n1 = Character.getNumericValue(d1);
        // For "16": n1 = 1 and n2 = 6, and (1 + 5) % 10 = 6 matches, so it is red; for "94", (9 +
        // 5) % 10 = 4 also matches.
        int n2 = Character.getNumericValue(d2);
        
        return (n1 + 5) % 10 == n2 || (n2 + 5) % 10 == n1;
    }

    @Override
    public int getItemCount() {
        return dayList.size();
    }

    /**
     * Holds the date label and the strip container that onBindViewHolder fills with cells.
     */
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
