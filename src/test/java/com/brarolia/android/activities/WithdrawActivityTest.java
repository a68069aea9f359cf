/*
 * Walks the withdraw screen through its refusals and one successful bank request. Each open()
 * writes the app_config/withdraw document from key, value pairs and starts the activity. send()
 * types an amount, taps send and returns the latest dialog, which is either an error dialog or the
 * request dialog. In the success case the request dialog collects the mode and payee details, and
 * submitting debits the wallet, stores a withdraw_requests document and finishes the screen.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.brarolia.android.R;
import com.brarolia.android.utils.CommonUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Withdraw: the checks in the header comment's order, the mode and payee dialogs, then the request. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest extends FundsTestBase {

    /**
     * CommonUtils keeps the maintain balance between tests, so it is set back to 0 whichever way a
     * test ends.
     */
    @After
    public void resetMaintainBalance() {
        CommonUtils.setMaintainBalance(0);
    }

    private WithdrawActivity open(Object... config) {
        seed("app_config/withdraw", config);
        WithdrawActivity a = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        idle();
        return a;
    }

    private Dialog send(WithdrawActivity a, String amount) {
        ((EditText) a.findViewById(R.id.etAmount)).setText(amount);
        a.findViewById(R.id.btnSendRequest).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Formats the pinned IST clock as yyyy-MM-dd, the form the seeded earlier request uses in its
     * date field so that it counts as today's.
     */
    private static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(CommonUtils.getCurrentISTMillis()));
    }

    @Test
    public void bankWithdrawalIsRequestedAndDebited() {
        user("acHolder", "Ravi Kumar", "acNo", "123456789", "ifsc", "TEST0000001", "bankName", "Test Bank");
        WithdrawActivity a = open("minAmount", 100, "maxAmount", 5000);
        // The user set up here starts with ₹ 1000.0, which every balance check below relies on.
        assertEquals("₹ 1000.0", ((TextView) a.findViewById(R.id.tvWalletBalanceCard)).getText().toString());

        Dialog request = send(a, "300");
        request.findViewById(R.id.llMode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.modeBank).performClick();
        assertEquals("Bank", text(request, R.id.tvSelectedMode));
        // Choosing Bank fills the payment number with the account number from the user's saved
        // bank details.
        assertEquals("123456789", text(request, R.id.etPaymentNumber));

        // Bank needs an IFSC: an empty one is refused before anything is sent.
        ((EditText) request.findViewById(R.id.etIfscCode)).setText("");
        request.findViewById(R.id.btnSubmitRequest).performClick();
        idle();
        assertEquals("Required", ((EditText) request.findViewById(R.id.etIfscCode)).getError().toString());
        assertEquals(1000.0, doc("users/" + USER).getDouble("wallet"), 0.001);

        ((EditText) request.findViewById(R.id.etIfscCode)).setText("TEST0000001");
        request.findViewById(R.id.btnSubmitRequest).performClick();
        idle();
        // 1000 minus the 300 requested leaves 700.
        assertEquals(700.0, doc("users/" + USER).getDouble("wallet"), 0.001);
        QuerySnapshot sent = db.collection("withdraw_requests").whereEqualTo("mobile", USER).get().getResult();
        DocumentSnapshot r = sent.getDocuments().get(0);
        assertEquals("Bank", r.getString("mode"));
        assertEquals("Test Bank", r.getString("bankName"));
        assertEquals(300.0, r.getDouble("amount"), 0.001);
        assertTrue(a.isFinishing());
    }

    @Test
    public void checksRunInHeaderOrder() {
        user();
        // Off wins over a closed hour window; a closed window comes before any amount check.
        assertEquals("Withdrawal is off for now by admin.", text(send(open("withdrawOnOff", false, "withdrawEndHour", 0), "50"), R.id.tvErrorMessage));
        // An end hour of 0 closes the window; 50 is also under the minimum, but the opening-time
        // message shows instead.
        assertEquals("Opens at 12:00 AM", text(send(open("withdrawEndHour", 0, "minAmount", 100), "50"), R.id.tvOpenTime));
        assertEquals("Minimum Withdraw Amount must be 100", text(send(open("minAmount", 100, "maxAmount", 500), "50"), R.id.tvErrorMessage));
        assertEquals("Maximum Withdraw Amount must be 500", text(send(open("minAmount", 100, "maxAmount", 500), "1200"), R.id.tvErrorMessage));
        // 1200 is within the 5000 maximum but exceeds the 1000 balance.
        assertEquals("Insufficient Balance! Your current balance is ₹ 1000.0", text(send(open("maxAmount", 5000), "1200"), R.id.tvErrorMessage));
        CommonUtils.setMaintainBalance(200);
        // With 200 to be kept, at most 1000 - 200 = 800 can go, so 900 is refused.
        assertTrue(text(send(open(), "900"), R.id.tvErrorMessage).endsWith("You can withdraw a maximum of ₹ 800."));
        CommonUtils.setMaintainBalance(0);

        // One earlier request today, for 1000, counts toward both daily limits below.
        seed("withdraw_requests/w1", "mobile", USER, "date", today(), "amount", 1000.0);
        assertEquals("Daily withdrawal limit reached. You can only withdraw 1 times a day.",
                text(send(open("withdrawCountLimit", 1), "100"), R.id.tvErrorMessage));
        // 1000 already requested plus 501 is 1501, over the 1500 daily total.
        assertTrue(text(send(open("withdrawTotalAmountLimit", 1500), "501"), R.id.tvErrorMessage).startsWith("Daily withdrawal amount limit reached."));
        // Reaching the daily cap exactly passes to the request dialog.
        assertNotNull(send(open("withdrawTotalAmountLimit", 1500), "500").findViewById(R.id.btnSubmitRequest));
    }
}
