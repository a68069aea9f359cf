/*
 * Builds and shows two untitled, full-width dialogs with transparent window backgrounds: a summary
 * of pending bids and a success confirmation. The summary adds up the points of every bid, shows
 * the wallet balance before and after that total, and lists the bids through BidSummaryAdapter.
 * Neither method returns anything, so callers do follow-up work only in the click callbacks.
 */
package com.brarolia.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.BidSummaryAdapter;
import com.brarolia.android.models.BidModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BidDialogHelper {

    /**
     * Called by the summary's submit button after the dialog has already been dismissed.
     */
    public interface OnSubmitClickListener {
        void onSubmit();
    }

    public static void showBidSummaryDialog(Context context, String marketName, List<BidModel> bidList, double currentWallet, OnSubmitClickListener listener) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_summary);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvHeader = dialog.findViewById(R.id.tvHeader);
        RecyclerView rvSummaryBids = dialog.findViewById(R.id.rvSummaryBids);
        TextView tvTotalBids = dialog.findViewById(R.id.tvTotalBids);
        TextView tvTotalAmount = dialog.findViewById(R.id.tvTotalAmount);
        TextView tvWalletBefore = dialog.findViewById(R.id.tvWalletBefore);
        TextView tvWalletAfter = dialog.findViewById(R.id.tvWalletAfter);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnSubmitBet = dialog.findViewById(R.id.btnSubmitBet);
        TextView tvCol3 = dialog.findViewById(R.id.tvCol3);

        // Header date is formatted in Asia/Kolkata whatever the device zone, giving marketName
        // followed by a dd/MM/yyyy date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String currentDate = sdf.format(new Date(CommonUtils.getCurrentISTMillis()));
        tvHeader.setText(String.format("%s - %s", marketName, currentDate));

        // Only Starline markets relabel the third column; other markets keep the layout's default
        // label.
        if (StarlineUtil.isStarline(marketName)) {
            tvCol3.setText("Time");
        }

        // Points are summed as an int; bids of 10 and 25 give 35, and an empty list gives 0 bids
        // and 0 total.
        int totalAmount = 0;
        for (BidModel bid : bidList) {
            totalAmount += bid.getPoints();
        }

        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalAmount.setText(String.valueOf(totalAmount));
        tvWalletBefore.setText(String.valueOf(currentWallet));
        // A double minus an int prints as a double, so a wallet of 100.0 with total 35 shows 65.0.
        tvWalletAfter.setText(String.valueOf(currentWallet - totalAmount));

        rvSummaryBids.setLayoutManager(new LinearLayoutManager(context));
        rvSummaryBids.setAdapter(new BidSummaryAdapter(bidList));

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Dismissing first means the summary is closed before the listener runs.
        btnSubmitBet.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onSubmit();
        });

        dialog.show();
    }

    public static void showSuccessDialog(Context context, View.OnClickListener onOkClick) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_success);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Button btnOk = dialog.findViewById(R.id.btnOk);
        // With a null onOkClick the button only closes the dialog.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            if (onOkClick != null) onOkClick.onClick(v);
        });

        dialog.show();
    }
}
