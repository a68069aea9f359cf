package com.brarolia.android.models;

/**
 * Firestore POJO for a placed bid (bids, starline_played, jackpot_played).
 * No-arg constructor required by Firestore's deserializer.
 * The amount is stored as a number and read as text, so its setter takes either.
 */
public class PlayedBidModel {

    /**
     * There is no getter for id, so it is never written back to a document.
     */
    private String id;
    private long   timestamp;
    private String market;
    private String gameType;
    private String game;
    private String bet;
    private String amount;
    /**
     * BetEngine writes the market date here, not the day the bid was placed.
     */
    private String date;
    /**
     * "hh:mm a" in Asia/Kolkata, as BetEngine writes it.
     */
    private String time;
    private String result;                 // empty/"pending" until settled, then WIN/LOSE
    private String status;

    // No-arg constructor for Firestore
    public PlayedBidModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public void setId(String id) { this.id = id; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getMarket() { return market; }
    public void setMarket(String market) { this.market = market; }

    public String getGameType() { return gameType; }
    public void setGameType(String gameType) { this.gameType = gameType; }

    public String getGame() { return game; }
    public void setGame(String game) { this.game = game; }

    public String getBet() { return bet; }
    public void setBet(String bet) { this.bet = bet; }

    public String getAmount() { return amount; }
    /**
     * A stored Long 50 is kept as "50" and a Double 50.0 as "50.0". Null stays null.
     */
    public void setAmount(Object amount) { this.amount = amount != null ? String.valueOf(amount) : null; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
