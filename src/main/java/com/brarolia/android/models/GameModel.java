package com.brarolia.android.models;

import com.google.firebase.firestore.PropertyName;

/**
 * Firestore POJO for a game document (games).
 * No-arg constructor required by Firestore's deserializer.
 */
public class GameModel {

    /**
     * There is no getter for id, so the Firestore mapper never writes it back to a document.
     */
    private String  id;
    private String  name;
    private String  gameCategory;          // e.g. "Game Win Ratio"
    private String  playedLimit;           // passed on as the "played_limit" String extra
    /**
     * Sort position of the game. If the field is missing, it stays 0.
     */
    private int     order;
    private String  rate;                  // e.g. "10 KA 95"
    private boolean showInGameRate;
    private boolean isActive;

    // No-arg constructor for Firestore
    public GameModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getGameCategory() { return gameCategory; }
    public void setGameCategory(String gameCategory) { this.gameCategory = gameCategory; }

    /**
     * A stored number such as 5 comes back here as "5".
     */
    public String getPlayedLimit() { return playedLimit; }
    // Takes a stored number or text alike, and keeps it as text.
    public void setPlayedLimit(Object playedLimit) { this.playedLimit = playedLimit != null ? String.valueOf(playedLimit) : null; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public String getRate() { return rate; }
    public void setRate(String rate) { this.rate = rate; }

    public boolean isShowInGameRate() { return showInGameRate; }
    public void setShowInGameRate(boolean showInGameRate) { this.showInGameRate = showInGameRate; }

    @PropertyName("isActive")
    public boolean isActive() { return isActive; }
    @PropertyName("isActive")
    public void setActive(boolean isActive) { this.isActive = isActive; }
}
