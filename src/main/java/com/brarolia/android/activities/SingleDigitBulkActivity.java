package com.brarolia.android.activities;

import com.brarolia.android.utils.GameData;

import java.util.ArrayList;

/**
 * Bulk entry screen for single digits: the single pana screen over the ten anks. A digit's line is
 * the digit itself, so each digit button adds that digit at the points typed.
 */
public class SingleDigitBulkActivity extends SinglePanaBulkActivity {

    /**
     * Only the number set changes; layout and entry logic come from SinglePanaBulkActivity.
     */
    @Override
    protected ArrayList<String> getNumbers() {
        return GameData.getSingleAnk();
    }
}
