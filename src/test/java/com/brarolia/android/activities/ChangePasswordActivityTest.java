/*
 * Checks ChangePasswordActivity against a seeded user document. Each test types old and new
 * values, taps an update button, and reads the document back after idling so the Firestore tasks
 * have completed. A wrong old value or a short M-PIN must leave a field error and an unchanged
 * document. Correct values must write the new value, show a toast and finish the screen.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.brarolia.android.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Change password / M-PIN: the old value checked against the user document, the new one saved. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void seed() {
        // Clears cached data before seeding so the user document read back is the one written
        // here.
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        Map<String, Object> user = new HashMap<>();
        user.put("mobile", "9876543210");
        user.put("password", "old123");
        user.put("mpin", 1234L); // a number, as older documents hold it
        db.collection("users").document("9876543210").set(user);
        idle();
    }

    private ChangePasswordActivity open() {
        // Idling after setup lets any Firestore work started during creation finish before the
        // test types.
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void type(ChangePasswordActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private DocumentSnapshot user() {
        Task<DocumentSnapshot> t = db.collection("users").document("9876543210").get();
        idle();
        return t.getResult();
    }

    @Test
    public void wrongPasswordRefusedRightOneSaved() {
        ChangePasswordActivity a = open();
        type(a, R.id.etOldPassword, "nope");
        type(a, R.id.etNewPassword, "new456");
        a.findViewById(R.id.btnUpdatePassword).performClick();
        idle();
        // The error goes on the old-password field, and the stored password stays old123.
        assertEquals("Incorrect old password", ((EditText) a.findViewById(R.id.etOldPassword)).getError().toString());
        assertEquals("old123", user().getString("password"));

        // Only the old field is corrected; the new password typed for the first attempt is still
        // in place.
        type(a, R.id.etOldPassword, "old123");
        a.findViewById(R.id.btnUpdatePassword).performClick();
        idle();
        assertEquals("new456", user().getString("password"));
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void numericMpinMatchedWrongOrShortRefusedNewSaved() {
        ChangePasswordActivity a = open();
        EditText oldMpin = a.findViewById(R.id.etOldMpin);
        EditText newMpin = a.findViewById(R.id.etNewMpin);
        type(a, R.id.etOldMpin, "4321");
        type(a, R.id.etNewMpin, "5678");
        a.findViewById(R.id.btnUpdateMpin).performClick();
        // Asserted with no idle, so the mismatch is reported as soon as the button is tapped.
        assertEquals("Incorrect old M-PIN", oldMpin.getError().toString());

        type(a, R.id.etOldMpin, "1234");
        type(a, R.id.etNewMpin, "567");
        a.findViewById(R.id.btnUpdateMpin).performClick();
        // A three-digit new M-PIN fails the length rule even though the old one now matches.
        assertEquals("M-PIN must be 4 digits", newMpin.getError().toString());
        idle();
        // The number stored at seeding is still there, and the screen stays open.
        assertEquals(1234L, user().get("mpin"));
        assertFalse(a.isFinishing());

        type(a, R.id.etNewMpin, "5678");
        a.findViewById(R.id.btnUpdateMpin).performClick();
        idle();
        // The new M-PIN is saved as the string "5678", replacing the seeded number.
        assertEquals("5678", user().get("mpin"));
        assertEquals("M-PIN updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
