/*
 * Shows the bids in a list with their ank, points and type, each row with a delete control. Taps
 * are not acted on here: the adapter reports the row position to the OnDeleteClickListener given
 * by the owner, and the list itself is never changed by this class.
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

public class BidAdapter extends RecyclerView.Adapter<BidAdapter.ViewHolder> {

    private List<BidModel> bidList;
    private OnDeleteClickListener deleteListener;

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public BidAdapter(List<BidModel> bidList, OnDeleteClickListener deleteListener) {
        this.bidList = bidList;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BidModel bid = bidList.get(position);
        holder.tvAnk.setText(bid.getAnk());
        // String.valueOf is needed because setText with an int would be read as a string resource
        // id.
        holder.tvPoints.setText(String.valueOf(bid.getPoints()));
        holder.tvType.setText(bid.getType());

        // A new listener is set on each bind, so a recycled row reports the position it was last
        // bound to; a null listener makes the tap do nothing.
        holder.btnDelete.setOnClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onDeleteClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAnk, tvPoints, tvType;
        FrameLayout btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAnk = itemView.findViewById(R.id.tvAnk);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvType = itemView.findViewById(R.id.tvType);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
