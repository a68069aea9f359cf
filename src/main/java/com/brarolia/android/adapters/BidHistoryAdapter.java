/*
 * Binds played-bid records into list rows with a header, game, digit, points, transaction time and
 * a status line. The header is built from the market name, the time comes from the timestamp when
 * present or else from stored date and time text, and the status line is chosen from status first,
 * then result. The shared formatter is set to the Asia/Kolkata zone in the constructor, so times
 * read the same on any device.
 */
package com.brarolia.android.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.PlayedBidModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BidHistoryAdapter extends RecyclerView.Adapter<BidHistoryAdapter.ViewHolder> {

    private List<PlayedBidModel> bidList;
    /**
     * Day-month-year with a 12-hour clock and AM/PM marker; Locale.US keeps digits and the marker
     * in English form. One instance is reused for every row.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);

    public BidHistoryAdapter(List<PlayedBidModel> bidList) {
        this.bidList = bidList;
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlayedBidModel model = bidList.get(position);
        
        // A null market becomes "-" and a null game type becomes empty, so the header never shows
        // "null".
        String market = model.getMarket() != null ? model.getMarket() : "-";
        String gameType = model.getGameType() != null ? model.getGameType() : "";
        
        String headerTitle;
        // Markets containing STARLINE or JACKPOT in any case get a fixed title, STARLINE winning
        // if both appear. E.g. "Alpha" with "single" gives "Alpha (SINGLE)", while "Starline 10AM"
        // with "single" gives "MAIN STARLINE - single", game type not upper-cased.
        if (market.toUpperCase().contains("STARLINE") || market.toUpperCase().contains("JACKPOT")) {
            headerTitle = (market.toUpperCase().contains("STARLINE") ? "MAIN STARLINE" : "MAIN JACKPOT") + " - " + gameType;
        } else {
            headerTitle = market + " (" + gameType.toUpperCase() + ")";
        }

        holder.tvHeader.setText(headerTitle);
        holder.tvGameType.setText(model.getGame());
        holder.tvDigit.setText(model.getBet());
        holder.tvPoints.setText(model.getAmount());

        // Date & Time
        String dateTime;
        // A timestamp of 0 or below is treated as missing; the fallback joins the stored date and
        // time text, with a null time left blank.
        if (model.getTimestamp() > 0) {
            dateTime = sdf.format(new Date(model.getTimestamp()));
        } else {
            dateTime = model.getDate() + " " + (model.getTime() != null ? model.getTime() : "");
        }
        holder.tvTransaction.setText("Transaction: " + dateTime);

        // Status Logic
        String res = model.getResult();
        String status = model.getStatus();

        // Cancellation is checked first, so a cancelled bid shows the cancel message even if it
        // carries a WIN or LOSE result.
        if (status != null && status.equalsIgnoreCase("CANCELLED")) {
            holder.tvStatus.setText("BET is cancelled by admin");
            holder.tvStatus.setTextColor(Color.parseColor("#F44336"));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_close_circle);
            holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#F44336")));
            holder.ivStatusIcon.setVisibility(View.VISIBLE);
        } else if (res != null && !res.isEmpty() && !res.equalsIgnoreCase("pending")) {
            if (res.equalsIgnoreCase("WIN")) {
                holder.tvStatus.setText("Congratulations");
                holder.tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                holder.ivStatusIcon.setImageResource(R.drawable.ic_check_white);
                holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                holder.ivStatusIcon.setVisibility(View.VISIBLE);
            } else if (res.equalsIgnoreCase("LOSE")) {
                holder.tvStatus.setText("Better Luck Next Time");
                holder.tvStatus.setTextColor(Color.parseColor("#F44336"));
                holder.ivStatusIcon.setImageResource(R.drawable.ic_close_circle);
                holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#F44336")));
                holder.ivStatusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tvStatus.setText(res);
                holder.tvStatus.setTextColor(Color.BLACK);
                // Because this hides the icon, every other branch sets it VISIBLE again; a
                // recycled row would otherwise keep it hidden.
                holder.ivStatusIcon.setVisibility(View.GONE);
            }
        } else {
            holder.tvStatus.setText("Best of luck");
            holder.tvStatus.setTextColor(Color.parseColor("#FF9800"));
            holder.ivStatusIcon.setImageResource(R.drawable.ic_access_time);
            holder.ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
            holder.ivStatusIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeader, tvGameType, tvDigit, tvPoints, tvTransaction, tvStatus;
        ImageView ivStatusIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tvHeader);
            tvGameType = itemView.findViewById(R.id.tvGameType);
            tvDigit = itemView.findViewById(R.id.tvDigit);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvTransaction = itemView.findViewById(R.id.tvTransaction);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            ivStatusIcon = itemView.findViewById(R.id.ivStatusIcon);
        }
    }
}
