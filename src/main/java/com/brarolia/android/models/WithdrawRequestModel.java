/*
 * Maps one withdraw_requests document: the amount asked for, when it was asked, the payout channel
 * and the details needed to pay to it. Fields absent from the document stay null, and amount stays
 * 0.0.
 */
package com.brarolia.android.models;

/**
 * Firestore POJO for a withdrawal request (withdraw_requests).
 * No-arg constructor required by Firestore's deserializer.
 */
public class WithdrawRequestModel {

    private String id;
    /**
     * Held as a double, unlike the text amounts of the ledger models, so it needs no parsing.
     */
    private double amount;
    private String date;                   // "yyyy-MM-dd"
    /**
     * A twelve-hour time with AM/PM, the pattern BetEngine also writes, so sorting it as text does
     * not give chronological order.
     */
    private String time;                   // "hh:mm a"
    private String mode;                   // Paytm / GPay / PhonePe / Bank
    private String status;
    private String holderName;
    private String bankName;
    private String payNumber;
    private String ifsc;

    // No-arg constructor for Firestore
    public WithdrawRequestModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public void setId(String id) { this.id = id; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getHolderName() { return holderName; }
    public void setHolderName(String holderName) { this.holderName = holderName; }

    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }

    public String getPayNumber() { return payNumber; }
    public void setPayNumber(String payNumber) { this.payNumber = payNumber; }

    public String getIfsc() { return ifsc; }
    public void setIfsc(String ifsc) { this.ifsc = ifsc; }
}
