/*
 * Tests the main-market bid history on StarlineTestBase helpers: bids seeded under daily_played
 * per day, a list newest first loaded page by page, and a filter dialog by market, open or close,
 * and result. The first test seeds twelve bids for the user over two days and one for another
 * mobile, then checks the first page size, the full order once paging has run, and the rows left
 * after filtering. The second checks the empty state both when the user has no bid and when a
 * filter matches none.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Main-market bid history: newest first, page by page, filtered by market and open/close. */
@RunWith(RobolectricTestRunner.class)
public class BidHistoryTest extends StarlineTestBase {

    /**
     * Values follow n: bet is n mod 10, amount 10 times n and timestamp 1000 times n, so a higher
     * n is newer; n = 12 gives bet 2, amount 120, timestamp 12000.
     */
    private void bid(String date, int n, String mobile, String market, String type, String result) {
        seed("daily_played/" + date + "/bids/b" + n, "mobile", mobile, "market", market, "game", "Single Ank",
                "gameType", type, "bet", String.valueOf(n % 10), "amount", 10L * n, "date", date, "time", "10:00 AM",
                "timestamp", 1_000L * n, "result", result);
    }

    private static List<String> rows(RecyclerView rv) {
        // The list is laid out before rows are read, and those layout passes can load the next
        // page, so the row count is taken only afterwards.
        layout(layout(rv));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each row becomes "header digit points", such as "X (CLOSE) 2 120".
            out.add(text(rv, i, R.id.tvHeader) + " " + text(rv, i, R.id.tvDigit) + " " + text(rv, i, R.id.tvPoints));
        }
        return out;
    }

    @Test
    public void pagesTheUsersMainBidsAndFiltersByMarketAndType() {
        seed("markets/m1", "market_name", "Kalyan");
        seed("markets/m2", "market_name", "Milan Day");
        for (int n = 1; n <= 12; n++) {
            // n = 3, 6, 9 and 12 go to the m2 market and the rest to m1; even n are close, odd n
            // open, and only n = 12 wins.
            bid(n <= 6 ? "2026-12-13" : "2026-12-14", n, USER, n % 3 == 0 ? "Milan Day" : "Kalyan",
                    n % 2 == 0 ? "close" : "open", n == 12 ? "WIN" : "pending");
        }
        // Another mobile's bid, which must never appear among the user's rows.
        bid("2026-12-14", 13, "9000000000", "Kalyan", "open", "pending");

        Activity a = Robolectric.buildActivity(BidHistoryActivity.class).setup().get();
        idle();
        RecyclerView rv = a.findViewById(R.id.rvBidHistory);
        // The first page holds ten of the twelve bids.
        assertEquals(10, rv.getAdapter().getItemCount());
        List<String> all = rows(rv);
        // Reaching the end of the first page loads the rest; another user's bid never shows.
        assertEquals(12, all.size());
        // Newest first: n = 12 is an m2 close bid on 2 for 120.
        assertEquals("Milan Day (CLOSE) 2 120", all.get(0));
        // Oldest last: n = 1 is an m1 open bid on 1 for 10.
        assertEquals("Kalyan (OPEN) 1 10", all.get(11));
        // The winning row shows the congratulations status.
        assertEquals("Congratulations", text(rv, 0, R.id.tvStatus));

        a.findViewById(R.id.btnFilter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.cbOpen)).setChecked(true);
        RecyclerView markets = layout(d.findViewById(R.id.rvMarketFilter));
        // Position 1 in the market filter is the m2 market, in the order the markets were seeded.
        assertEquals("Milan Day", text(markets, 1, R.id.tvMarketName));
        markets.findViewHolderForAdapterPosition(1).itemView.performClick();
        d.findViewById(R.id.btnApplyFilter).performClick();
        idle();
        // Open and m2 together keep the odd multiples of three, n = 9 and n = 3, newest first.
        assertEquals(List.of("Milan Day (OPEN) 9 90", "Milan Day (OPEN) 3 30"), rows(rv));
    }

    @Test
    public void noBidOrNoMatchShowsTheEmptyState() {
        seed("markets/m1", "market_name", "Kalyan");
        Activity a = Robolectric.buildActivity(BidHistoryActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEmptyState).getVisibility());

        bid("2026-12-14", 4, USER, "Kalyan", "close", "lose");
        a = Robolectric.buildActivity(BidHistoryActivity.class).setup().get();
        idle();
        // With one bid the empty state is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.llEmptyState).getVisibility());
        a.findViewById(R.id.btnFilter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.cbLoose)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cbOpen)).setChecked(true);
        d.findViewById(R.id.btnApplyFilter).performClick();
        idle();
        // The only bid is close, so requiring open leaves nothing even though its result is lose;
        // the empty state shows and the list is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEmptyState).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvBidHistory).getVisibility());
    }
}
