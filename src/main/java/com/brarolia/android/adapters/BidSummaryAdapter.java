/*
 * Read-only list of bids showing digit, points and type per row, with no click handling. It binds
 * the same BidModel fields as BidAdapter but into item_bid_summary_row, where the ank goes into
 * tvDigit.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.BidModel;

import java.util.List;

public class BidSummaryAdapter extends RecyclerView.Adapter<BidSummaryAdapter.ViewHolder> {

    /**
     * The reference is final but the list's contents can still change from outside, so
     * getItemCount reads its size on every call.
     */
    private final List<BidModel> bidList;

    public BidSummaryAdapter(List<BidModel> bidList) {
        this.bidList = bidList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid_summary_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BidModel bid = bidList.get(position);
        holder.tvDigit.setText(bid.getAnk());
        // String.valueOf keeps setText from treating the int as a resource id.
        holder.tvPoints.setText(String.valueOf(bid.getPoints()));
        holder.tvType.setText(bid.getType());
    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDigit, tvPoints, tvType;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDigit = itemView.findViewById(R.id.tvDigit);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvType = itemView.findViewById(R.id.tvType);
        }
    }
}
