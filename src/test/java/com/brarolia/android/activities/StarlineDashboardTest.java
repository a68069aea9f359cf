/*
 * Drives the starline and jackpot dashboards on the pinned Monday 10:00 IST clock and checks what
 * each one derives from seeded Firestore data. Markets are read from their collection, blocked
 * times are dropped, and the rest are listed by time with a status. The rate card turns a game's
 * "10 KA 95" rate into "10 - 95". Tapping Play on an open slot starts GamesActivity with the
 * prefixed market name and the category filter, while closed slots start nothing. The notification
 * switch starts from the user's stored setting for that dashboard and writes the flipped value
 * back to the user document.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The starline and jackpot dashboards: slots, wallet, rates, notification switch, play button. */
@RunWith(RobolectricTestRunner.class)
public class StarlineDashboardTest extends StarlineTestBase {

    @Test
    public void starlineListsUnblockedSlotsByTimeAndPlaysOnlyOpenOnes() {
        // The user blocks 10:30 AM, so s3 must not appear, and has starline notifications on, so
        // the switch should start checked.
        seed("users/" + USER, "active", "1", "blockedMarket", Arrays.asList("10:30 AM"),
                "notificationSettings", Collections.singletonMap("starline", true));
        seed("games/g1", "name", "Single Ank", "gameCategory", "Starline Win Ratio", "rate", "10 KA 95", "isActive", true);
        // Its play_days turns Monday off; with the clock on a Monday this slot is still listed but
        // marked "Closed Today".
        seed("starline_markets/s1", "market_name", "03:00 PM", "open_time_formatted", "03:00 PM",
                "play_days", Collections.singletonMap("Mon", false));
        seed("starline_markets/s2", "market_name", "11:00 AM", "open_time_formatted", "11:00 AM");
        seed("starline_markets/s3", "market_name", "10:30 AM", "open_time_formatted", "10:30 AM");
        seed("starline_markets/s4", "market_name", "09:00 AM", "open_time_formatted", "09:00 AM");
        // The wallet shown comes from the UserPrefs shared preferences, not from the user
        // document, and commit() writes it before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("wallet", "250.0").commit();

        Activity a = Robolectric.buildActivity(StarlineDashboardActivity.class).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvStarlineMarkets));
        // Four markets minus the blocked 10:30 AM leaves three, ordered 09:00 AM, 11:00 AM, 03:00
        // PM.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("09:00 AM", text(rv, 0, R.id.tvTime));
        // 09:00 AM is already past at 10:00, so it is closed for today; 11:00 AM is still ahead
        // and shows as running.
        assertEquals("Close for today", text(rv, 0, R.id.tvStatus));
        assertEquals("11:00 AM", text(rv, 1, R.id.tvTime));
        assertEquals("Running Now", text(rv, 1, R.id.tvStatus));
        assertEquals("Closed Today", text(rv, 2, R.id.tvStatus));
        assertEquals("250.0", ((TextView) a.findViewById(R.id.tvWalletBalance)).getText().toString());
        assertEquals("10 - 95", ((TextView) a.findViewById(R.id.tvRateSingleDigit)).getText().toString());
        SwitchCompat sw = a.findViewById(R.id.switchNotification);
        assertTrue(sw.isChecked());

        // Row 1 is the 11:00 AM slot, the only playable one.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnPlay).performClick();
        idle();
        Intent games = shadowOf(a).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), games.getComponent().getClassName());
        assertEquals("STARLINE 11:00 AM", games.getStringExtra("market_name"));
        assertEquals("Starline Win Ratio", games.getStringExtra("category_filter"));

        // Past its time the slot does nothing; on a day off it says so.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPlay).performClick();
        // The null check below covers both taps; the dialog title is read from the latest dialog,
        // which the day-off slot raises.
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnPlay).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Market Closed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString());

        // Set pressed before the click, as a finger would be, after which the stored starline flag
        // is expected to flip from true to false.
        sw.setPressed(true);
        sw.performClick();
        idle();
        Map<?, ?> settings = (Map<?, ?>) doc("users/" + USER).get().getResult().get("notificationSettings");
        assertEquals(false, settings.get("starline"));
    }

    @Test
    public void jackpotTakesBlockedMarketsFromIntentAndSwitchesItsOwnSetting() {
        // The user document blocks 01:00 PM, yet j1 stays listed below, because the blocked list
        // passed in the intent is the one applied here.
        seed("users/" + USER, "active", "1", "blockedMarket", Arrays.asList("01:00 PM"));
        seed("games/g1", "name", "Jodi", "gameCategory", "Jackpot Win Ratio", "rate", "10 KA 900", "isActive", true);
        seed("jackpot_markets/j1", "market_name", "01:00 PM", "open_time_formatted", "01:00 PM");
        seed("jackpot_markets/j2", "market_name", "12:00 PM", "open_time_formatted", "12:00 PM");
        // Its status field closes it even though 10:30 AM is still ahead of the 10:00 clock.
        seed("jackpot_markets/j3", "market_name", "10:30 AM", "open_time_formatted", "10:30 AM", "status", "market_close_today");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JackpotDashboardActivity.class)
                .putStringArrayListExtra("blocked_markets", new ArrayList<>(Arrays.asList("12:00 pm")));
        Activity a = Robolectric.buildActivity(JackpotDashboardActivity.class, intent).setup().get();
        idle();
        RecyclerView rv = layout(a.findViewById(R.id.rvJackpotMarkets));
        // Of three markets only 12:00 PM is dropped, leaving 10:30 AM then 01:00 PM.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("10:30 AM", text(rv, 0, R.id.tvTime));
        assertEquals("Close for today", text(rv, 0, R.id.tvStatus));
        assertEquals("01:00 PM", text(rv, 1, R.id.tvTime));
        assertEquals("10 - 900", ((TextView) a.findViewById(R.id.tvRateJodi)).getText().toString());

        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnPlay).performClick();
        idle();
        Intent games = shadowOf(a).getNextStartedActivity();
        assertEquals("JACKPOT 01:00 PM", games.getStringExtra("market_name"));
        assertEquals("Jackpot Win Ratio", games.getStringExtra("category_filter"));

        SwitchCompat sw = a.findViewById(R.id.switchNotification);
        // No jackpot entry exists in notificationSettings, so the switch starts off, and one tap
        // is expected to store true under the jackpot key.
        assertFalse(sw.isChecked());
        sw.setPressed(true);
        sw.performClick();
        idle();
        Map<?, ?> settings = (Map<?, ?>) doc("users/" + USER).get().getResult().get("notificationSettings");
        assertEquals(true, settings.get("jackpot"));
    }
}
