package com.brarolia.android.models;

/**
 * A single Jodi cell: its two-digit value as a string (e.g. "55", "06")
 * and whether it is marked red.
 */
public class JodiCellModel {

    private String  jodi;   // e.g. "55"
    private boolean isRed;  // true → marked red

    /**
     * The jodi is kept as a string so a leading zero, as in "06", survives.
     */
    public JodiCellModel(String jodi, boolean isRed) {
        this.jodi  = jodi;
        this.isRed = isRed;
    }

    public String  getJodi()  { return jodi; }
    public boolean isRed()    { return isRed; }
}
