/*
 * Binds deposit transaction records to rows of a RecyclerView list. onBindViewHolder fills date,
 * amount and order id, then picks text colour, icon and whether the transaction-id row shows from
 * the status text, and finally sets the fixed "Credit" label and the payment mode. The ViewHolder
 * looks its views up once when a row is inflated, so binding only sets values.
 */
package com.brarolia.android.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.TransactionModel;

import java.util.List;

public class AddFundHistoryAdapter extends RecyclerView.Adapter<AddFundHistoryAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given; changes to it appear once the owner notifies this
     * adapter.
     */
    private List<TransactionModel> historyList;

    public AddFundHistoryAdapter(List<TransactionModel> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_fund_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionModel model = historyList.get(position);

        // 1. Header & Amount
        holder.tvDateTime.setText(model.getDate() + " " + model.getTime());
        // The amount is joined as is after the rupee sign, with no number formatting.
        holder.tvAmount.setText("₹" + model.getAmount());
        holder.tvOrderId.setText(model.getOrderId() != null ? model.getOrderId() : "N/A");

        // 2. Status Logic (SUCCESS / COMPLETED / FAILED / PENDING)
        String statusText = model.getStatus() != null ? model.getStatus() : "Pending";
        // A null status is shown and treated as "Pending", so it falls into the orange branch
        // below.
        holder.tvStatus.setText(statusText);

        // Matching ignores case, so "success" or "Completed" give the green check and show the
        // UTR; anything other than SUCCESS, COMPLETED or FAILED is shown in orange with a clock
        // icon.
        if (statusText.equalsIgnoreCase("SUCCESS") || statusText.equalsIgnoreCase("COMPLETED")) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_check_white);
            holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary)));
            
            // Show Transaction ID section
            holder.llTransactionId.setVisibility(View.VISIBLE);
            // A missing UTR shows "N/A" so a recycled row does not keep the previous row's value.
            holder.tvTransactionId.setText(model.getUtr() != null ? model.getUtr() : "N/A");
        } else if (statusText.equalsIgnoreCase("FAILED")) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_close_circle);
            holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary)));
            
            // Hide Transaction ID section
            holder.llTransactionId.setVisibility(View.GONE);
        } else {
            // Each branch sets colour, icon, tint and transaction-id visibility, so a recycled row
            // carries nothing over from its earlier status.
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_access_time);
            holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary)));
            
            // Hide Transaction ID section for Pending as well
            holder.llTransactionId.setVisibility(View.GONE);
        }

        // 3. Dynamic Footer
        holder.tvRequestType.setText("Credit");
        
        // Payment mode from transactionMode or a fallback
        String mode = model.getTransactionMode();
        // A null or empty mode falls back to the fixed label "UPI / Bank".
        if (mode == null || mode.isEmpty()) mode = "UPI / Bank";
        holder.tvDepositMode.setText(mode);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * If any of these ids is missing from item_add_fund_history the field is null and binding
     * throws.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateTime, tvStatus, tvAmount, tvOrderId, tvRequestType, tvDepositMode, tvTransactionId;
        ImageView ivStatusIcon;
        LinearLayout llTransactionId;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvRequestType = itemView.findViewById(R.id.tvRequestType);
            tvDepositMode = itemView.findViewById(R.id.tvDepositMode);
            tvTransactionId = itemView.findViewById(R.id.tvTransactionId);
            ivStatusIcon = itemView.findViewById(R.id.ivStatusIcon);
            llTransactionId = itemView.findViewById(R.id.llTransactionId);
        }
    }
}
