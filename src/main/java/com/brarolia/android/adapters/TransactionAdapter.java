/*
 * Binds each wallet transaction record to a card in a RecyclerView list. It picks the card colour,
 * header text and one of three detail panels from the record's type, mode, status and remark.
 * onCreateViewHolder inflates the item layout once per holder, and onBindViewHolder fills that
 * holder again for each position it is reused for, so every branch sets the visibility of the
 * remark and both panels itself. The bottom section parses the balance and amount strings and
 * works back to the balance before the transaction.
 */
package com.brarolia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.TransactionModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a reference to the caller's list rather than a copy, so changes to that list show up only
 * after the caller notifies the adapter.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private List<TransactionModel> transactionList;
    /**
     * One formatter is shared by every row: day-month-year, a 12-hour clock and an AM/PM marker,
     * with English marker text because of Locale.US.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);

    public TransactionAdapter(List<TransactionModel> transactionList) {
        this.transactionList = transactionList;
        // Set to IST
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position comes from RecyclerView and is within 0 to getItemCount() - 1, so get() does
        // not go out of range while the list is unchanged.
        TransactionModel transaction = transactionList.get(position);
        Context context = holder.itemView.getContext();

        // Top Header Logic: CREDIT (Green), DEBIT (Red)
        boolean isCredit = "CREDIT".equalsIgnoreCase(transaction.getType());

        // Special logic for Refund (Light Green background)
        boolean isRefund = "Refund".equalsIgnoreCase(transaction.getTransactionMode()) &&
                           "add money on cancelled bid".equalsIgnoreCase(transaction.getRemark()) &&
                           isCredit;

        // Handle Card Background
        boolean isCancelledDebit = "DEBIT".equalsIgnoreCase(transaction.getType()) && "CANCELLED".equalsIgnoreCase(transaction.getStatus());
        // Null-safe substring test on the lower-cased remark, so remarks such as "Win amount" or
        // "WINNING" both count as win-related.
        boolean isWinRelated = transaction.getRemark() != null && transaction.getRemark().toLowerCase().contains("win");

        // The refund test comes first and already requires a credit, so a refund card is never
        // painted as a loss. A debit with a "win" remark, or any cancelled debit, gets the light
        // red card.
        if (isRefund) {
            // Special case for Refund: Light Green background
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_green_bg));
        } else if (isCancelledDebit || (!isCredit && isWinRelated)) {
            // Change background color for Loss (bid/win loss) - Light Red
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_red_bg));
        } else {
            // Standard White background for other transactions
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // This one colour is reused for the header amount, the signed amount at the bottom and the
        // admin-correction title, so all three match the credit or debit direction.
        int topColor = isCredit ? ContextCompat.getColor(context, R.color.green_primary)
                                : ContextCompat.getColor(context, R.color.red_primary);

        String typeLabel = isCredit ? context.getString(R.string.credit_label)
                                    : context.getString(R.string.debit_label);

        // Joins the type label, the amount string exactly as stored, a space and the currency
        // symbol. Nothing here parses or rounds the amount.
        String typeAmount = typeLabel + transaction.getAmount() + " " + context.getString(R.string.currency_symbol);

        holder.tvTypeAmount.setText(typeAmount);
        holder.tvTypeAmount.setTextColor(topColor);

        // Format Date & Time with AM/PM
        if (transaction.getTimestamp() > 0) {
            // A positive timestamp is taken as milliseconds since the epoch, because that is what
            // Date(long) expects.
            holder.tvDateTime.setText(sdf.format(new Date(transaction.getTimestamp())));
        } else {
            // A zero or negative timestamp falls back to the record's own date string, shown
            // unformatted.
            holder.tvDateTime.setText(transaction.getDate());
        }

        // Details logic
        if (isRefund) {
            // Show refund remark and cancellation details
            holder.tvRemark.setVisibility(View.VISIBLE);
            holder.tvRemark.setText(transaction.getRemark());

            // Refunds reuse the bid panel but fill only the game and market slots, with dashes for
            // the play and type slots.
            holder.llBidDetails.setVisibility(View.VISIBLE);
            holder.llWinDetails.setVisibility(View.GONE);

            // "bid play" -> "-"
            holder.tvBidPlay.setText("-");
            // Game name from game field
            holder.tvGameName.setText(transaction.getGame() != null ? transaction.getGame() : "-");
            // "bid type" -> "-"
            holder.tvBidType.setText("-");
            // Market name from market field
            holder.tvMarket.setText(transaction.getMarket() != null ? transaction.getMarket() : "-");
        } else if (isWinRelated) {
            // Both panels are set explicitly because a reused holder may still show the panel of
            // the row it last displayed.
            holder.llBidDetails.setVisibility(View.GONE);
            holder.llWinDetails.setVisibility(View.VISIBLE);

            // A win credit shows a fixed black title and hides the remark. A win-related debit is
            // shown as an admin correction, with the remark as its reason.
            if (isCredit) {
                // Add money by Win
                if (holder.tvWinTitle != null) {
                    holder.tvWinTitle.setText("ADD MONEY BY WIN");
                    holder.tvWinTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
                holder.tvRemark.setVisibility(View.GONE);
            } else {
                // Result corrected by admin
                if (holder.tvWinTitle != null) {
                    holder.tvWinTitle.setText("RESULT CORRECTED BY ADMIN");
                    holder.tvWinTitle.setTextColor(topColor);
                }
                // Show reason for correction
                holder.tvRemark.setVisibility(View.VISIBLE);
                holder.tvRemark.setText(transaction.getRemark());
            }

            // Each missing field becomes "-" so the labels below never print "null".
            String market = transaction.getMarket() != null ? transaction.getMarket() : "-";
            String game = transaction.getGame() != null ? transaction.getGame() : "-";
            String type = transaction.getGameType() != null ? transaction.getGameType() : "-";
            String group = transaction.getGameGroup() != null ? transaction.getGameGroup() : "-";

            holder.tvWinGame.setText("Game: " + game);
            // The game group is shown when present; otherwise it falls back to the game type. For
            // example, a null group with type "Single" prints "Game Type: Single".
            holder.tvWinType.setText("Game Type: " + (!group.equals("-") ? group : type));
            holder.tvWinMarket.setText("Market: " + market);
            holder.tvWinBid.setText("Play Bid: " + (transaction.getBet() != null ? transaction.getBet() : "-"));
            holder.tvWinAmount.setText("Bid Amount: " + (transaction.getBidAmount() != null ? transaction.getBidAmount() : "-"));
            holder.tvWinDate.setText("Play Date: " + (transaction.getPlayDate() != null ? transaction.getPlayDate() : "-"));
        } else if (transaction.getGame() != null && !transaction.getGame().isEmpty()) {
            // Show bid details
            if (isCancelledDebit) {
                // Show "bid cancel by admin" for cancelled items
                holder.tvRemark.setVisibility(View.VISIBLE);
                // Cancelled debits replace the stored remark with fixed text, while other bid rows
                // hide the remark entirely.
                holder.tvRemark.setText("bid cancel by admin");
            } else {
                holder.tvRemark.setVisibility(View.GONE);
            }

            holder.llBidDetails.setVisibility(View.VISIBLE);
            holder.llWinDetails.setVisibility(View.GONE);

            String type = transaction.getGameType() != null ? transaction.getGameType() : "-";
            String group = transaction.getGameGroup() != null ? transaction.getGameGroup() : "-";

            // tvBidPlay takes the bet
            holder.tvBidPlay.setText(transaction.getBet() != null ? transaction.getBet() : "-");
            // tvGameName takes the market name
            holder.tvGameName.setText(transaction.getMarket() != null ? transaction.getMarket() : "-");
            // tvBidType takes the game
            holder.tvBidType.setText(transaction.getGame() != null ? transaction.getGame() : "-");
            // tvMarket takes the game group, falling back to the game type
            holder.tvMarket.setText((!group.equals("-") ? group : type));
        } else {
            // Show remark only
            holder.tvRemark.setVisibility(View.VISIBLE);
            // Reached when the remark has no "win" and the game is null or empty; only the stored
            // remark is shown.
            holder.llBidDetails.setVisibility(View.GONE);
            holder.llWinDetails.setVisibility(View.GONE);
            holder.tvRemark.setText(transaction.getRemark());
        }

        // Bottom Details Logic
        double currentBal = 0;
        // A null or non-numeric balance throws inside parseDouble and is caught, leaving the
        // balance at 0.
        try {
            currentBal = Double.parseDouble(transaction.getBalance());
        } catch (Exception e) {}

        // The amount gets the same treatment, so an unparseable amount counts as 0 and the
        // previous balance equals the current one.
        double transAmt = 0;
        try {
            transAmt = Double.parseDouble(transaction.getAmount());
        } catch (Exception e) {}

        // Calculate previous balance: prev = curr - amt (for Credit), prev = curr + amt (for Debit)
        double prevBal;
        // Undoes the transaction from the post-transaction balance. With balance "500" and amount
        // "100", a credit shows 400.00 and a debit shows 600.00.
        if (isCredit) {
            prevBal = currentBal - transAmt;
        } else {
            prevBal = currentBal + transAmt;
        }

        // Two decimals with Locale.US, so the decimal separator is always a dot whatever the
        // device locale.
        holder.tvPrevBalance.setText(context.getString(R.string.currency_symbol) + String.format(Locale.US, "%.2f", prevBal));
        // The sign comes from the credit flag, while the digits are the raw amount string, not the
        // parsed value.
        holder.tvTransAmount.setText((isCredit ? "+ " : "- ") + transaction.getAmount() + " " + context.getString(R.string.currency_symbol));
        holder.tvTransAmount.setTextColor(topColor);

        // current_balance_label takes the formatted balance as its format argument.
        holder.tvCurrBalance.setText(context.getString(R.string.current_balance_label, String.format(Locale.US, "%.2f", currentBal)));
        holder.tvCurrBalance.setTextColor(ContextCompat.getColor(context, R.color.green_primary));
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Caches the card and every text and panel view of one item so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        androidx.cardview.widget.CardView cardView;
        TextView tvTypeAmount, tvDateTime, tvRemark, tvPrevBalance, tvTransAmount, tvCurrBalance;
        View llBidDetails, llWinDetails;
        TextView tvBidPlay, tvGameName, tvBidType, tvMarket;
        TextView tvWinTitle, tvWinGame, tvWinType, tvWinMarket, tvWinBid, tvWinAmount, tvWinDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root view must be a CardView, or this cast throws ClassCastException.
            cardView = (androidx.cardview.widget.CardView) itemView;
            tvTypeAmount = itemView.findViewById(R.id.tvTypeAmount);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvRemark = itemView.findViewById(R.id.tvRemark);
            tvPrevBalance = itemView.findViewById(R.id.tvPrevBalance);
            tvTransAmount = itemView.findViewById(R.id.tvTransAmount);
            tvCurrBalance = itemView.findViewById(R.id.tvCurrBalance);

            llBidDetails = itemView.findViewById(R.id.llBidDetails);
            tvBidPlay = itemView.findViewById(R.id.tvBidPlay);
            tvGameName = itemView.findViewById(R.id.tvGameName);
            tvBidType = itemView.findViewById(R.id.tvBidType);
            tvMarket = itemView.findViewById(R.id.tvMarket);

            llWinDetails = itemView.findViewById(R.id.llWinDetails);
            // The win title is null-checked during binding, so a layout without it can still bind.
            tvWinTitle = itemView.findViewById(R.id.tvWinTitle);
            tvWinGame = itemView.findViewById(R.id.tvWinGame);
            tvWinType = itemView.findViewById(R.id.tvWinType);
            tvWinMarket = itemView.findViewById(R.id.tvWinMarket);
            tvWinBid = itemView.findViewById(R.id.tvWinBid);
            tvWinAmount = itemView.findViewById(R.id.tvWinAmount);
            tvWinDate = itemView.findViewById(R.id.tvWinDate);
        }
    }
}
