/*
 * Robolectric tests of BetEngine's bet placement and amount checks against the in-memory
 * Firestore, with the app clock pinned to one instant before each test and reset after it. Helpers
 * seed a user document, place a batch through placeMultipleBets with a callback that writes its
 * outcome to result[0], and read documents back. Each Firestore read or write is followed by
 * idle(), so posted work has run before a result is read. Assertions cover the callback text, the
 * wallet field, the daily_played bids and daily_transactions records, and the bid history and
 * ledger that FirebaseService reads back.
 */
package com.brarolia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarolia.android.models.PlayedBidModel;
import com.brarolia.android.models.TransactionModel;
import com.brarolia.android.services.FirebaseService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BetEngineTest {
    /**
     * USER is the bettor's document id in users. ADMIN is always passed to placeMultipleBets as
     * the admin number, so placing with mobile equal to ADMIN is refused.
     */
    static final String USER = "9876543210", ADMIN = "9999999999";
    FirebaseFirestore db;
    /**
     * Holds the last callback outcome: "wallet N" on success or the error text on failure. It
     * stays null if no callback ran before idle() returned.
     */
    final String[] result = new String[1];

    @After
    public void unsync() {
        CommonUtils.syncWithServerTime(0); // back to the device clock for other tests
    }

    @Before
    public void seed() {
        CommonUtils.syncWithServerTime(1768451400000L); // 15 Jan 2026, 10:00 IST
        db = FirebaseFirestore.getInstance();
        // The exact bid and record counts asserted below assume a store emptied here.
        db.clearPersistence();
    }

    /**
     * The wallet is typed Object so a test can seed it as a number (1000) or as a string ("50"),
     * and both forms are checked.
     */
    void user(Object wallet) {
        Map<String, Object> u = new HashMap<>();
        u.put("name", "USER_3210");
        u.put("wallet", wallet);
        db.collection("users").document(USER).set(u);
        idle();
    }

    /**
     * Runs every task queued on Robolectric's paused main looper. Without it, callbacks and task
     * results posted there would not be in place when the test reads them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The whole batch is placed as one Single Pana, open bet for the given mobile, market and
     * market date. The outcome is in result[0] once idle() returns.
     */
    void place(String mobile, String market, String date, BetEngine.BetItem... items) {
        BetEngine.placeMultipleBets(db, mobile, ADMIN, market, "Single Pana", "open", new ArrayList<>(Arrays.asList(items)),
                null, date, new BetEngine.BetCallback() {
                    public void onSuccess(int newWallet) { result[0] = "wallet " + newWallet; }
                    public void onFailure(String error) { result[0] = error; }
                });
        idle();
    }

    /**
     * getResult is only read after idle(), so any completion posted to the looper has run first.
     */
    List<DocumentSnapshot> docs(Query q) {
        Task<QuerySnapshot> t = q.get();
        idle();
        return t.getResult().getDocuments();
    }

    /**
     * Returns the wallet exactly as stored, so callers either compare it as a string or convert it
     * through Number, depending on how user() seeded it.
     */
    Object wallet() {
        Task<DocumentSnapshot> t = db.collection("users").document(USER).get();
        idle();
        return t.getResult().get("wallet");
    }

    /**
     * Builds a map from alternating keys and values: amounts("5","60","6","60") gives {5=60,
     * 6=60}. An odd count ends in ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> amounts(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void validationRefusesEmptyNonNumbersAndAmountsOutsideTheLimits() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Refused in turn: an empty map, a non-numeric amount, and 9 and 10001, which fall below
        // and above the per-bid range.
        assertFalse(BetEngine.validateBetAmounts(a, amounts()));
        assertFalse(BetEngine.validateBetAmounts(a, amounts("5", "ten")));
        assertFalse(BetEngine.validateBetAmounts(a, amounts("5", "9")));
        assertFalse(BetEngine.validateBetAmounts(a, amounts("5", "10001")));
        // A cap of 100 makes the check on the sum visible: 60+60=120 fails while 50+50=100 passes,
        // so the cap is inclusive.
        CommonUtils.setMaxTotalBid(100);
        try {
            assertFalse(BetEngine.validateBetAmounts(a, amounts("5", "60", "6", "60")));
            assertTrue(BetEngine.validateBetAmounts(a, amounts("5", "50", "6", "50")));
        } finally {
            // Restored in finally because the cap is global state that later tests see.
            CommonUtils.setMaxTotalBid(100000);
        }
    }

    @Test
    public void adminCannotBet() {
        user(1000);
        place(ADMIN, "KALYAN", "2026-01-15", new BetEngine.BetItem("128", 10));
        assertEquals("Admin Bet", result[0]);
    }

    @Test
    public void walletBelowTheTotalIsRefusedAndNothingWritten() {
        user("50");
        // The total 30+30=60 exceeds 50, so the whole batch is refused rather than only its second
        // item.
        place(USER, "KALYAN", "2026-01-15", new BetEngine.BetItem("128", 30), new BetEngine.BetItem("5", 30));
        assertEquals("Insufficient Balance", result[0]);
        assertEquals("50", wallet().toString());
        assertEquals(0, docs(db.collection("daily_played").document("2026-01-15").collection("bids")).size());
    }

    @Test
    public void betsDebitTheWalletAndReachTheBidHistoryAndTheLedger() {
        user(1000);
        // an overnight session still on yesterday's market date
        place("+91 " + USER, "KALYAN NIGHT", "2026-01-14", new BetEngine.BetItem("128", 10), new BetEngine.BetItem("5", 20));
        // 1000−10−20=970. The mobile carried a "+91 " prefix, yet the debit reached the users
        // document keyed by the bare number.
        assertEquals("wallet 970", result[0]);
        assertEquals(970, ((Number) wallet()).intValue());
        // Bids are filed under the market date that was passed in, but ledger records go under the
        // clock's own day, one record per item.
        assertEquals(2, docs(db.collection("daily_played").document("2026-01-14").collection("bids")).size());
        assertEquals(2, docs(db.collection("daily_transactions").document("2026-01-15").collection("records")).size());

        List<PlayedBidModel> bids = new ArrayList<>();
        List<TransactionModel> ledger = new ArrayList<>();
        // Both fetches start before a single idle() runs their callbacks. onError is empty, so a
        // failure shows up only as a failing size assertion.
        FirebaseService.getInstance().fetchAllBids(USER, new FirebaseService.BidCallback() {
            public void onBidsLoaded(List<PlayedBidModel> list) { bids.addAll(list); }
            public void onError(Exception e) { }
        });
        FirebaseService.getInstance().fetchTransactions(USER, new FirebaseService.TransactionCallback() {
            public void onTransactionsLoaded(List<TransactionModel> list) { ledger.addAll(list); }
            public void onError(Exception e) { }
        });
        idle();
        assertEquals(2, bids.size());
        // The order of results is not relied on, so the 128 bid is picked out by its bet value.
        PlayedBidModel bid = "128".equals(bids.get(0).getBet()) ? bids.get(0) : bids.get(1);
        assertEquals("10", bid.getAmount());
        assertEquals("KALYAN NIGHT", bid.getMarket());
        assertEquals("Single Pana", bid.getGame());
        assertEquals("open", bid.getGameType());
        assertEquals("2026-01-14", bid.getDate());
        // The stamp must fall within 5 seconds of the pinned server clock, so bids are stamped
        // from the synced clock, not the device clock.
        assertEquals(1768451400000L, bid.getTimestamp(), 5000);

        assertEquals(2, ledger.size());
        // The DEBIT record for the 5 bet holds amount 20 and balance 970, and its remark must not
        // speak of a win.
        TransactionModel rec = "5".equals(ledger.get(0).getBet()) ? ledger.get(0) : ledger.get(1);
        assertEquals("DEBIT", rec.getType());
        assertEquals(20.0, Double.parseDouble(rec.getAmount()), 0);
        assertEquals(970.0, Double.parseDouble(rec.getBalance()), 0);
        assertEquals("Single Pana", rec.getGame());
        assertFalse(rec.getRemark().toLowerCase().contains("win"));
    }
}
