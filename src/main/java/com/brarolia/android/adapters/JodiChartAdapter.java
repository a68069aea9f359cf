/*
 * Binds a flat list of jodi cells, one TextView each, and takes the red or normal colour from the
 * model's isRed flag instead of working it out here. Null entries are allowed and show as empty
 * cells.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.JodiCellModel;

import java.util.List;

public class JodiChartAdapter extends RecyclerView.Adapter<JodiChartAdapter.ViewHolder> {

    /**
     * Positions map one to one to cells, so null entries keep their place in the grid.
     */
    private List<JodiCellModel> jodiList;

    public JodiChartAdapter(List<JodiCellModel> jodiList) {
        this.jodiList = jodiList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_jodi_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JodiCellModel cell = jodiList.get(position);
        // A null cell only clears the text; its colour stays as left by the holder's previous
        // bind, which cannot be seen with no text.
        if (cell != null) {
            holder.tvJodi.setText(cell.getJodi());
            if (cell.isRed()) {
                holder.tvJodi.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            } else {
                // Non-red cells use the dedicated jodi_chart_text colour rather than plain black.
                holder.tvJodi.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.jodi_chart_text));
            }
        } else {
            holder.tvJodi.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return jodiList.size();
    }

    /**
     * Holds the single jodi TextView from item_jodi_cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvJodi;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvJodi = itemView.findViewById(R.id.tvJodi);
        }
    }
}
