/*
 * Binds each withdrawal request to a row in a RecyclerView history list. It shows the amount,
 * date, time and mode, and maps the request status to one of three styles: success, failed or
 * pending. The bank panel appears only for bank-mode requests. Views are reused between rows, so
 * every status and mode branch sets its text, colour, icon or visibility again.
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
import com.brarolia.android.models.WithdrawRequestModel;

import java.util.List;

/**
 * Holds the caller's list by reference and reads its size in getItemCount.
 */
public class WithdrawFundHistoryAdapter extends RecyclerView.Adapter<WithdrawFundHistoryAdapter.ViewHolder> {

    private List<WithdrawRequestModel> historyList;

    public WithdrawFundHistoryAdapter(List<WithdrawRequestModel> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_withdraw_fund_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WithdrawRequestModel item = historyList.get(position);

        // The cast to int drops any fraction, so an amount of 250.75 shows as "₹250".
        holder.tvAmount.setText("₹" + (int)item.getAmount());
        holder.tvDateTime.setText(item.getDate() + " " + item.getTime());
        holder.tvVia.setText(item.getMode());
        
        // A null status is treated as "pending", so it ends in the pending style below.
        String status = (item.getStatus() != null) ? item.getStatus() : "pending";
        if (!status.isEmpty()) {
            // Capitalises only the first letter, for example "APPROVED" becomes "Approved". The
            // status branches below then set the final label.
            holder.tvStatus.setText(status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase());
        }

        // Status matching ignores case. "success" and "approved" share the green style, "rejected"
        // and "failed" share the red style, and anything else, including an empty string, is
        // pending.
        if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("approved")) {
            holder.tvStatus.setText("Success");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_check_white);
            holder.ivStatusIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.green_primary)));
            holder.tvMode.setText("Withdraw (accepted)");
        } else if (status.equalsIgnoreCase("rejected") || status.equalsIgnoreCase("failed")) {
            holder.tvStatus.setText("Failed");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_close_circle);
            holder.ivStatusIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.red_primary)));
            holder.tvMode.setText("Withdraw (rejected)");
        } else {
            // The orange pending style is the fallback for every status not matched above.
            holder.tvStatus.setText("Pending");
            holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_access_time);
            holder.ivStatusIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.orange_primary)));
            holder.tvMode.setText("Withdraw (pending)");
        }

        // Mode is compared to "bank" ignoring case. The null check keeps a missing mode on the
        // hidden-panel path.
        if (item.getMode() != null && item.getMode().equalsIgnoreCase("bank")) {
            holder.llBankDetails.setVisibility(View.VISIBLE);
            holder.tvHolderName.setText(item.getHolderName());
            holder.tvBankName.setText(item.getBankName());
            holder.tvAccountNumber.setText(item.getPayNumber());
            holder.tvIfsc.setText(item.getIfsc());
        } else {
            // Hiding the panel here stops a reused row from showing bank details left from a
            // bank-mode request.
            holder.llBankDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Holds the views of one history row, looked up once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAmount, tvStatus, tvDateTime, tvVia, tvMode;
        TextView tvHolderName, tvBankName, tvAccountNumber, tvIfsc;
        android.widget.ImageView ivStatusIcon;
        LinearLayout llBankDetails;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvVia = itemView.findViewById(R.id.tvVia);
            tvMode = itemView.findViewById(R.id.tvMode);
            
            tvHolderName = itemView.findViewById(R.id.tvHolderName);
            tvBankName = itemView.findViewById(R.id.tvBankName);
            tvAccountNumber = itemView.findViewById(R.id.tvAccountNumber);
            tvIfsc = itemView.findViewById(R.id.tvIfsc);
            
            ivStatusIcon = itemView.findViewById(R.id.ivStatusIcon);
            llBankDetails = itemView.findViewById(R.id.llBankDetails);
        }
    }
}
