/*
 * Shows the sangam bids the user has added, each with its ank value and points, and reports delete
 * taps to the caller through OnDeleteClickListener. The adapter removes nothing itself. The
 * listener gets the position and is left to update bidList and notify the adapter.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.BidModel;

import java.util.List;

public class SangamBidAdapter extends RecyclerView.Adapter<SangamBidAdapter.ViewHolder> {

    private List<BidModel> bidList;
    private OnDeleteClickListener deleteListener;

    /**
     * Receives the adapter position of the row whose delete button was tapped.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public SangamBidAdapter(List<BidModel> bidList, OnDeleteClickListener listener) {
        this.bidList = bidList;
        this.deleteListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sangam_bid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BidModel bid = bidList.get(position);
        holder.tvSangam.setText(bid.getAnk());
        // String.valueOf turns the points into text, such as "50", before it is shown.
        holder.tvAmount.setText(String.valueOf(bid.getPoints()));

        holder.btnDelete.setOnClickListener(v -> {
            // The position passed is the one captured at this bind. The null check lets the
            // adapter be built without a listener.
            if (deleteListener != null) deleteListener.onDeleteClick(position);
        });
    }

    @Override
    public int getItemCount() { return bidList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSangam, tvAmount;
        FrameLayout btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSangam = itemView.findViewById(R.id.tvSangam);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
