/*
 * Drives MainActivity, and GamesActivity from an intent it starts, against the in-memory
 * Firestore. setUp clears the store, signs in the player, and seeds a user with wallet 250.5 and
 * one blocked market, plus admin, betting, status and share config and three markets open the
 * whole day. The tests check the market list, wallet and saved prefs, the wallet refresh on
 * resume, market and chart taps, each home button, and logout. The helpers measure and lay out a
 * RecyclerView so its holders exist, and write or read documents with one looper pass each.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.utils.CommonUtils;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The home screen and a market's games, through the real activities on the in-memory Firestore. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void setUp() {
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        // Today's short weekday name in IST, e.g. "Mon", used below as the play_days key that
        // marks market b closed today.
        String today = new SimpleDateFormat("EEE", Locale.ENGLISH) {{ setTimeZone(TimeZone.getTimeZone("Asia/Kolkata")); }}
                .format(new Date());
        // The home list is expected to show two of the three markets, so KALYAN (market c) is
        // hidden for this user.
        put("users/9876543210", "name", "ravi", "wallet", 250.5, "active", "1", "blockedMarket", Arrays.asList("kalyan"));
        // Stored with a prefix and spaces; the prefs are expected to hold the plain ten digits
        // "9000000001".
        put("app_config/admin", "adminMobile", "+91 90000 00001");
        // maintain_balance 500 is expected back from CommonUtils.getMaintainBalance().
        put("app_config/betting", "betting_start_hour", 0L, "maintain_balance", 500L);
        put("app_config/marketRunningStatus", "gameStatus", true);
        // Starline on and jackpot off, so btnStarline must be visible and btnJackpot gone.
        put("app_config/starlineStatus", "starline", true, "jackpot", false);
        put("app_config/whatsapp", "shareMessage", "Play with us");
        // Open all day: a close at or before the open falls on the next day.
        put("markets/a", "market_name", "MILAN DAY", "open_time_formatted", "12:00 AM", "close_time_formatted", "12:00 AM",
                "close_next_day", true, "aankdo_open", "123", "figure_open", "6", "open_result_updated_at", Timestamp.now());
        put("markets/b", "market_name", "SRIDEVI", "open_time_formatted", "12:00 AM", "close_time_formatted", "12:00 AM",
                "close_next_day", true, "play_days", map(today, false));
        put("markets/c", "market_name", "KALYAN", "open_time_formatted", "12:00 AM", "close_time_formatted", "12:00 AM",
                "close_next_day", true);
    }

    @Test
    public void homeListsUnblockedMarketsShowsWalletAndKeepsPrefs() {
        // Permission is granted and the location simulated before setup(), so the screen can read
        // it while starting; its latitude is then expected on the user document.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.07);
        here.setLongitude(72.87);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        controller.setup();
        idle();

        RecyclerView rv = activity.findViewById(R.id.rvMarkets);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Market a has open panna 123 and figure 6 and no close result, giving "123-6*-***";
        // market b shows all stars because it is closed today.
        assertRow(row(rv, 0), "MILAN DAY", "123-6*-***", "Close is running", "Play Now");
        assertRow(row(rv, 1), "SRIDEVI", "***-**-***", "Market closed today", "Closed");
        assertEquals("Wallet: 250.5", ((TextView) activity.findViewById(R.id.tvWallet)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStarline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnJackpot).getVisibility());

        SharedPreferences prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        assertEquals("9876543210", prefs.getString("mobile", null));
        assertEquals("250.5", prefs.getString("wallet", null));
        assertEquals("9000000001", prefs.getString("adminMobile", null));
        // The stored name "ravi" is expected in prefs upper-cased as "RAVI".
        assertEquals("RAVI", prefs.getString("userName", null));
        assertEquals(500, CommonUtils.getMaintainBalance());
        assertEquals(19.07, doc("users/9876543210").getDouble("latitude"), 0.001);

        // After onDestroy the market listener is gone: a new market no longer reaches the list.
        controller.pause().stop().destroy();
        put("markets/d", "market_name", "TIME BAZAR");
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void homeWalletFollowsAChangeMadeWhileItWasAway() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The wallet changes while the screen is paused; resume must show 1501.0 in both the view
        // and the prefs.
        controller.pause();
        ref("users/9876543210").update("wallet", 1501.0);
        idle();

        controller.resume();
        idle();
        assertEquals("Wallet: 1501.0", ((TextView) controller.get().findViewById(R.id.tvWallet)).getText().toString());
        assertEquals("1501.0", controller.get().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("wallet", null));
    }

    @Test
    public void marketTapOpensItsActiveGamesInOrderAndClosedMarketIsRefused() {
        // g3 is inactive and excluded. The other two appear by ascending order: g2 (1) and then g1
        // (2). Their labels are expected from string resources, not from the stored names.
        put("games/g1", "name", "Single Pana", "gameCategory", "Game Win Ratio", "order", 2L, "isActive", true);
        put("games/g2", "name", "Single Digit", "gameCategory", "Game Win Ratio", "order", 1L, "isActive", true);
        put("games/g3", "name", "Triple Pana", "gameCategory", "Game Win Ratio", "order", 0L, "isActive", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rvMarkets);

        // Row 1 is SRIDEVI, closed today: a dialog must show and no activity may start.
        row(rv, 1).performClick();
        idle();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("Market is closed today. Please play on the next working day.",
                ((TextView) refused.findViewById(R.id.alert_message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The chart button opens a dialog whose panel chart entry starts PanelChartActivity with
        // the document id "a".
        row(rv, 0).findViewById(R.id.btnChart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPanelChart).performClick();
        Intent chart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanelChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("a", chart.getStringExtra("market_id"));

        row(rv, 0).performClick();
        idle();
        Intent games = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), games.getComponent().getClassName());
        assertEquals("MILAN DAY", games.getStringExtra("market_name"));

        // Builds the games screen from the very intent MainActivity started, so the market extras
        // pass through as they would on a device.
        GamesActivity gamesActivity = Robolectric.buildActivity(GamesActivity.class, games).setup().get();
        idle();
        RecyclerView rvGames = gamesActivity.findViewById(R.id.rvGames);
        assertEquals(2, rvGames.getAdapter().getItemCount());
        assertEquals(gamesActivity.getString(R.string.game_single_ank), gameName(rvGames, 0));
        assertEquals(gamesActivity.getString(R.string.game_single_pana), gameName(rvGames, 1));
    }

    @Test
    public void eachHomeEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Pairs each home button id with the screen its click must start.
        Object[][] entries = {
                {R.id.btnFunds, FundsActivity.class}, {R.id.btnBidHistory, BidHistoryActivity.class},
                {R.id.btnStarline, StarlineDashboardActivity.class}, {R.id.btnJackpot, JackpotDashboardActivity.class},
                {R.id.btnStarlineBidHistory, StarlineBidHistoryActivity.class},
                {R.id.btnJackpotBidHistory, JackpotBidHistoryActivity.class},
                {R.id.btnTransactions, TransactionHistoryActivity.class}, {R.id.btnCharts, GameChartsActivity.class},
                {R.id.btnGameRates, GameRateActivity.class}, {R.id.btnTimeTable, TimeTableActivity.class},
                {R.id.btnChangePassword, ChangePasswordActivity.class}, {R.id.btnLuckySpin, LuckySpinActivity.class},
                {R.id.btnChat, ChatActivity.class}};
        for (Object[] entry : entries) {
            activity.findViewById((Integer) entry[0]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            // Only intents that carry blocked_markets are checked, and they must pass the user's
            // list unchanged.
            if (next.hasExtra("blocked_markets")) {
                assertEquals(Arrays.asList("kalyan"), next.getStringArrayListExtra("blocked_markets"));
            }
        }

        // Share must open a chooser wrapping a text intent whose text comes from the whatsapp
        // config.
        activity.findViewById(R.id.btnShare).performClick();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Play with us",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutReturnsToLoginWithNoUser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        activity.findViewById(R.id.btnLogout).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Both flags and no others, so the back stack is cleared down to login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout must also clear the user document's isLoggedIn field, besides signing out.
        assertFalse(doc("users/9876543210").getBoolean("isLoggedIn"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Measures and lays out at 1080 × 4000 so the RecyclerView creates holders; without a layout
     * pass findViewHolderForAdapterPosition returns null. It runs on each call so rows reflect the
     * adapter's current data.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(View row, String name, String result, String status, String action) {
        assertEquals(name, text(row, R.id.tvMarketName));
        assertEquals(result, text(row, R.id.tvMarketResult));
        assertEquals(status, text(row, R.id.tvMarketStatus));
        assertEquals(action, text(row, R.id.tvMarketAction));
    }

    private static String gameName(RecyclerView rv, int position) {
        return text(row(rv, position), R.id.tvGameName);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * kv alternates keys and values, e.g. map("Mon", false) gives {Mon=false}.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        return data;
    }

    /**
     * set replaces the whole document, then one looper pass lets the write land.
     */
    private void put(String path, Object... kv) {
        ref(path).set(map(kv));
        idle();
    }

    private DocumentReference ref(String path) {
        String[] parts = path.split("/");
        return db.collection(parts[0]).document(parts[1]);
    }

    private DocumentSnapshot doc(String path) {
        Task<DocumentSnapshot> task = ref(path).get();
        idle();
        return task.getResult();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
