/*
 * Checks two read-only screens built from Firestore. The time table lists markets whose names are
 * not in the user's blockedMarket, each with its open and close times. The game rate screen fills
 * a LinearLayout with TextViews: a category heading followed by "name: rate" lines for the games
 * under it. Once the user is signed out, that screen shows nothing but a toast.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Time table of the user's unblocked markets, and the game rate list. */
@RunWith(RobolectricTestRunner.class)
public class TimeTableGameRateTest extends StarlineTestBase {

    @Test
    public void timeTableShowsOpenAndCloseOfUnblockedMarkets() {
        seed("markets/m1", "market_name", "Kalyan", "open_time_formatted", "03:45 PM", "close_time_formatted", "05:45 PM");
        seed("markets/m2", "market_name", "Milan Day", "open_time_formatted", "02:10 PM", "close_time_formatted", "04:10 PM");
        seed("markets/m3", "market_name", "Time Bazar", "open_time_formatted", "01:00 PM", "close_time_formatted", "02:00 PM");
        // The block is written in lowercase yet still removes "Milan Day", so names match
        // regardless of case.
        seed("users/" + USER, "name", "Ravi", "blockedMarket", List.of("milan day"));

        Activity a = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvTimeTable));
        assertEquals(2, rv.getAdapter().getItemCount());
        // Kalyan comes before Time Bazar even though it opens later, so rows here are not ordered
        // by open time.
        assertEquals("Kalyan", text(rv, 0, R.id.tvMarketName));
        assertEquals("Timing: 03:45 PM - 05:45 PM", text(rv, 0, R.id.tvMarketTiming));
        assertEquals("Time Bazar", text(rv, 1, R.id.tvMarketName));
        assertEquals("Timing: 01:00 PM - 02:00 PM", text(rv, 1, R.id.tvMarketTiming));
    }

    /**
     * Seeds one games document with the fields the rate screen reads; order sets a game's position
     * within its category, as Single Digit (1) before Jodi (2) shows.
     */
    private void game(String id, String name, String category, String rate, boolean show, boolean active, long order) {
        seed("games/" + id, "name", name, "gameCategory", category, "rate", rate, "showInGameRate", show,
                "isActive", active, "order", order);
    }

    @Test
    public void gameRatesListMarkedGamesUnderTheirCategoriesInOrder() {
        game("g1", "Single Digit", "Starline Win Ratio", "10 KA 95", true, true, 1);
        game("g2", "Jodi", "Game Win Ratio", "10 KA 950", true, true, 2);
        // g3 shares the name Single Digit with g1 but sits in another category, so that name
        // appears under two headings.
        game("g3", "Single Digit", "Game Win Ratio", "10 KA 95", true, true, 1);
        game("g4", "Jodi", "Jackpot Win Ratio", "10 KA 900", true, true, 3);
        game("g5", "Odd Even", null, "10 KA 19", true, true, 4);
        game("g6", "Triple Pana", "Game Win Ratio", "10 KA 7000", false, true, 5);
        game("g7", "Half Sangam", "Game Win Ratio", " ", true, true, 6);
        game("g8", "Full Sangam", "Game Win Ratio", "10 KA 10000", true, false, 7);

        Activity a = Robolectric.buildActivity(GameRateActivity.class).setup().get();
        idle();
        LinearLayout list = a.findViewById(R.id.containerGameRates);
        List<String> shown = new ArrayList<>();
        // Collects the text of every child in order, headings and rate lines alike.
        for (int i = 0; i < list.getChildCount(); i++) shown.add(((TextView) list.getChildAt(i)).getText().toString());
        // Unmarked, blank-rate and inactive games are left out; a game without a category goes under "Other Bids".
        assertEquals(List.of("Game Win Ratio", "Single Digit: 10 KA 95", "Jodi: 10 KA 950",
                "Starline Win Ratio", "Single Digit: 10 KA 95",
                "Jackpot Win Ratio", "Jodi: 10 KA 900",
                "Other Bids", "Odd Even: 10 KA 19"), shown);

        // Signed out, the games are not read and the screen says why.
        FirebaseAuth.getInstance().signOut();
        // Rebuilt after sign-out so the screen's start-up read runs with no user.
        a = Robolectric.buildActivity(GameRateActivity.class).setup().get();
        idle();
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.containerGameRates)).getChildCount());
        assertEquals("Error: Session Expired", ShadowToast.getTextOfLatestToast());
    }
}
