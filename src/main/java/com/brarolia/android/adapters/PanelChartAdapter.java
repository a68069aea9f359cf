/*
 * Renders a panel chart with one row per week: a date range and seven day cells. onBindViewHolder
 * passes each entry of the week's getDays() array, Monday to Sunday, to bindCell. bindCell splits
 * the open and close panna into single digits on either side of the jodi. Every text is rewritten
 * on each bind, so a recycled row never shows values from an earlier week.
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
import com.brarolia.android.models.PanelResultModel;
import com.brarolia.android.models.PanelWeekModel;

import java.util.List;

public class PanelChartAdapter extends RecyclerView.Adapter<PanelChartAdapter.ViewHolder> {

    private List<PanelWeekModel> weekList;

    public PanelChartAdapter(List<PanelWeekModel> weekList) {
        this.weekList = weekList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_panel_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PanelWeekModel week = weekList.get(position);
        holder.tvDateRange.setText(week.getDateRange());

        // getDays() must have at least seven entries: index 0 goes to Monday and index 6 to
        // Sunday. A null entry leaves that day's cell blank.
        bindCell(holder.cellMon, week.getDays()[0]);
        bindCell(holder.cellTue, week.getDays()[1]);
        bindCell(holder.cellWed, week.getDays()[2]);
        bindCell(holder.cellThu, week.getDays()[3]);
        bindCell(holder.cellFri, week.getDays()[4]);
        bindCell(holder.cellSat, week.getDays()[5]);
        bindCell(holder.cellSun, week.getDays()[6]);
    }

    /**
     * Every day cell is a sub-layout with the same ids, so its views are found inside cellView
     * rather than kept in the holder. This lookup runs for each cell on every bind.
     */
    private void bindCell(View cellView, PanelResultModel result) {
        TextView tvOpen1 = cellView.findViewById(R.id.tvOpen1);
        TextView tvOpen2 = cellView.findViewById(R.id.tvOpen2);
        TextView tvOpen3 = cellView.findViewById(R.id.tvOpen3);
        TextView tvJodi = cellView.findViewById(R.id.tvJodi);
        TextView tvClose1 = cellView.findViewById(R.id.tvClose1);
        TextView tvClose2 = cellView.findViewById(R.id.tvClose2);
        TextView tvClose3 = cellView.findViewById(R.id.tvClose3);

        if (result != null) {
            String open = result.getOpenPanna();
            // Only a string of exactly three characters is split, one character per view. For
            // example, "468" gives "4", "6" and "8", while null, "46" or "4680" clear all three
            // views.
            if (open != null && open.length() == 3) {
                tvOpen1.setText(String.valueOf(open.charAt(0)));
                tvOpen2.setText(String.valueOf(open.charAt(1)));
                tvOpen3.setText(String.valueOf(open.charAt(2)));
            } else {
                tvOpen1.setText("");
                tvOpen2.setText("");
                tvOpen3.setText("");
            }

            tvJodi.setText(result.getJodi());
            // The colour is set in both cases because the view may still be red from a week bound
            // earlier.
            if (result.isRed()) {
                tvJodi.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.red_primary));
            } else {
                tvJodi.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.jodi_chart_text));
            }

            String close = result.getClosePanna();
            if (close != null && close.length() == 3) {
                tvClose1.setText(String.valueOf(close.charAt(0)));
                tvClose2.setText(String.valueOf(close.charAt(1)));
                tvClose3.setText(String.valueOf(close.charAt(2)));
            } else {
                tvClose1.setText("");
                tvClose2.setText("");
                tvClose3.setText("");
            }
        } else {
            // A missing day clears every text field. The jodi colour is left as it was, which does
            // not matter since no jodi text is shown.
            tvOpen1.setText(""); tvOpen2.setText(""); tvOpen3.setText("");
            tvJodi.setText("");
            tvClose1.setText(""); tvClose2.setText(""); tvClose3.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return weekList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateRange;
        View cellMon, cellTue, cellWed, cellThu, cellFri, cellSat, cellSun;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateRange = itemView.findViewById(R.id.tvDateRange);
            cellMon = itemView.findViewById(R.id.cellMon);
            cellTue = itemView.findViewById(R.id.cellTue);
            cellWed = itemView.findViewById(R.id.cellWed);
            cellThu = itemView.findViewById(R.id.cellThu);
            cellFri = itemView.findViewById(R.id.cellFri);
            cellSat = itemView.findViewById(R.id.cellSat);
            cellSun = itemView.findViewById(R.id.cellSun);
        }
    }
}
