/*
 * Opens the funds menu, checks one row's title text, then clicks each of the five rows and checks
 * that the activity it starts is the expected screen.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The funds menu: each of the five rows opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class FundsActivityTest {

    @Test
    public void eachRowOpensItsScreen() {
        FundsActivity a = Robolectric.buildActivity(FundsActivity.class).setup().get();
        // Parallel arrays: the row at index i must open the screen at index i.
        int[] rows = {R.id.itemAddFund, R.id.itemWithdrawFund, R.id.itemBankDetail, R.id.itemAddFundHistory, R.id.itemWithdrawFundHistory};
        Class<?>[] screens = {AddFundActivity.class, WithdrawActivity.class, BankDetailsActivity.class,
                AddFundHistoryActivity.class, WithdrawFundHistoryActivity.class};
        assertEquals("Withdraw Fund", ((TextView) a.findViewById(R.id.itemWithdrawFund).findViewById(R.id.tvOptionTitle)).getText().toString());
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by that pass's click.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
