/*
 * Drives each bid screen end to end under Robolectric against Firestore. seed syncs the clock and
 * gives the user a wallet of 1000. open reaches a screen the way a user does: it taps the first
 * game row in GamesActivity and starts the screen from the intent that tap emits. The type, add,
 * click and tapDigits helpers enter bets on that screen, and placed confirms the bets and reads
 * back the wallet, the bids and the ledger. Firestore tasks here complete only when the main
 * looper is idled, so every helper that writes or reads idles before it looks at a result.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.utils.CommonUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each bid screen, opened from GamesActivity, places a set of bets that must land
 * in the wallet, the bids and the ledger; then the checks the screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class BidScreensTest {
    /**
     * USER keys the user document and the mobile preference, and ADMIN is stored only as the
     * adminMobile preference. DATE names the day whose bids and ledger records are read back, so
     * it has to be the day the synced clock gives.
     */
    static final String USER = "9876543210", ADMIN = "9999999999", DATE = "2026-01-15";
    static final String MAIN = "daily_played/" + DATE + "/bids";
    FirebaseFirestore db;
    /**
     * The screen the latest open call started; every helper acts on it, so a second open in one
     * test moves them all to the new screen.
     */
    Activity a;

    @After
    public void unsync() {
        CommonUtils.syncWithServerTime(0); // back to the device clock for other tests
    }

    @Before
    public void seed() {
        CommonUtils.syncWithServerTime(1768451400000L); // 15 Jan 2026, 10:00 IST
        db = FirebaseFirestore.getInstance();
        // placed and placedAs count whole collections, so each test relies on starting without
        // earlier bids or records; persistence is cleared before anything is seeded.
        db.clearPersistence();
        // 1000 is the base that placed subtracts totals from; moreThanTheWalletIsRefused reseeds a
        // lower wallet afterwards.
        seedWallet(1000);
    }

    /**
     * Writes the same wallet to the user document and, as a string, to the UserPrefs preference,
     * because placed checks both after a bid.
     */
    void seedWallet(int wallet) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "USER_3210");
        user.put("wallet", wallet);
        db.collection("users").document(USER).set(user);
        // as the home screen leaves them
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putString("mobile", USER).putString("adminMobile", ADMIN).putString("wallet", String.valueOf(wallet)).commit();
        // Lets the queued set finish before any screen reads the user.
        idle();
    }

    /** Opens the market's games and taps the game, as the user does; the bid screen gets GamesActivity's intent. */
    void open(Class<? extends Activity> cls, String market, String game, int status, String openTime, String closeTime) {
        // A single game document with id g, overwritten on each call; its playedLimit of 5000 must
        // reach the bid screen as the played_limit extra checked below.
        Map<String, Object> g = new HashMap<>();
        g.put("name", game);
        g.put("isActive", true);
        g.put("playedLimit", 5000);
        db.collection("games").document("g").set(g);
        // Signs in with the country-prefixed mobile before GamesActivity is built.
        FirebaseAuth.getInstance().signInWithCustomToken("+91" + USER);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GamesActivity.class);
        i.putExtra("market_name", market);
        // Tests pass 0 here for the ordinary markets and 1 for the starline, jackpot and
        // closed-session cases.
        i.putExtra("market_status", status);
        i.putExtra("open_time", openTime);
        i.putExtra("close_time", closeTime);
        GamesActivity games = Robolectric.buildActivity(GamesActivity.class, i).setup().get();
        idle();
        RecyclerView rv = games.findViewById(R.id.rvGames);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition(0) returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        // Position 0 is the one game seeded, so this tap picks the game passed in.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(games).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertEquals("5000", next.getStringExtra("played_limit"));
        // The intent GamesActivity emitted is passed on unchanged, so the screen sees market,
        // status, times and limit exactly as they were forwarded.
        a = Robolectric.buildActivity(cls, next).setup().get();
    }

    void open(Class<? extends Activity> cls, String game) {
        // The defaults every ordinary bid test relies on to find the KALYAN session open at the
        // synced time.
        open(cls, "KALYAN", game, 0, "11:00 AM", "11:00 PM");
    }

    void type(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    void click(int id) {
        // Idles after each tap so that writes, dialogs and errors triggered by the click have
        // settled before the next assertion.
        a.findViewById(id).performClick();
        idle();
    }

    void add(int id, String value, String points) {
        // Value first, then points, then Add: the same order a user follows for one bet.
        type(id, value);
        type(R.id.etPoints, points);
        click(R.id.btnAdd);
    }

    void tapDigits(String points, int... cells) {
        // Points are set before any cell is tapped, so every tapped cell adds bets at that amount;
        // cells are child indexes within gridDigits.
        type(R.id.etPoints, points);
        ViewGroup grid = a.findViewById(R.id.gridDigits);
        for (int c : cells) grid.getChildAt(c).performClick();
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where Firestore callbacks land under
        // Robolectric.
        shadowOf(Looper.getMainLooper()).idle();
    }

    QuerySnapshot get(Query q) {
        Task<QuerySnapshot> t = q.get();
        // getResult throws if the task has failed or is still pending, so the idle has to come
        // first.
        idle();
        return t.getResult();
    }

    /** Submits through the summary dialog and checks the wallet, the bids and the ledger. */
    void placed(Query bids, int count, int total) {
        // Submit opens the summary dialog, and its btnSubmitBet confirms the bets.
        click(R.id.btnSubmit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmitBet).performClick();
        idle();
        // Once the confirmation's writes settle, the latest dialog must be the success one with
        // btnOk.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        Task<DocumentSnapshot> u = db.collection("users").document(USER).get();
        idle();
        // The wallet must fall by exactly the total: with a total of 30, 1000 becomes 970, both in
        // the document and in the preference string.
        assertEquals(1000 - total, ((Number) u.getResult().get("wallet")).intValue());
        assertEquals(String.valueOf(1000 - total), a.getSharedPreferences("UserPrefs", 0).getString("wallet", ""));
        int sum = 0;
        // Every bid must carry USER's mobile; the amounts are summed to compare with total.
        for (DocumentSnapshot d : get(bids).getDocuments()) {
            assertEquals(USER, d.getString("mobile"));
            sum += ((Number) d.get("amount")).intValue();
        }
        assertEquals(count, get(bids).size());
        assertEquals(total, sum);
        // One ledger record per bid under DATE, so the record count must equal the bid count.
        assertEquals(count, get(db.collection("daily_transactions").document(DATE).collection("records")).size());
    }

    Query main() {
        // The day's bids for the ordinary markets; the starline and jackpot screens write to their
        // own top-level collections instead.
        return db.collection("daily_played").document(DATE).collection("bids");
    }

    String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The text of whichever dialog opened last, used for refusals shown as alerts.
        return ((TextView) d.findViewById(R.id.alert_message)).getText().toString();
    }

    @Test
    public void singleDigit() {
        open(SingleDigitActivity.class, "Single Digit");
        add(R.id.etAnk, "5", "10");
        add(R.id.etAnk, "7", "20");
        // Bets of 10 and 20: two bids, a total of 30 and a wallet left at 970.
        placed(main(), 2, 30);
    }

    @Test
    public void singleDigitBulkOnStarline() {
        // Status 1, with open and close both set to the slot's time; these bids go to
        // starline_played rather than to the day's bids.
        open(SingleDigitBulkActivity.class, "STARLINE 11:00 AM", "Single Digit Bulk", 1, "11:00 AM", "11:00 AM");
        tapDigits("10", 0, 1);
        placed(db.collection("starline_played"), 2, 20);
    }

    @Test
    public void singlePanaBulk() {
        open(SinglePanaBulkActivity.class, "Single Pana Bulk");
        tapDigits("10", 0);
        // One tapped cell expands into 12 bets of 10 each.
        placed(main(), 12, 120);
    }

    @Test
    public void doublePanaBulk() {
        open(DoublePanaBulkActivity.class, "Double Pana Bulk");
        tapDigits("10", 0);
        // One cell of the double pana grid gives 9 bets, so the total is 90.
        placed(main(), 9, 90);
    }

    @Test
    public void jodiOnJackpot() {
        open(JodiActivity.class, "JACKPOT 11:00 AM", "Jodi", 1, "11:00 AM", "11:00 AM");
        add(R.id.etJodi, "12", "10");
        add(R.id.etJodi, "34", "10");
        // Jackpot bids are counted in jackpot_played.
        placed(db.collection("jackpot_played"), 2, 20);
    }

    @Test
    public void jodiBulk() {
        open(JodiBulkActivity.class, "Jodi Bulk");
        type(R.id.etPoints, "10");
        // There is no Add tap here: the two typed jodis, each at the 10 points entered first,
        // become the two bids.
        type(R.id.etJodi, "12");
        type(R.id.etJodi, "34");
        placed(main(), 2, 20);
    }

    @Test
    public void jodiFamily() {
        open(JodiFamilyActivity.class, "Jodi Family");
        add(R.id.etDigit, "12", "10");
        // One jodi entered in the family screen expands into 8 bets of 10.
        placed(main(), 8, 80);
    }

    @Test
    public void panaFamily() {
        open(PanaFamilyActivity.class, "Pana Family");
        add(R.id.etDigit, "123", "10");
        placed(main(), 8, 80);
    }

    @Test
    public void oddEven() {
        open(OddEvenActivity.class, "Odd Even");
        type(R.id.etPoints, "10");
        click(R.id.btnAdd);
        // One Add with 10 points yields 5 bets, a total of 50.
        placed(main(), 5, 50);
    }

    @Test
    public void twoDigitPana() {
        open(TwoDigitPanaActivity.class, "Two Digit Pana");
        add(R.id.etDigits, "78", "10");
        // The pair 78 expands into 10 bets.
        placed(main(), 10, 100);
    }

    @Test
    public void spDpTp() {
        open(SPDTPActivity.class, "SP DP TP");
        ((android.widget.CheckBox) a.findViewById(R.id.cbSP)).setChecked(true);
        type(R.id.etDigit, "1");
        type(R.id.etPoints, "10");
        click(R.id.btnGenerate);
        // SP checked with digit 1 generates 12 bets of 10.
        placed(main(), 12, 120);
    }

    @Test
    public void spMotor() {
        open(SPMotorActivity.class, "SP Motor");
        add(R.id.etDigits, "1234", "10");
        // Four digits give 4 SP motor bets; DP motor below gives 12 from the same digits.
        placed(main(), 4, 40);
    }

    @Test
    public void dpMotor() {
        open(DPMotorActivity.class, "DP Motor");
        add(R.id.etDigits, "1234", "10");
        placed(main(), 12, 120);
    }

    @Test
    public void halfSangam() {
        open(HalfSangamActivity.class, "Half Sangam (A)");
        type(R.id.etInput1, "123");
        add(R.id.etInput2, "6", "10");
        type(R.id.etInput1, "678");
        add(R.id.etInput2, "1", "10");
        // Each Half Sangam pair is one bet, so two adds give two bids.
        placed(main(), 2, 20);
    }

    @Test
    public void fullSangam() {
        open(FullSangamActivity.class, "Full Sangam");
        type(R.id.etOpenPana, "123");
        add(R.id.etClosePana, "456", "10");
        type(R.id.etOpenPana, "550");
        add(R.id.etClosePana, "777", "10");
        // Each open and close pana pair is one bet of 10.
        placed(main(), 2, 20);
    }

    /** Picks CLOSE in the type chooser that the chip opens. */
    void chooseClose(int chip) {
        click(chip);
        // The chooser opened by the chip is the latest dialog. There is no idle after picking
        // CLOSE; the caller's next click idles.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCloseType).performClick();
    }

    int placedAs(String type) {
        // Counts the day's bids whose stored gameType is the lowercase session name.
        return get(main().whereEqualTo("gameType", type)).size();
    }

    @Test
    public void bidsArePlacedWithTheTypeTheyShow() {
        // bids added as OPEN, then the chooser set to CLOSE (#5)
        open(DoublePanaBulkActivity.class, "Double Pana Bulk");
        tapDigits("10", 0);
        chooseClose(R.id.spinnerGameType);
        placed(main(), 9, 90);
        // All nine stay open even though CLOSE was chosen before submitting: a bet keeps the
        // session it had when it was added.
        assertEquals(9, placedAs("open"));
    }

    @Test
    public void generatedBidsKeepTheirType() {
        // generated as OPEN, then CLOSE chosen before submitting (#10)
        open(SPDTPActivity.class, "SP DP TP");
        ((android.widget.CheckBox) a.findViewById(R.id.cbSP)).setChecked(true);
        type(R.id.etDigit, "1");
        type(R.id.etPoints, "10");
        click(R.id.btnGenerate);
        chooseClose(R.id.spinnerGameType);
        placed(main(), 12, 120);
        // The generated bets keep open as well, even though CLOSE was chosen before submitting.
        assertEquals(12, placedAs("open"));
    }

    @Test
    public void singleDigitKeepsEachSession() {
        // 5 under OPEN, then 5 and 7 under CLOSE: three bets, not 5 and 7 both as CLOSE (#12)
        open(SingleDigitActivity.class, "Single Digit");
        add(R.id.etAnk, "5", "10");
        chooseClose(R.id.spinnerGameType);
        add(R.id.etAnk, "5", "20");
        add(R.id.etAnk, "7", "20");
        // 10 under OPEN plus 20 and 20 under CLOSE: 3 bids, a total of 50, split one open and two
        // close.
        placed(main(), 3, 50);
        assertEquals(1, placedAs("open"));
        assertEquals(2, placedAs("close"));
    }

    @Test
    public void sessionChosenInSpecialModeShowsInEasyMode() {
        // CLOSE chosen in special mode is the session easy-mode bids get: its label says so (#16)
        open(SingleDigitActivity.class, "Single Digit");
        click(R.id.btnSpecialMode);
        chooseClose(R.id.spinnerGameTypeSpecial);
        click(R.id.btnEasyMode);
        // The easy-mode label must show the session that was picked in special mode.
        assertEquals("CLOSE", ((TextView) a.findViewById(R.id.tvSelectedType)).getText().toString());
    }

    @Test
    public void screenChecks() {
        // an invalid pana is refused at entry
        open(SingleDigitActivity.class, "Single Pana");
        add(R.id.etAnk, "321", "10");
        // 321 is refused by the pana check, so the field carries an error.
        assertNotNull(((TextView) a.findViewById(R.id.etAnk)).getError());
        // an amount under the minimum
        add(R.id.etAnk, "123", "5");
        assertEquals("Min points 10", ((TextView) a.findViewById(R.id.etPoints)).getError().toString());
        // Neither entry was added, so the bid counter stays at 0.
        assertEquals("0", ((TextView) a.findViewById(R.id.tvTotalBids)).getText().toString());

        // a closed session
        open(SingleDigitActivity.class, "KALYAN", "Single Digit", 1, "08:00 AM", "09:00 AM");
        add(R.id.etAnk, "5", "10");
        click(R.id.btnSubmit);
        assertTrue(alert().startsWith("Betting is closed for today"));
        // The refusal writes nothing to the day's bids.
        assertEquals(0, get(main()).size());
    }

    @Test
    public void pointsTooLongForAnIntAreAFieldError() {
        // #15: generate with such points crashed the screen
        open(SPDTPActivity.class, "SP DP TP");
        ((android.widget.CheckBox) a.findViewById(R.id.cbSP)).setChecked(true);
        type(R.id.etDigit, "1");
        // Eleven digits, above Integer.MAX_VALUE, so the points cannot be read as an int.
        type(R.id.etPoints, "99999999999");
        click(R.id.btnGenerate);
        assertEquals("Invalid points", ((TextView) a.findViewById(R.id.etPoints)).getError().toString());
        // Generation adds nothing when the points are invalid.
        assertEquals("0", ((TextView) a.findViewById(R.id.tvTotalBids)).getText().toString());
    }

    @Test
    public void spMotorDropsDigitsOfOtherScripts() {
        // #11: a Devanagari five crashed the digits field's watcher
        open(SPMotorActivity.class, "SP Motor");
        // The four ASCII digits plus a Devanagari five; only the four count, so 4 bets of 10.
        add(R.id.etDigits, "1234\u096b", "10");
        placed(main(), 4, 40);
    }

    @Test
    public void redJodiTakesOnlyRedJodis() {
        // 12 is not a red jodi: refused at entry, so only 16 is placed (#8)
        open(JodiActivity.class, "Red Jodi");
        add(R.id.etJodi, "12", "10");
        assertNotNull(((TextView) a.findViewById(R.id.etJodi)).getError());
        add(R.id.etJodi, "16", "10");
        // Only 16 went through, so one bid of 10.
        placed(main(), 1, 10);
    }

    @Test
    public void moreThanTheWalletIsRefused() {
        // Reseeds after seed, leaving 50 in both the document and the preference.
        seedWallet(50);
        open(SingleDigitActivity.class, "Single Digit");
        // Two bets of 30 make 60, more than the 50 held.
        add(R.id.etAnk, "5", "30");
        add(R.id.etAnk, "6", "30");
        click(R.id.btnSubmit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmitBet).performClick();
        idle();
        // The refusal arrives as an alert after the confirm tap.
        assertEquals("Something went wrong: Insufficient Balance", alert());
        assertEquals(0, get(main()).size());
        // Nothing was written, and Submit is enabled again for another try.
        assertTrue(a.findViewById(R.id.btnSubmit).isEnabled());
    }
}
