/*
 * Collects the slot results of one date in the order they are added; each slot pairs a digit
 * string with a panna string.
 */
package com.brarolia.android.models;

import java.util.ArrayList;
import java.util.List;

public class StarlineDayModel {
    private String date;
    private List<StarlineSlotModel> slotResults;

    public StarlineDayModel(String date) {
        this.date = date;
        this.slotResults = new ArrayList<>();
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the list itself rather than a copy, so changes made by callers show up here.
     */
    public List<StarlineSlotModel> getSlotResults() {
        return slotResults;
    }

    public void addSlotResult(StarlineSlotModel result) {
        this.slotResults.add(result);
    }

    /**
     * Being static, a slot can be created without an enclosing day instance; its two fields are
     * fixed at construction.
     */
    public static class StarlineSlotModel {
        private String digit;
        private String panna;

        public StarlineSlotModel(String digit, String panna) {
            this.digit = digit;
            this.panna = panna;
        }

        public String getDigit() {
            return digit;
        }

        public String getPanna() {
            return panna;
        }
    }
}
