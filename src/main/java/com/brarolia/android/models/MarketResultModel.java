/*
 * Immutable pair of a market name and its result text, both set once in the constructor with no
 * setters.
 */
package com.brarolia.android.models;

public class MarketResultModel {
    private String marketName;
    private String result;

    public MarketResultModel(String marketName, String result) {
        this.marketName = marketName;
        this.result = result;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getResult() {
        return result;
    }
}
