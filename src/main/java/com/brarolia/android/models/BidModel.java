package com.brarolia.android.models;

/**
 * Client-side representation of a single bid row.
 */
public class BidModel {

    private String ank;     // The digit or pana (e.g. "55", "123")
    private int    points;  // Amount to bid
    private String type;    // Bid type

    /**
     * Immutable once built: there are no setters, so changing a bid means creating a new instance.
     */
    public BidModel(String ank, int points, String type) {
        this.ank    = ank;
        this.points = points;
        this.type   = type;
    }

    public String getAnk()    { return ank; }
    public int    getPoints() { return points; }
    public String getType()   { return type; }
}
