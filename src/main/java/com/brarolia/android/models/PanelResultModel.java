/*
 * Holds one panel cell: open panna, jodi and close panna as strings, plus a red flag. It can be
 * built empty and filled through setters, or filled at once through the four-argument constructor.
 */
package com.brarolia.android.models;

public class PanelResultModel {
    private String openPanna;
    private String jodi;
    private String closePanna;
    private boolean isRed;

    /**
     * Leaves every string null and the flag false until the setters run.
     */
    public PanelResultModel() {
    }

    public PanelResultModel(String openPanna, String jodi, String closePanna, boolean isRed) {
        this.openPanna = openPanna;
        this.jodi = jodi;
        this.closePanna = closePanna;
        this.isRed = isRed;
    }

    public String getOpenPanna() {
        return openPanna;
    }

    public void setOpenPanna(String openPanna) {
        this.openPanna = openPanna;
    }

    public String getJodi() {
        return jodi;
    }

    public void setJodi(String jodi) {
        this.jodi = jodi;
    }

    public String getClosePanna() {
        return closePanna;
    }

    public void setClosePanna(String closePanna) {
        this.closePanna = closePanna;
    }

    public boolean isRed() {
        return isRed;
    }

    /**
     * The setter is named setRed, which pairs with the isRed getter.
     */
    public void setRed(boolean red) {
        isRed = red;
    }
}
