/*
 * Checks the chart screens against Firestore data written with StarlineTestBase's seed, idle,
 * layout and text helpers. The menu routes its three rows to the list screen and the two chart
 * screens. The market list hides markets named in the user's blockedMarket and passes on the
 * tapped market's id and name. The jodi and panel charts lay out one market's results week by
 * week, newest week first.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Charts menu, market list, jodi and panel charts, over three markets and three weeks of results. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends StarlineTestBase {

    /**
     * Seeds three markets and a user whose blockedMarket list holds the given names; with no
     * arguments the list is empty.
     */
    private void markets(String... blocked) {
        seed("markets/m1", "market_name", "Kalyan");
        seed("markets/m2", "market_name", "Milan Day");
        seed("markets/m3", "market_name", "Main Bazar");
        seed("users/" + USER, "name", "Ravi", "blockedMarket", List.of(blocked));
    }

    /** Wed 25 Nov .. Mon 7 Dec 2026 for market m1, plus one week of market m2 that must not show. */
    private void results() {
        // Each row holds date, jodi, open pana and close pana; the null close pana leaves that day
        // with only an open pana and a jodi.
        String[][] days = {{"2026-11-25", "39", "125", "468"}, {"2026-11-27", "55", "230", "780"},
                {"2026-11-30", "16", "479", "114"}, {"2026-12-02", "61", "560", null},
                {"2026-12-06", "05", "348", "690"}, {"2026-12-07", "24", "340", "160"}};
        for (String[] d : days) {
            seed("markets/m1/winning_charts/" + d[0], "jodi", d[1], "aankdo_open", d[2], "aankdo_close", d[3]);
        }
        // This m2 result falls within m1's newest week, so it would appear if a chart read the
        // wrong market.
        seed("markets/m2/winning_charts/2026-12-08", "jodi", "99", "aankdo_open", "559", "aankdo_close", "900");
    }

    private static Intent click(Activity a, View v) {
        v.performClick();
        // Returns the intent the tap started, or null if it started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String cls(Intent i) {
        // Strips the package part from the short name: ".activities.JodiChartActivity" becomes
        // "JodiChartActivity".
        return i.getComponent().getShortClassName().replace(".activities.", "");
    }

    @Test
    public void menuRoutesAndMatkaListHidesBlockedMarkets() {
        // "MILAN DAY" hides "Milan Day" because case is ignored; "Main" hides nothing.
        markets("MILAN DAY", "Main");
        Activity menu = Robolectric.buildActivity(GameChartsActivity.class).setup().get();
        String[] want = {"GameChartListActivity", "StarlineChartActivity", "JackpotChartActivity"};
        int[] rows = {R.id.itemMatkaChart, R.id.itemStarlineChart, R.id.itemJackpotChart};
        // Each menu row must start its own screen, in this order.
        for (int i = 0; i < 3; i++) assertEquals(want[i], cls(click(menu, menu.findViewById(rows[i]))));
        assertEquals("Matka Chart", ((TextView) menu.findViewById(R.id.itemMatkaChart).findViewById(R.id.tvOptionTitle)).getText().toString());

        Activity a = Robolectric.buildActivity(GameChartListActivity.class).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvGameCharts));
        // Blocked names match whole and ignore case: "Main" does not hide "Main Bazar".
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Kalyan", text(rv, 0, R.id.tvMarketName));
        assertEquals("Main Bazar", text(rv, 1, R.id.tvMarketName));

        // Position 1 is Main Bazar, id m3, because Milan Day (m2) is hidden.
        Intent jodi = click(a, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnJodi));
        assertEquals("JodiChartActivity", cls(jodi));
        assertEquals("m3", jodi.getStringExtra("market_id"));
        assertEquals("Main Bazar", jodi.getStringExtra("market_name"));
        Intent panel = click(a, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPanel));
        assertEquals("PanelChartActivity", cls(panel));
        assertEquals("m1", panel.getStringExtra("market_id"));
    }

    @Test
    public void jodiChartPutsEachDayUnderItsWeekdayNewestWeekFirstAndMarksRedJodis() {
        markets();
        results();
        Intent i = new Intent().putExtra("market_id", "m1").putExtra("market_name", "Kalyan");
        Activity a = Robolectric.buildActivity(JodiChartActivity.class, i).setup().get();
        idle();
        assertEquals("KALYAN CHART", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView rv = layout(a.findViewById(R.id.rvJodiChart));
        List<String> cells = new ArrayList<>();
        // One cell per weekday, so 3 weeks give 21 cells, and a cell's index is week times 7 plus
        // its weekday from Monday: index 9 is week 1, Wednesday, which holds 61.
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) cells.add(text(rv, p, R.id.tvJodi));
        // Rows Mon..Sun: 7-13 Dec, 30 Nov-6 Dec, 23-29 Nov; days without a result stay blank.
        assertEquals(List.of("24", "", "", "", "", "", "",
                "16", "", "61", "", "", "", "05",
                "", "", "39", "", "55", "", ""), cells);
        // Red: a double (55) or digits five apart in either order (16, 61, 05); 39 and 24 are not.
        int red = a.getColor(R.color.red_primary), plain = a.getColor(R.color.jodi_chart_text);
        // Indexes 0, 7, 9, 13, 16 and 18 are the cells holding 24, 16, 61, 05, 39 and 55.
        int[] pos = {0, 7, 9, 13, 16, 18};
        int[] want = {plain, red, red, red, plain, red};
        for (int k = 0; k < pos.length; k++) {
            TextView tv = rv.findViewHolderForAdapterPosition(pos[k]).itemView.findViewById(R.id.tvJodi);
            assertEquals(cells.get(pos[k]), want[k], tv.getCurrentTextColor());
        }
    }

    /**
     * Joins a day cell's three open digits, its jodi and its three close digits, with dashes after
     * the open digits and after the jodi: a blank day reads "--", and one with no close pana reads
     * "560-61-".
     */
    private static String day(RecyclerView rv, int row, int cell) {
        View c = rv.findViewHolderForAdapterPosition(row).itemView.findViewById(cell);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.tvOpen1, R.id.tvOpen2, R.id.tvOpen3, R.id.tvJodi, R.id.tvClose1, R.id.tvClose2, R.id.tvClose3}) {
            sb.append(((TextView) c.findViewById(id)).getText());
            if (id == R.id.tvOpen3 || id == R.id.tvJodi) sb.append('-');
        }
        return sb.toString();
    }

    @Test
    public void panelChartGroupsMondayToSundayWeeksNewestFirst() {
        markets();
        results();
        Intent i = new Intent().putExtra("market_id", "m1").putExtra("market_name", "Kalyan");
        Activity a = Robolectric.buildActivity(PanelChartActivity.class, i).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvPanelChart));
        // Results spanning three Monday-to-Sunday weeks give three rows.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("07-12-2026\nTO\n13-12-2026", text(rv, 0, R.id.tvDateRange));
        assertEquals("340-24-160", day(rv, 0, R.id.cellMon));
        assertEquals("--", day(rv, 0, R.id.cellTue));
        // Sunday 6 Dec closes the week that began on Monday 30 Nov.
        assertEquals("30-11-2026\nTO\n06-12-2026", text(rv, 1, R.id.tvDateRange));
        assertEquals("479-16-114", day(rv, 1, R.id.cellMon));
        assertEquals("560-61-", day(rv, 1, R.id.cellWed));
        assertEquals("348-05-690", day(rv, 1, R.id.cellSun));
        assertEquals("23-11-2026\nTO\n29-11-2026", text(rv, 2, R.id.tvDateRange));
        assertEquals("125-39-468", day(rv, 2, R.id.cellWed));
        assertEquals("230-55-780", day(rv, 2, R.id.cellFri));
        TextView sun = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cellSun).findViewById(R.id.tvJodi);
        // 05 is a red jodi, shown in red within the panel chart too.
        assertEquals(a.getColor(R.color.red_primary), sun.getCurrentTextColor());
        TextView mon = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cellMon).findViewById(R.id.tvJodi);
        // 24 is plain.
        assertEquals(a.getColor(R.color.jodi_chart_text), mon.getCurrentTextColor());
    }
}
