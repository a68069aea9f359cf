/*
 * validateBetAmounts works on raw text amounts, while placeMultipleBets takes BetItem objects.
 * placeMultipleBets rejects the admin's own number, sums the items and stamps one IST date, time
 * and timestamp for the batch. Inside a Firestore transaction it reads the user, checks the
 * wallet, debits the total and writes one bid and one DEBIT ledger record per item. The result
 * returns through BetCallback.
 */
package com.brarolia.android.utils;

import android.content.Context;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Checks bet amounts against the limits in CommonUtils and places a set of bets in one
 * transaction: the wallet debit, one bid per number and one ledger record per number.
 */
public class BetEngine {

    /**
     * One bet: the number played and its whole amount; type stays null unless the three-argument
     * constructor sets it, and then gameType is used instead.
     */
    public static class BetItem {
        String number;
        int amount;
        String type;

        public BetItem(String number, int amount) {
            this.number = number;
            this.amount = amount;
        }

        /** A bet placed with its own open/close type instead of the one the call names. */
        public BetItem(String number, int amount, String type) {
            this(number, amount);
            this.type = type;
        }
    }

    public interface BetCallback {
        /**
         * Receives the balance left after the debit, cut to an int: a wallet of 250.5 less a total
         * of 100 gives 150. onFailure receives the error text, such as "Insufficient Balance".
         */
        void onSuccess(int newWallet);

        void onFailure(String error);
    }

    /**
     * Alerts and returns false for no amounts, a non-number, an amount outside the min/max bid or a
     * total outside the min/max total.
     */
    public static boolean validateBetAmounts(Context context, Map<String, String> amounts) {
        // Null and empty are treated alike; each failing case shows its own alert before returning
        // false.
        if (amounts == null || amounts.isEmpty()) {
            AlertHelper.showCustomAlert(context, "Info!", "Please enter at least one amount", 0, 0);
            return false;
        }
        int total = 0;
        for (Map.Entry<String, String> e : amounts.entrySet()) {
            int amount;
            try {
                // Trimmed first, so " 50 " is accepted; a null value or text such as "5a" lands in
                // the catch and is reported by its key.
                amount = Integer.parseInt(e.getValue().trim());
            } catch (Exception ex) {
                AlertHelper.showCustomAlert(context, "Error!", "Invalid amount for " + e.getKey(), 0, 0);
                return false;
            }
            if (amount < CommonUtils.getMinBid() || amount > CommonUtils.getMaxBid()) {
                AlertHelper.showCustomAlert(context, "Error!", "Amount for " + e.getKey() + " must be between "
                        + CommonUtils.getMinBid() + " and " + CommonUtils.getMaxBid(), 0, 0);
                return false;
            }
            total += amount;
        }
        // Checked only after every single amount has passed, so entries of 40 and 70 are tested as
        // a total of 110.
        if (total < CommonUtils.getMinTotalBid() || total > CommonUtils.getMaxTotalBid()) {
            AlertHelper.showCustomAlert(context, "Error!", "Total amount must be between "
                    + CommonUtils.getMinTotalBid() + " and " + CommonUtils.getMaxTotalBid(), 0, 0);
            return false;
        }
        return true;
    }

    /**
     * Bids of STARLINE and JACKPOT markets go to starline_played / jackpot_played, the others to
     * daily_played/{marketDate}/bids. playedLimit is handed on by the screens but not applied. An
     * item with its own type is placed with it, the others with gameType.
     */
    public static void placeMultipleBets(FirebaseFirestore db, String mobile, String adminMobile, String marketName,
            String gameName, String gameType, ArrayList<BetItem> items, String playedLimit, String marketDate,
            BetCallback callback) {
        // Strips +91 and spaces so the same number matches whether or not it carries the prefix;
        // this form is also the users document id.
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        if (!cleanMobile.isEmpty() && cleanMobile.equals(adminMobile.replace("+91", "").replace(" ", ""))) {
            callback.onFailure("Admin Bet");
            return;
        }
        int total = 0;
        for (BetItem item : items) total += item.amount;
        final int finalTotal = total;

        // One timestamp for the whole batch, so every bid and record of a call shares the same
        // time, date and createdAt.
        long ts = CommonUtils.getCurrentISTMillis();
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateSdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String date = dateSdf.format(new Date(ts));
        SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm a", Locale.US);
        timeSdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String time = timeSdf.format(new Date(ts));

        // Firestore needs all reads before writes in a transaction and may run this function again
        // on contention, so the user is read first and everything is built from that fresh
        // snapshot.
        db.runTransaction(transaction -> {
            DocumentReference userRef = db.collection("users").document(cleanMobile);
            DocumentSnapshot userSnap = transaction.get(userRef);
            if (!userSnap.exists()) {
                // Aborting with this message makes the task fail with it;
                // UserStatusHelper.handleCommonError looks for USER_NOT_FOUND in that text.
                throw new FirebaseFirestoreException("USER_NOT_FOUND", FirebaseFirestoreException.Code.ABORTED);
            }
            // A missing or unparseable wallet counts as 0, so any positive total then fails the
            // balance check.
            double wallet = 0.0;
            Object w = userSnap.get("wallet");
            if (w != null) {
                try {
                    wallet = Double.parseDouble(w.toString());
                } catch (Exception ignored) {
                }
            }
            if (wallet < finalTotal) {
                throw new FirebaseFirestoreException("Insufficient Balance", FirebaseFirestoreException.Code.ABORTED);
            }
            String userName = userSnap.getString("name");
            transaction.update(userRef, "wallet", FieldValue.increment(-finalTotal));

            // Tracks the balance per record: a wallet of 300 with items of 50 and 25 gives records
            // of 250 and 225, and 225 is returned.
            double balance = wallet;
            for (BetItem item : items) {
                DocumentReference bidRef;
                // STARLINE is checked first, so a name containing both words goes to
                // starline_played; the match is case-sensitive.
                if (marketName.contains("STARLINE")) {
                    bidRef = db.collection("starline_played").document();
                } else if (marketName.contains("JACKPOT")) {
                    bidRef = db.collection("jackpot_played").document();
                } else {
                    bidRef = db.collection("daily_played").document(marketDate).collection("bids").document();
                }
                Map<String, Object> bid = new HashMap<>();
                bid.put("mobile", cleanMobile);
                bid.put("userName", userName);
                bid.put("market", marketName);
                bid.put("game", gameName);
                // An item's own type wins here and in the ledger record below, so the bid and its
                // record always carry the same type.
                bid.put("gameType", item.type != null ? item.type : gameType);
                bid.put("bet", item.number);
                bid.put("amount", item.amount);
                bid.put("result", "pending");
                // The bid carries marketDate while its ledger record carries today's IST date, so
                // the two can differ for a bet on another day's market.
                bid.put("date", marketDate);
                bid.put("time", time);
                bid.put("timestamp", ts);
                bid.put("createdAt", new Timestamp(new Date(ts)));
                transaction.set(bidRef, bid);

                balance -= item.amount;
                DocumentReference txnRef = db.collection("daily_transactions").document(date)
                        .collection("records").document();
                Map<String, Object> txn = new HashMap<>();
                txn.put("mobile", cleanMobile);
                txn.put("userName", userName);
                txn.put("amount", (double) item.amount);
                txn.put("remark", "Bid Placed");
                txn.put("type", "DEBIT");
                txn.put("status", "SUCCESS");
                txn.put("transactionMode", "Bid");
                txn.put("balance", balance);
                txn.put("market", marketName);
                txn.put("game", gameName);
                txn.put("gameType", item.type != null ? item.type : gameType);
                txn.put("bet", item.number);
                txn.put("date", date);
                txn.put("time", time);
                txn.put("timestamp", ts);
                txn.put("createdAt", new Timestamp(new Date(ts)));
                transaction.set(txnRef, txn);
            }
            return balance;
        }).addOnSuccessListener(newWallet -> callback.onSuccess(newWallet.intValue()))
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }
}
