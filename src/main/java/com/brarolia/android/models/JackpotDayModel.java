/*
 * Holds one date and its jackpot results in the order they are added; the list starts empty and
 * grows only through addResult.
 */
package com.brarolia.android.models;

import java.util.ArrayList;
import java.util.List;

public class JackpotDayModel {
    private String date;
    private List<String> results;

    public JackpotDayModel(String date) {
        this.date = date;
        // One jodi (or "**") per slot, in the order added.
        this.results = new ArrayList<>();
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show here too.
     */
    public List<String> getResults() {
        return results;
    }

    public void addResult(String result) {
        this.results.add(result);
    }
}
