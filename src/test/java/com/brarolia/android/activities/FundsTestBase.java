/*
 * Shared setup for the funds tests. Before each test it clears the in-memory Firestore, signs USER
 * in with a "+91" custom token, and seeds the admin config plus two user documents. seed, user and
 * doc all go through ref, which turns a slash path into alternating collection and document steps.
 * Each write and read is followed by idle, so the task has finished before the test goes on.
 */
package com.brarolia.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Shared seeding for the funds screens' tests: an empty in-memory Firestore and a signed-in user. */
abstract class FundsTestBase {

    static final String USER = "9876543210";
    static final String ADMIN = "9000000001";

    /**
     * One Firestore instance used by every helper; clearPersistence in signIn empties it before
     * each test.
     */
    final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void signIn() {
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+91" + USER);
        seed("app_config/admin", "adminMobile", ADMIN);
        seed("users/" + ADMIN, "mobile", ADMIN, "wallet", 0);
        seed("users/9999999999", "mobile", "9999999999", "wallet", 0);
    }

    /**
     * Twenty looper passes with short sleeps between them, so work that completes off the main
     * thread has time to post its results back before the test reads them.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
    }

    /**
     * kv alternates keys and values; an odd length throws ArrayIndexOutOfBoundsException on the
     * last key. set replaces the whole document.
     */
    void seed(String path, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        ref(path).set(data);
        idle();
    }

    void user(Object... extra) {
        // copyOf pads the six base entries with nulls up to 6 + extra.length, and arraycopy fills
        // the padding. For example, user("wallet", 50) repeats the wallet key, and the later put
        // wins, so wallet becomes 50.
        Object[] kv = Arrays.copyOf(new Object[]{"mobile", USER, "name", "Ravi", "wallet", 1000}, 6 + extra.length);
        System.arraycopy(extra, 0, kv, 6, extra.length);
        seed("users/" + USER, kv);
    }

    /**
     * The path needs an even number of segments: "a/b" is document b in collection a, and
     * "a/b/c/d" is document d in subcollection c of it. An odd count throws on p[i + 1].
     */
    DocumentReference ref(String path) {
        String[] p = path.split("/");
        DocumentReference r = db.collection(p[0]).document(p[1]);
        for (int i = 2; i < p.length; i += 2) r = r.collection(p[i]).document(p[i + 1]);
        return r;
    }

    /**
     * getResult throws if the task has not completed, which is why idle runs first.
     */
    DocumentSnapshot doc(String path) {
        Task<DocumentSnapshot> t = ref(path).get();
        idle();
        return t.getResult();
    }
}
