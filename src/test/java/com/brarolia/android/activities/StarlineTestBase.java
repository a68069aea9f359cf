/*
 * Base for the starline, jackpot, time table and game rate tests. Before each test it clears
 * Firestore, signs in as USER and pins the app clock; after each test it signs out and hands the
 * clock 0. Its helpers write documents by slash path, drain the main looper, and lay out lists so
 * their row views can be read.
 */
package com.brarolia.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.utils.CommonUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Shared set-up for the starline and jackpot screen tests: a signed-in user and a fixed IST clock. */
public abstract class StarlineTestBase {
    /**
     * Document id of the user in users; sign-in uses it with a "+91" prefix.
     */
    static final String USER = "9876543210";
    final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void signIn() {
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+91" + USER);
        // Monday 14 Dec 2026, 10:00 IST
        Calendar ist = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        // Clears every field first so seconds and milliseconds are zero and the instant is exactly
        // 10:00:00.000.
        ist.clear();
        ist.set(2026, Calendar.DECEMBER, 14, 10, 0);
        CommonUtils.syncWithServerTime(ist.getTimeInMillis());
        idle();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        CommonUtils.syncWithServerTime(0);
    }

    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a document; path is "collection/doc[/collection/doc...]", kv are field/value pairs. */
    void seed(String path, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        // Arguments pair up as key, value: seed("games/g1", "name", "Jodi") stores {name=Jodi},
        // and an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        doc(path).set(data);
        idle();
    }

    DocumentReference doc(String path) {
        String[] p = path.split("/");
        DocumentReference ref = db.collection(p[0]).document(p[1]);
        // Segments alternate collection and document, so
        // "starline_markets/s1/winning_charts/2026-12-13" reaches a chart document under market
        // s1.
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        return ref;
    }

    /** Lays the list out on a phone-sized screen, so its rows exist (and scroll listeners run). */
    static RecyclerView layout(RecyclerView rv) {
        // A 4000-pixel height fits every row, so findViewHolderForAdapterPosition returns a holder
        // for each position that text() reads.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        idle();
        return rv;
    }

    static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
