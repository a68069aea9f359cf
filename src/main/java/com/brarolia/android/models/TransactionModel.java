/*
 * Maps one ledger record between Firestore and the app, one field per stored key, with no logic
 * beyond turning number fields into text. BetEngine writes such records for bids, with type DEBIT,
 * transactionMode Bid and the balance left after each bid. Fields absent from the document stay
 * null, and timestamp stays 0.
 */
package com.brarolia.android.models;

/**
 * Firestore POJO for a ledger record (daily_transactions/{date}/records).
 * No-arg constructor required by Firestore's deserializer.
 * Amounts are stored as numbers and read as text, so their setters take either.
 */
public class TransactionModel {

    private String id;
    private long   timestamp;
    /**
     * Kept as the text of whatever was stored. BetEngine writes a double, so 50 comes back as
     * "50.0", and any parse has to accept the decimal part.
     */
    private String amount;
    /**
     * The running balance after this record: a batch from a wallet of 500 with bets of 10 and 20
     * writes records holding 490.0 and 470.0.
     */
    private String balance;
    private String type;                   // CREDIT / DEBIT
    private String transactionMode;
    private String remark;
    private String status;
    private String date;                   // "yyyy-MM-dd"
    private String time;
    private String orderId;
    private String utr;
    private String game;
    private String market;
    private String gameType;
    private String gameGroup;
    private String bet;
    /**
     * Left as the stored type, number or text, so a reader has to check which it got before using
     * it.
     */
    private Object bidAmount;
    private String playDate;

    // No-arg constructor for Firestore
    public TransactionModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public void setId(String id) { this.id = id; }

    /**
     * BetEngine writes the same value for every record of one call, so records of one batch tie on
     * it.
     */
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getAmount() { return amount; }
    public void setAmount(Object amount) { this.amount = amount != null ? String.valueOf(amount) : null; }

    public String getBalance() { return balance; }
    public void setBalance(Object balance) { this.balance = balance != null ? String.valueOf(balance) : null; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTransactionMode() { return transactionMode; }
    public void setTransactionMode(String transactionMode) { this.transactionMode = transactionMode; }

    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getUtr() { return utr; }
    public void setUtr(String utr) { this.utr = utr; }

    public String getGame() { return game; }
    public void setGame(String game) { this.game = game; }

    public String getMarket() { return market; }
    public void setMarket(String market) { this.market = market; }

    public String getGameType() { return gameType; }
    public void setGameType(String gameType) { this.gameType = gameType; }

    public String getGameGroup() { return gameGroup; }
    public void setGameGroup(String gameGroup) { this.gameGroup = gameGroup; }

    public String getBet() { return bet; }
    public void setBet(String bet) { this.bet = bet; }

    public Object getBidAmount() { return bidAmount; }
    public void setBidAmount(Object bidAmount) { this.bidAmount = bidAmount; }

    public String getPlayDate() { return playDate; }
    public void setPlayDate(String playDate) { this.playDate = playDate; }
}
