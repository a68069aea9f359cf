/*
 * Checks the starline and jackpot chart screens. Each test seeds two markets with open times and
 * winning_charts documents keyed by date, then reads the header and the day rows. Slot columns
 * follow clock order of the open time, not document order, and a slot without a result shows
 * asterisks. cell reads a text view inside the slot-th child of a row's llSlots container.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starline and jackpot charts: a header of slot times and one row per day, newest first. */
@RunWith(RobolectricTestRunner.class)
public class StarlineChartTest extends StarlineTestBase {

    /**
     * The row must already be laid out (via layout) or its holder is null.
     */
    private static String cell(RecyclerView rv, int row, int slot, int id) {
        ViewGroup slots = rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.llSlots);
        return ((TextView) slots.getChildAt(slot).findViewById(id)).getText().toString();
    }

    @Test
    public void starlineChartHasSlotColumnsAndDayRows() {
        // s2 opens at 09:00 AM and so takes column 0 ahead of s1 at 11:00 AM.
        seed("starline_markets/s1", "open_time_formatted", "11:00 AM");
        seed("starline_markets/s2", "open_time_formatted", "09:00 AM");
        seed("starline_markets/s2/winning_charts/2026-12-14", "aankdo_open", "140", "figure_open", "5");
        seed("starline_markets/s1/winning_charts/2026-12-13", "aankdo_open", "237", "figure_open", "2");

        Activity a = Robolectric.buildActivity(StarlineChartActivity.class).setup().get();
        idle();
        LinearLayout header = a.findViewById(R.id.llHeader);
        // One header child precedes the slot cells, so the slots sit at indexes 1 and 2.
        assertEquals(3, header.getChildCount());
        assertEquals("09:00\nAM", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("11:00\nAM", ((TextView) header.getChildAt(2)).getText().toString());

        RecyclerView rv = layout(a.findViewById(R.id.rvStarlineChart));
        assertEquals(2, rv.getAdapter().getItemCount());
        // The document id "2026-12-14" is shown as "14-12-2026", and that day comes first.
        assertEquals("14-12-2026", text(rv, 0, R.id.tvDate));
        assertEquals("140", cell(rv, 0, 0, R.id.tvPanna));
        assertEquals("5", cell(rv, 0, 0, R.id.tvDigit));
        // s1 has no result on the 14th, so its cell shows "***" and "*".
        assertEquals("***", cell(rv, 0, 1, R.id.tvPanna));
        assertEquals("*", cell(rv, 0, 1, R.id.tvDigit));
        assertEquals("13-12-2026", text(rv, 1, R.id.tvDate));
        assertEquals("237", cell(rv, 1, 1, R.id.tvPanna));
        assertEquals("2", cell(rv, 1, 1, R.id.tvDigit));
    }

    @Test
    public void jackpotChartMarksRedJodis() {
        // 01:00 PM sorts after 10:00 AM in clock order, even though "01" precedes "10" as text, so
        // j2 takes column 0.
        seed("jackpot_markets/j1", "open_time_formatted", "01:00 PM");
        seed("jackpot_markets/j2", "open_time_formatted", "10:00 AM");
        seed("jackpot_markets/j1/winning_charts/2026-12-14", "jodi", "27");
        seed("jackpot_markets/j2/winning_charts/2026-12-13", "jodi", "45");

        Activity a = Robolectric.buildActivity(JackpotChartActivity.class).setup().get();
        idle();
        LinearLayout header = a.findViewById(R.id.llHeader);
        assertEquals("10:00\nAM", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("01:00\nPM", ((TextView) header.getChildAt(2)).getText().toString());

        RecyclerView rv = layout(a.findViewById(R.id.rvJackpotChart));
        assertEquals(2, rv.getAdapter().getItemCount());
        // j2 has no result on the 14th, so column 0 of row 0 shows "**".
        assertEquals("**", cell(rv, 0, 0, R.id.tvJodi));
        assertEquals("27", cell(rv, 0, 1, R.id.tvJodi));
        assertEquals("45", cell(rv, 1, 0, R.id.tvJodi));
        ViewGroup row0 = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llSlots);
        ViewGroup row1 = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llSlots);
        // Child indexes here are slot columns: row 0 column 1 holds jodi 27, and row 1 column 0
        // holds jodi 45.
        assertEquals(a.getColor(R.color.red_primary), ((TextView) row0.getChildAt(1)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.black), ((TextView) row1.getChildAt(0)).getCurrentTextColor());
    }
}
