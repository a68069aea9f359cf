/*
 * Seeds ledger and withdraw records into the in-memory Firestore through the base class, opens
 * each history screen, and checks the first page size, the count after scrolling to the end, and
 * chosen cells. The records helper writes one ledger document per record under a single day, with
 * timestamps rising with the index, so the highest index is the newest. The pageThrough and row
 * helpers both scroll and then drain the main looper, so pending page loads and row bindings
 * finish before anything is read.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Add-fund, withdraw and transaction histories: newest first, ten a page, the next page on scrolling to the end. */
@RunWith(RobolectricTestRunner.class)
public class FundHistoryTest extends FundsTestBase {

    /**
     * Base time for seeded records: each record adds its index, so timestamp order equals index
     * order, e.g. record 7 sits at T0 + 7.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Writes n records of one mode with amount 100 + i and balance 1000 + i. Ids are the mode's
     * first letter plus the index, e.g. "U0".."U7" for UPI GATEWAY, so the three modes used here
     * (U, M, R) never overwrite one another.
     */
    private void records(int n, String mode) {
        for (int i = 0; i < n; i++) {
            seed("daily_transactions/2024-01-01/records/" + mode.charAt(0) + i, "mobile", USER, "amount", 100.0 + i,
                    "balance", 1000.0 + i, "type", "CREDIT", "transactionMode", mode, "status", "SUCCESS",
                    "remark", "Deposit " + i, "timestamp", T0 + i, "date", "2024-01-01", "time", "10:00:0" + (i % 10));
        }
    }

    /**
     * Requires the adapter to hold exactly `first` rows, then scrolls to the last one and idles so
     * the next page can load, and returns the new count.
     */
    private static int pageThrough(Activity a, int listId, int first) {
        RecyclerView rv = a.findViewById(listId);
        assertEquals(first, rv.getAdapter().getItemCount());
        rv.scrollToPosition(first - 1);
        idle();
        return rv.getAdapter().getItemCount();
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition returns null for a position that has
     * no bound view.
     */
    private static String row(Activity a, int listId, int pos, int id) {
        RecyclerView rv = a.findViewById(listId);
        rv.scrollToPosition(pos);
        idle();
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void addFundHistoryPagesDepositsOnly() {
        // 8 + 4 + 3 = 15 records, but 12 are expected, so the three Request records must be left
        // out; row 0 is UPI record 7 (amount 107.0, newest at T0 + 7).
        records(8, "UPI GATEWAY");
        records(4, "Manually");
        records(3, "Request");
        Activity a = Robolectric.buildActivity(AddFundHistoryActivity.class).setup().get();
        idle();
        // Ten on the first page, then the remaining two after scrolling: 10 + 2 = 12.
        assertEquals(12, pageThrough(a, R.id.rvAddFundHistory, 10));
        assertEquals("₹107.0", row(a, R.id.rvAddFundHistory, 0, R.id.tvAmount));
        assertEquals("Manually", row(a, R.id.rvAddFundHistory, 11, R.id.tvDepositMode));
    }

    @Test
    public void emptyAddFundHistoryShowsEmptyState() {
        // Only Request records, which add-fund history leaves out, so the list is empty and the
        // empty state must replace it.
        records(2, "Request");
        Activity a = Robolectric.buildActivity(AddFundHistoryActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEmptyState).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvAddFundHistory).getVisibility());
    }

    @Test
    public void withdrawHistoryPages() {
        // Twelve withdrawals for USER at T0..T0 + 11; only w11, the newest, is approved, so row 0
        // expects "Success" and row 11 (w0) expects "Pending".
        for (int i = 0; i < 12; i++) {
            seed("withdraw_requests/w" + i, "mobile", USER, "amount", 200.0 + i, "mode", i == 11 ? "Bank" : "Paytm",
                    "status", i == 11 ? "approved" : "pending", "bankName", "Test Bank", "timestamp", T0 + i,
                    "date", "2024-01-01", "time", "10:00 AM");
        }
        // Another mobile's request with a later timestamp; the count staying 12 and row 0 staying
        // w11 show that it is filtered out.
        seed("withdraw_requests/other", "mobile", ADMIN, "amount", 5.0, "timestamp", T0 + 99);
        Activity a = Robolectric.buildActivity(WithdrawFundHistoryActivity.class).setup().get();
        idle();
        assertEquals(12, pageThrough(a, R.id.rvWithdrawFundHistory, 10));
        assertEquals("Success", row(a, R.id.rvWithdrawFundHistory, 0, R.id.tvStatus));
        assertEquals("Test Bank", row(a, R.id.rvWithdrawFundHistory, 0, R.id.tvBankName));
        assertEquals("Pending", row(a, R.id.rvWithdrawFundHistory, 11, R.id.tvStatus));
    }

    @Test
    public void transactionHistoryPagesEveryRecord() {
        // Unlike add-fund history, every mode counts here: 6 + 6 = 12 rows.
        records(6, "UPI GATEWAY");
        records(6, "Request");
        Activity a = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.shimmerView).getVisibility());
        assertEquals(12, pageThrough(a, R.id.rvTransactions, 10));
        // U5 and R5 both carry amount 105 at T0 + 5. The previous balance expected for row 0 is
        // balance minus amount: 1005 − 105 = 900.00.
        assertEquals("Credit: 105.0 ₹", row(a, R.id.rvTransactions, 0, R.id.tvTypeAmount));
        assertEquals("₹900.00", row(a, R.id.rvTransactions, 0, R.id.tvPrevBalance));
    }
}
