/*
 * Calls FirebaseService directly against the in-memory Firestore, capturing each callback's result
 * in a local array or list and draining the main looper before reading it. Registering an unknown
 * number creates the user document. When a recharge bonus is configured, registration credits the
 * bonus to both the user and the admin wallets and logs a WelcomeBonus ledger record. An amount
 * over the wallet is refused, while one within it comes out of both the user's and the admin's
 * wallet and leaves a pending request plus a DEBIT record. The last test reads the ledger ten
 * records at a time, newest first, with a cursor document between pages.
 */
package com.brarolia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarolia.android.models.TransactionModel;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.models.WithdrawRequestModel;
import com.brarolia.android.utils.CommonUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registration bonus, withdrawal and ledger paging, through FirebaseService on the in-memory Firestore. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    private static final String USER = "9876543210";
    private static final String ADMIN = "9000000001";

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final FirebaseService service = FirebaseService.getInstance();

    @Before
    public void setUp() {
        // Clears persisted documents so each test starts from an empty store.
        db.clearPersistence();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void seed(String collection, String id, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        db.collection(collection).document(id).set(data);
        idle();
    }

    private DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> t = db.collection(collection).document(id).get();
        idle();
        return t.getResult();
    }

    private double wallet(String mobile) {
        return doc("users", mobile).getDouble("wallet");
    }

    /**
     * The one-element array lets the anonymous callback hand back its user, and an error fails the
     * test from inside the callback. The number goes in as "+91 " with a space, yet the documents
     * checked later sit under the bare digits.
     */
    private UserModel register() {
        UserModel[] out = new UserModel[1];
        service.fetchUserData("+91 " + USER, true, new FirebaseService.UserCallback() {
            @Override public void onUserLoaded(UserModel user) { out[0] = user; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        return out[0];
    }

    /**
     * Fetches one page after the cursor, or the first page when the cursor is null, and stores the
     * page's last document in last[0] for the next call.
     */
    private List<TransactionModel> ledgerPage(DocumentSnapshot cursor, DocumentSnapshot[] last) {
        List<TransactionModel> out = new ArrayList<>();
        service.fetchTransactionsPaginated(USER, cursor, new FirebaseService.PaginatedTransactionCallback() {
            @Override public void onTransactionsLoaded(List<TransactionModel> list, DocumentSnapshot lastVisible) {
                out.addAll(list);
                last[0] = lastVisible;
            }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        return out;
    }

    @Test
    public void newUserGetsTheWelcomeBonusAndItsLedgerRecord() {
        seed("app_config", "recharge", "bonus", 50);
        // The admin mobile is stored with a +91 prefix, while the wallet that gets credited is the
        // document under the bare number.
        seed("app_config", "admin", "adminMobile", "+91" + ADMIN);
        seed("users", ADMIN, "wallet", 1000.0);
        seed("users", CommonUtils.getGlobalAdminMobile(), "total_register_bonus", 0);

        UserModel user = register();
        assertEquals(50.0, user.getWallet(), 0);
        // The default name is USER_ plus the last four digits of the number, 3210 here.
        assertEquals("USER_3210", user.getName());

        DocumentSnapshot stored = doc("users", USER);
        assertEquals(50.0, stored.getDouble("wallet"), 0);
        assertEquals("1", stored.getString("active"));
        assertEquals(Boolean.TRUE, stored.getBoolean("isLoggedIn"));
        // Only isLoggedIn is written; no field named loggedIn may appear.
        assertNull(stored.get("loggedIn"));
        // The admin wallet rises by the same 50, from 1000 to 1050.
        assertEquals(1050.0, wallet(ADMIN), 0);
        assertEquals(50.0, doc("users", CommonUtils.getGlobalAdminMobile()).getDouble("total_register_bonus"), 0);

        List<TransactionModel> ledger = ledgerPage(null, new DocumentSnapshot[1]);
        assertEquals(1, ledger.size());
        assertEquals("WelcomeBonus", ledger.get(0).getTransactionMode());
        assertEquals("CREDIT", ledger.get(0).getType());
        assertEquals(50.0, Double.parseDouble(ledger.get(0).getAmount()), 0);
        assertEquals(50.0, Double.parseDouble(ledger.get(0).getBalance()), 0);
    }

    @Test
    public void newUserWithoutConfiguredBonusStartsEmpty() {
        // Nothing is seeded, so there is no bonus to pay and no ledger record to write.
        UserModel user = register();
        assertEquals(0.0, user.getWallet(), 0);
        assertEquals(0.0, wallet(USER), 0);
        assertTrue(ledgerPage(null, new DocumentSnapshot[1]).isEmpty());
    }

    /**
     * The service reports through a callback that receives the finished Task; out.get(0) fails if
     * the callback never ran.
     */
    private Task<Void> withdraw(String amount) {
        List<Task<Void>> out = new ArrayList<>();
        service.submitWithdrawRequest(USER, "ravi", amount, "Bank", "Ravi", "123456", "IFSC0001", "SBI",
                out::add);
        idle();
        return out.get(0);
    }

    @Test
    public void withdrawalIsRefusedBeyondTheWalletAndDeductedWithin() {
        seed("app_config", "admin", "adminMobile", ADMIN);
        seed("users", ADMIN, "wallet", 1000.0);
        seed("users", USER, "name", "RAVI", "wallet", 500.0);

        // 800 is more than the 500 in the wallet, so the task fails and neither wallet moves.
        assertFalse(withdraw("800").isSuccessful());
        assertEquals(500.0, wallet(USER), 0);
        assertEquals(1000.0, wallet(ADMIN), 0);

        assertTrue(withdraw("200").isSuccessful());
        assertEquals(300.0, wallet(USER), 0);
        // The 200 leaves the user's wallet and also comes out of the admin's, taking it from 1000
        // to 800.
        assertEquals(800.0, wallet(ADMIN), 0);

        List<WithdrawRequestModel> requests = new ArrayList<>();
        service.fetchWithdrawalHistoryPaginated(USER, null, new FirebaseService.PaginatedWithdrawCallback() {
            @Override public void onWithdrawalsLoaded(List<WithdrawRequestModel> list, DocumentSnapshot last) { requests.addAll(list); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        idle();
        assertEquals(1, requests.size());
        assertEquals(200.0, requests.get(0).getAmount(), 0);
        assertEquals("pending", requests.get(0).getStatus());

        List<TransactionModel> ledger = ledgerPage(null, new DocumentSnapshot[1]);
        // The refused 800 left no ledger record, so only the 200 debit shows, with the 300 balance
        // after it.
        assertEquals(1, ledger.size());
        assertEquals("DEBIT", ledger.get(0).getType());
        assertEquals(300.0, Double.parseDouble(ledger.get(0).getBalance()), 0);
    }

    @Test
    public void ledgerPagesComeNewestFirstAndContinueAfterTheCursor() {
        // 12 records for the user over two days, out of order, and one of another user.
        for (int i = 0; i < 12; i++) {
            // 7 and 12 share no factor, so (i * 7) % 12 visits 0 to 11 once each, giving
            // timestamps 1,000,000 to 1,011,000 in scrambled order; for example, i = 1 gives
            // 1,007,000.
            long ts = 1_000_000L + ((i * 7) % 12) * 1000L;
            Map<String, Object> r = new HashMap<>();
            r.put("mobile", USER);
            r.put("amount", 10 + i);
            r.put("timestamp", ts);
            // Records sit in per-day records subcollections, six per day, and the first page below
            // mixes both days.
            db.collection("daily_transactions").document(i < 6 ? "2026-03-09" : "2026-03-10")
                    .collection("records").document("r" + i).set(r);
        }
        Map<String, Object> other = new HashMap<>();
        other.put("mobile", ADMIN);
        other.put("timestamp", 5_000_000L);
        // Its timestamp is newer than all twelve, so it would lead the first page if records were
        // not filtered by mobile.
        db.collection("daily_transactions").document("2026-03-10").collection("records").add(other);
        idle();

        DocumentSnapshot[] last = new DocumentSnapshot[1];
        List<TransactionModel> first = ledgerPage(null, last);
        assertEquals(10, first.size());
        for (int i = 0; i < 10; i++) {
            // Newest first: position 0 holds 1,011,000 and position 9 holds 1,002,000.
            assertEquals(1_000_000L + (11 - i) * 1000L, first.get(i).getTimestamp());
        }
        // The cursor is the tenth record returned, the one at 1,002,000.
        assertEquals(Long.valueOf(1_002_000L), last[0].getLong("timestamp"));

        List<TransactionModel> second = ledgerPage(last[0], last);
        assertEquals(2, second.size());
        assertEquals(1_001_000L, second.get(0).getTimestamp());
        assertEquals(1_000_000L, second.get(1).getTimestamp());

        // Past the end the page is empty and the cursor handed back is null.
        assertTrue(ledgerPage(last[0], last).isEmpty());
        assertNull(last[0]);
    }
}
