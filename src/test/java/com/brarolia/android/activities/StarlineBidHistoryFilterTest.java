/*
 * Tests the starline and jackpot bid history screens through helpers inherited from
 * StarlineTestBase. It seeds bids for USER, and sometimes another mobile, then checks paging and
 * the filter dialog. filter taps result boxes and named slot boxes in the dialog and applies them;
 * because a tap toggles, a box that is already on is turned off. shown lays the list out and
 * returns "header status" for each row, where a win reads "Congratulations" and a pending bid
 * "Best of luck".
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

/** Starline and jackpot bid histories: paging, and the result and slot filters of their dialog. */
@RunWith(RobolectricTestRunner.class)
public class StarlineBidHistoryFilterTest extends StarlineTestBase {

    /**
     * market joins market and slot, e.g. "STARLINE 11:00 AM", while gameType carries the slot
     * alone; the timestamp ts fixes the order.
     */
    private void bid(String collection, String id, String mobile, String market, String slot, String result, long ts) {
        seed(collection + "/" + id, "mobile", mobile, "market", market + " " + slot, "game", "Single Ank",
                "gameType", slot, "bet", "5", "amount", 10L, "date", "14/12/2026", "time", "09:00 AM",
                "timestamp", ts, "result", result);
    }

    /** Opens the filter dialog, taps the given boxes and slots (each tap toggles one), and applies it. */
    private static void filter(Activity a, int[] boxes, String... slots) {
        a.findViewById(R.id.btnFilter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        for (int box : boxes) d.findViewById(box).performClick();
        RecyclerView rv = layout(d.findViewById(R.id.rvSlotFilter));
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each slot row's item view is the CheckBox itself; contentEquals compares the slot
            // string with its CharSequence text.
            CheckBox cb = (CheckBox) rv.findViewHolderForAdapterPosition(i).itemView;
            for (String s : slots) if (s.contentEquals(cb.getText())) cb.performClick();
        }
        d.findViewById(R.id.btnApplyFilter).performClick();
        idle();
    }

    private static List<String> shown(RecyclerView rv) {
        layout(layout(rv)); // a second pass shows rows that the first one loaded
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(rv, i, R.id.tvHeader) + " " + text(rv, i, R.id.tvStatus));
        return out;
    }

    @Test
    public void starlinePagesAndFiltersByResultAndSlot() {
        seed("starline_markets/s1", "open_time_formatted", "11:00 AM");
        seed("starline_markets/s2", "open_time_formatted", "09:00 AM");
        // results[i % 6] for i = 1..12. Even i (11:00 AM) give null, "pending", WIN, null,
        // "pending", WIN; odd i (09:00 AM) give lose, "", lose, lose, "", lose.
        String[] results = {"WIN", "lose", null, "", "pending", "lose"};
        for (int i = 1; i <= 12; i++) {
            bid("starline_played", "b" + i, USER, "STARLINE", i % 2 == 0 ? "11:00 AM" : "09:00 AM", results[i % 6], i);
        }
        // Another mobile's bid; the expected total of 12 excludes it.
        bid("starline_played", "other", "9000000000", "STARLINE", "11:00 AM", "WIN", 99);

        Activity a = Robolectric.buildActivity(StarlineBidHistoryActivity.class).setup().get();
        idle();
        RecyclerView rv = a.findViewById(R.id.rvBidHistory);
        assertEquals(10, rv.getAdapter().getItemCount());
        // Reaching the end of the first page loads the second, short and so the last.
        assertEquals(12, shown(rv).size());

        // Win at 11:00 AM matches b6 and b12 only.
        filter(a, new int[] {R.id.cbWin}, "11:00 AM");
        assertEquals(List.of("MAIN STARLINE - 11:00 AM Congratulations", "MAIN STARLINE - 11:00 AM Congratulations"), shown(rv));

        // The dialog reopens on the filters in force. A missing, empty or "pending" result counts as pending.
        filter(a, new int[] {R.id.cbWin, R.id.cbPending}, "11:00 AM");
        assertEquals(6, shown(rv).size());
        for (String row : shown(rv)) assertEquals(true, row.endsWith("Best of luck"));
    }

    /** Applies the win filter twice before the page it asks for arrives; returns the rows then shown. */
    private List<String> filterTwiceWhileLoading(Class<? extends Activity> screen, String collection) {
        // Eleven bids, so the first page holds ten and the second one; only b1, the oldest, wins.
        for (int i = 1; i <= 11; i++) bid(collection, "b" + i, USER, "X", "09:00 AM", i == 1 ? "WIN" : "lose", i);
        Activity a = Robolectric.buildActivity(screen).setup().get();
        idle();
        for (int n = 0; n < 2; n++) {
            a.findViewById(R.id.btnFilter).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((CheckBox) d.findViewById(R.id.cbWin)).setChecked(true);
            d.findViewById(R.id.btnApplyFilter).performClick();
        }
        // Idles only after both applies, so both land while a page is still loading; the single
        // win must show exactly once.
        idle();
        return shown(a.findViewById(R.id.rvBidHistory));
    }

    @Test
    public void aFilterAppliedWhileAPageLoadsShowsThatPageOnce() {
        assertEquals(1, filterTwiceWhileLoading(StarlineBidHistoryActivity.class, "starline_played").size());
        assertEquals(1, filterTwiceWhileLoading(JackpotBidHistoryActivity.class, "jackpot_played").size());
    }

    @Test
    public void jackpotFilterWithNoMatchShowsEmptyState() {
        seed("jackpot_markets/j1", "open_time_formatted", "01:00 PM");
        seed("jackpot_markets/j2", "open_time_formatted", "10:00 AM");
        // b1 loses at 01:00 PM, b2 wins at 10:00 AM, and b3 has no result and so counts as
        // pending.
        bid("jackpot_played", "b1", USER, "JACKPOT", "01:00 PM", "LOSE", 1);
        bid("jackpot_played", "b2", USER, "JACKPOT", "10:00 AM", "WIN", 2);
        bid("jackpot_played", "b3", USER, "JACKPOT", "10:00 AM", null, 3);

        Activity a = Robolectric.buildActivity(JackpotBidHistoryActivity.class).setup().get();
        idle();
        RecyclerView rv = a.findViewById(R.id.rvBidHistory);
        assertEquals(3, shown(rv).size());

        // Lose or win at 10:00 AM leaves b2 only.
        filter(a, new int[] {R.id.cbLoose, R.id.cbWin}, "10:00 AM");
        assertEquals(List.of("MAIN JACKPOT - 10:00 AM Congratulations"), shown(rv));

        // The tap turns win off, leaving lose at 10:00 AM, which nothing matches, so the empty
        // state replaces the list.
        filter(a, new int[] {R.id.cbWin});
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEmptyState).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
    }
}
