/*
 * Drives the lucky spin screen against the in-memory Firestore. Each test starts from a cleared
 * store with the player (wallet 100), a second user (wallet 500), the global admin's document and
 * an admin config. The first test enables spinning, opens two screens, and spins one of them. It
 * then checks the player's win, the matching credit to the other user, the admin's spin total, the
 * single ledger record and the disabled button. After that it shows a same-day spin from the older
 * screen being refused. The second test checks the closed dialog both when spinning is disabled
 * and when its config document is missing.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.brarolia.android.R;
import com.brarolia.android.utils.CommonUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Lucky spin: one spin a day credited to wallet and ledger; a second the same day refused; closed by config. */
@RunWith(RobolectricTestRunner.class)
public class LuckySpinActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * A single looper pass, unlike the funds base class's repeated loop.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes without idling; seed() idles once after all four writes.
     */
    private void doc(String path, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        ref(path).set(m);
    }

    /**
     * Handles only two-segment paths such as "users/123".
     */
    private DocumentReference ref(String path) {
        String[] p = path.split("/");
        return db.collection(p[0]).document(p[1]);
    }

    @Before
    public void seed() {
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        doc("users/9876543210", "mobile", "9876543210", "wallet", 100L);
        doc("users/9000000000", "mobile", "9000000000", "wallet", 500L);
        // The global admin's document exists up front because the spin is expected to add to its
        // total_spin_win.
        doc("users/" + CommonUtils.getGlobalAdminMobile(), "mobile", CommonUtils.getGlobalAdminMobile());
        // The admin mobile is stored with "+91"; the assertion that users/9000000000 gains the
        // same amount as the player shows the credit reaching the document named by those digits
        // without the prefix.
        doc("app_config/admin", "adminMobile", "+919000000000");
        idle();
    }

    private LuckySpinActivity open() {
        LuckySpinActivity activity = Robolectric.buildActivity(LuckySpinActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void spin(LuckySpinActivity a) {
        a.findViewById(R.id.btnSpin).performClick();
        // Advances the clock six seconds so the five-second wheel animation ends and its
        // completion callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the 5 s wheel animation
        idle();
    }

    private DocumentSnapshot get(String path) {
        Task<DocumentSnapshot> t = ref(path).get();
        idle();
        return t.getResult();
    }

    @Test
    public void oneSpinADayCreditedToWalletAndLedger() {
        doc("app_config/spin_and_win", "is_enabled", true);
        LuckySpinActivity first = open();
        LuckySpinActivity stale = open(); // opened before the spin: its button still offers one
        Button btn = first.findViewById(R.id.btnSpin);
        assertTrue(btn.isEnabled());
        assertEquals("You have 1 spin available!", ((TextView) first.findViewById(R.id.tvStatus)).getText().toString());

        spin(first);
        // The win is read from the wallet delta: a wallet of 107 gives won = 7, and the dialog
        // message then must start with "You have won ₹7 ".
        double won = get("users/9876543210").getDouble("wallet") - 100;
        assertTrue(won >= 1 && won <= 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("CONGRATULATIONS!", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.alert_message)).getText().toString()
                .startsWith("You have won ₹" + (int) won + " "));
        assertEquals(500 + won, get("users/9000000000").getDouble("wallet"), 0);
        assertEquals(won, get("users/" + CommonUtils.getGlobalAdminMobile()).getDouble("total_spin_win"), 0);
        // The ledger is keyed by the day in IST, computed from CommonUtils' IST clock so it
        // matches the document id the screen writes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String today = sdf.format(new Date(CommonUtils.getCurrentISTMillis()));
        Task<QuerySnapshot> ledger = db.collection("daily_transactions").document(today).collection("records").get();
        idle();
        DocumentSnapshot rec = ledger.getResult().getDocuments().get(0);
        assertEquals(1, ledger.getResult().size());
        assertEquals("9876543210", rec.getString("mobile"));
        assertEquals(won, rec.getDouble("amount"), 0);
        // The ledger balance is the wallet after the credit, 100 + won.
        assertEquals(100 + won, rec.getDouble("balance"), 0);
        assertFalse(btn.isEnabled());
        assertEquals("ALREADY SPUN", btn.getText().toString());

        // A second spin the same day: a new screen offers none, and the older screen's claim is refused.
        assertFalse(((Button) open().findViewById(R.id.btnSpin)).isEnabled());
        // The stale screen still had its button enabled, so its spin reaches the claim step and is
        // refused there; the wallet keeps only the first win.
        spin(stale);
        assertEquals("Failed to claim reward: Already spun today", ShadowToast.getTextOfLatestToast());
        assertEquals(100 + won, get("users/9876543210").getDouble("wallet"), 0);
    }

    @Test
    public void closedWhenDisabledOrUnconfigured() {
        // Spinning is explicitly disabled; after that, deleting the config must close the screen
        // the same way.
        doc("app_config/spin_and_win", "is_enabled", false);
        LuckySpinActivity a = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Service Closed", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        dialog.findViewById(R.id.alert_ok_button).performClick();
        // Dismissing the closed dialog finishes the activity.
        assertTrue(a.isFinishing());

        ref("app_config/spin_and_win").delete();
        idle();
        open();
        assertEquals("Service Closed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString());
    }
}
