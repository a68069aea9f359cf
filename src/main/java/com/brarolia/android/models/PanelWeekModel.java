/*
 * Groups seven day results under one date-range label; the array is sized in the constructor and
 * its slots start null.
 */
package com.brarolia.android.models;

public class PanelWeekModel {
    private String dateRange;
    private PanelResultModel[] days;

    public PanelWeekModel() {
        days = new PanelResultModel[7];
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public PanelResultModel[] getDays() {
        return days;
    }

    /**
     * The index must be 0 to 6, or the array access throws.
     */
    public void setDayResult(int index, PanelResultModel result) {
        days[index] = result;
    }
}
