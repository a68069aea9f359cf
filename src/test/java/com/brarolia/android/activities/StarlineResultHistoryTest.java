/*
 * Checks the starline and jackpot result history screens, which list each market not in the user's
 * blockedMarket, ordered by time, with the result stored for the selected date. A result lives in
 * the market's winning_charts subcollection under a yyyy-MM-dd document id. Starline rows join
 * aankdo_open and figure_open with a dash and jackpot rows show jodi, while a date with no
 * document shows stars of the same shape. The date starts at the pinned clock's day and changes
 * through a DatePickerDialog. The last test picks two dates back to back and replays the main
 * looper task by task to show that the earlier date's reply never reaches the rows.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starline and jackpot result histories: one row per unblocked market for the chosen date. */
@RunWith(RobolectricTestRunner.class)
public class StarlineResultHistoryTest extends StarlineTestBase {

    @Test
    public void starlineShowsTodaysResultsThenAPickedDate() {
        seed("users/" + USER, "blockedMarket", Arrays.asList("10:30 AM"));
        seed("starline_markets/s1", "market_name", "11:00 AM", "open_time_formatted", "11:00 AM");
        seed("starline_markets/s2", "market_name", "09:00 AM", "open_time_formatted", "09:00 AM");
        seed("starline_markets/s3", "market_name", "10:30 AM", "open_time_formatted", "10:30 AM");
        // Only the 14th has a chart for 09:00 AM and only the 13th has one for 11:00 AM, so
        // switching dates swaps which row holds a result.
        seed("starline_markets/s2/winning_charts/2026-12-14", "aankdo_open", "140", "figure_open", "5");
        seed("starline_markets/s1/winning_charts/2026-12-13", "aankdo_open", "237", "figure_open", "2");

        Activity a = Robolectric.buildActivity(StarlineResultHistoryActivity.class).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvResults));
        TextView date = a.findViewById(R.id.tvSelectedDate);
        // The screen opens on the clock's date, formatted dd/MM/yyyy.
        assertEquals("14/12/2026", date.getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("09:00 AM", text(rv, 0, R.id.tvMarketName));
        assertEquals("140-5", text(rv, 0, R.id.tvResult));
        assertEquals("11:00 AM", text(rv, 1, R.id.tvMarketName));
        assertEquals("***-*", text(rv, 1, R.id.tvResult));

        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December.
        picker.updateDate(2026, 11, 13);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Lays the list out again so the rows are rebound with the new date's results.
        layout(rv);
        assertEquals("13/12/2026", date.getText().toString());
        assertEquals("***-*", text(rv, 0, R.id.tvResult));
        assertEquals("237-2", text(rv, 1, R.id.tvResult));
    }

    @Test
    public void jackpotShowsJodiOrStars() {
        seed("users/" + USER, "blockedMarket", Arrays.asList("12:00 PM"));
        seed("jackpot_markets/j1", "market_name", "01:00 PM", "open_time_formatted", "01:00 PM");
        seed("jackpot_markets/j2", "market_name", "12:00 PM", "open_time_formatted", "12:00 PM");
        seed("jackpot_markets/j3", "market_name", "10:00 AM", "open_time_formatted", "10:00 AM");
        // Only the 10:00 AM market has a jodi for the 14th, and 12:00 PM is blocked, leaving two
        // rows.
        seed("jackpot_markets/j3/winning_charts/2026-12-14", "jodi", "45");

        Activity a = Robolectric.buildActivity(JackpotResultHistoryActivity.class).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvResults));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("10:00 AM", text(rv, 0, R.id.tvMarketName));
        assertEquals("45", text(rv, 0, R.id.tvResult));
        assertEquals("01:00 PM", text(rv, 1, R.id.tvMarketName));
        assertEquals("**", text(rv, 1, R.id.tvResult));
    }

    /** Picks the 13th, then the 14th before the replies arrive; returns each result row 0 shows meanwhile. */
    private List<String> pickTwiceBeforeReplies(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        idle();
        TextView date = a.findViewById(R.id.tvSelectedDate);
        for (int day : new int[] {13, 14}) {
            date.performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2026, 11, day);
            // Confirms through the dialog's own click handler with no idle in between, so the
            // query for the 13th is still pending when the 14th is chosen.
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("14/12/2026", date.getText().toString());
        RecyclerView rv = a.findViewById(R.id.rvResults);
        // A holder created and bound by hand shows what row 0 would display after each task,
        // without waiting for a layout pass.
        RecyclerView.ViewHolder row = rv.getAdapter().createViewHolder(rv, 0);
        List<String> shown = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued main-thread work one task at a time, so every intermediate state of row 0 is
        // recorded, even one that lasts a single task.
        while (!looper.isIdle()) {
            looper.runOneTask();
            rv.getAdapter().bindViewHolder(row, 0);
            shown.add(((TextView) row.itemView.findViewById(R.id.tvResult)).getText().toString());
        }
        return shown;
    }

    @Test
    public void aLateReplyForAnEarlierDateIsDropped() {
        seed("starline_markets/s1", "market_name", "11:00 AM", "open_time_formatted", "11:00 AM");
        seed("starline_markets/s1/winning_charts/2026-12-13", "aankdo_open", "237", "figure_open", "2");
        List<String> shown = pickTwiceBeforeReplies(StarlineResultHistoryActivity.class);
        // The 13th's result must never show, not even for one task, and row 0 must end on the
        // placeholder for the 14th, which has no chart.
        assertFalse(shown.toString(), shown.contains("237-2"));
        assertEquals("***-*", shown.get(shown.size() - 1));

        // The starline documents stay in place; the jackpot screen reads its own collection, so
        // the same race is checked there.
        seed("jackpot_markets/j1", "market_name", "01:00 PM", "open_time_formatted", "01:00 PM");
        seed("jackpot_markets/j1/winning_charts/2026-12-13", "jodi", "45");
        shown = pickTwiceBeforeReplies(JackpotResultHistoryActivity.class);
        assertFalse(shown.toString(), shown.contains("45"));
        assertEquals("**", shown.get(shown.size() - 1));
    }
}
