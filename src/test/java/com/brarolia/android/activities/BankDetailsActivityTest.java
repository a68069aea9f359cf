/*
 * Tests the bank details screen against an IFSC lookup server started before each test from
 * stubs/ifsc/ifsc.tsv and reached through the ifsc.url system property. Saved details load into
 * the form; typing an IFSC code fills bank and branch from the lookup, and a code not in the table
 * hides the bank row. Saving writes the code, bank and branch to the user document and finishes
 * the screen, while an empty IFSC stops the save with a toast.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brarolia.android.R;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import ifsc.IfscServer;

/** Bank details: load, IFSC fill from the IFSC lookup stand-in, save; an empty IFSC saves nothing. */
@RunWith(RobolectricTestRunner.class)
public class BankDetailsActivityTest extends FundsTestBase {

    private IfscServer ifsc;

    @Before
    public void startIfsc() throws Exception {
        // The server's port is read back with getPort instead of being fixed.
        ifsc = new IfscServer(0, Paths.get("stubs/ifsc/ifsc.tsv"));
        System.setProperty("ifsc.url", "http://127.0.0.1:" + ifsc.getPort() + "/");
    }

    @After
    public void stopIfsc() {
        ifsc.stop();
        // Cleared so later tests do not reach a server that is already stopped.
        System.clearProperty("ifsc.url");
    }

    private static String text(BankDetailsActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BankDetailsActivity a, int id, int visibility) {
        // Idles up to 200 times until the view has the wanted visibility; it returns quietly on
        // timeout, leaving the result to the caller's assertions.
        for (int i = 0; i < 200 && a.findViewById(id).getVisibility() != visibility; i++) idle();
    }

    @Test
    public void loadsFillsFromIfscAndSaves() {
        // An ifsc field holding the string "null" loads as an empty field.
        user("acHolder", "Ravi Kumar", "acNo", "111222333", "ifsc", "null");
        BankDetailsActivity a = Robolectric.buildActivity(BankDetailsActivity.class).setup().get();
        idle();
        assertEquals("Ravi Kumar", text(a, R.id.etAcHolder));
        assertEquals("", text(a, R.id.etIfsc));

        ((EditText) a.findViewById(R.id.etIfsc)).setText("test0000002");
        // A lowercase code still finds the bank; the branch row appearing marks the lookup as
        // done.
        waitFor(a, R.id.llBranchName, View.VISIBLE);
        assertEquals("Sample Co-operative Bank", text(a, R.id.etBankName));
        assertEquals("Market Road", text(a, R.id.etBranchName));

        ((EditText) a.findViewById(R.id.etIfsc)).setText("NONE0000000");
        waitFor(a, R.id.llBankName, View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.llBankName).getVisibility());
        ((EditText) a.findViewById(R.id.etIfsc)).setText("TEST0000002");
        waitFor(a, R.id.llBankName, View.VISIBLE);

        a.findViewById(R.id.btnSave).performClick();
        idle();
        DocumentSnapshot u = doc("users/" + USER);
        assertEquals("TEST0000002", u.getString("ifsc"));
        assertEquals("Sample Co-operative Bank", u.getString("bankName"));
        assertEquals("Market Road", u.getString("branchName"));
        // A successful save closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyIfscSavesNothing() {
        // A user document with no bank fields, so nothing is loaded into the form.
        user();
        BankDetailsActivity a = Robolectric.buildActivity(BankDetailsActivity.class).setup().get();
        idle();
        ((EditText) a.findViewById(R.id.etAcHolder)).setText("Ravi");
        ((EditText) a.findViewById(R.id.etAcNo)).setText("111222333");
        a.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Please fill all details", ShadowToast.getTextOfLatestToast());
        // acNo stays absent, showing the refused save wrote nothing.
        assertNull(doc("users/" + USER).getString("acNo"));
    }
}
