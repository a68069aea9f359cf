/*
 * Covers the add-funds screen with the user, seed, doc and idle helpers and the USER and ADMIN
 * numbers inherited from FundsTestBase. open seeds a user without the first-recharge bonus,
 * recharge limits of 100 to 5000 with a 50 bonus, a UPI id and the deposit config the test passes.
 * One test follows the UPI path from the limit checks through the chooser result to wallet
 * credits, and sends the same result again and a failed one. The other takes the options list to
 * the payment web page and checks that nothing is credited.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brarolia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Add funds: limits, UPI chooser with its success answer (bonus, processed-payment guard), options list, gateway page. */
@RunWith(RobolectricTestRunner.class)
public class AddFundActivityTest extends FundsTestBase {

    /**
     * The arguments are key and value pairs for app_config/deposit, which picks the payment path.
     */
    private AddFundActivity open(Object... deposit) {
        user("firstRechargeBonusReceived", false);
        seed("app_config/recharge", "minRecharge", 100, "maxRecharge", 5000, "firstRechargeBonus", 50);
        seed("app_config/deposit", deposit);
        seed("app_config/upiDetails", "UPI_ID", "shop@upi");
        AddFundActivity a = Robolectric.buildActivity(AddFundActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Typing an amount then clicking Pay now runs the limit check before any payment starts.
     */
    private void pay(Activity a, String amount) {
        ((EditText) a.findViewById(R.id.etAmount)).setText(amount);
        a.findViewById(R.id.btnPayNow).performClick();
        idle();
    }

    @Test
    public void upiSuccessCreditsWalletAndBonusOnce() {
        // The system chooser, as a device has it.
        ComponentName chooserApp = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registering a chooser activity with an ACTION_CHOOSER filter in the default category
        // lets the package manager resolve the chooser intent the screen starts.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(chooserApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(chooserApp, filter);
        AddFundActivity a = open("paymentGateway", "UPI GATEWAY");
        assertEquals("Ravi", ((TextView) a.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("₹ 1000.0", ((TextView) a.findViewById(R.id.tvWalletBalanceCard)).getText().toString());

        // 50 is below the minimum of 100 and 6000 above the maximum of 5000; each shows its limit
        // message and starts no payment.
        pay(a, "50");
        assertEquals("Minimum recharge: ₹100", ((TextView) a.findViewById(R.id.tvRechargeLimit)).getText().toString());
        pay(a, "6000");
        assertEquals("Maximum recharge: ₹5000", ((TextView) a.findViewById(R.id.tvRechargeLimit)).getText().toString());
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        // The preset button fills the amount and hides the limit message left from the failed
        // attempt.
        a.findViewById(R.id.btn500).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.tvRechargeLimit).getVisibility());
        a.findViewById(R.id.btnPayNow).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The UPI intent is wrapped in the chooser's EXTRA_INTENT; pa is the seeded UPI id and am
        // the amount.
        Uri upi = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("shop@upi", upi.getQueryParameter("pa"));
        assertEquals("500", upi.getQueryParameter("am"));

        // The response string mimics a UPI app's reply; Status decides success.
        Intent answer = new Intent().putExtra("response", "txnId=1&Status=SUCCESS");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, answer);
        idle();
        // 1000 starting balance plus the 500 recharge plus the 50 first-recharge bonus gives 1550.
        assertEquals(1550.0, doc("users/" + USER).getDouble("wallet"), 0.001);
        assertEquals(550.0, doc("users/" + ADMIN).getDouble("wallet"), 0.001);
        assertEquals(Boolean.TRUE, doc("users/" + USER).getBoolean("firstRechargeBonusReceived"));
        assertEquals("Wallet Updated Successfully", ShadowToast.getTextOfLatestToast());

        // The same answer again (same order id) is refused by the processed-payment guard.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, answer);
        idle();
        assertEquals("Payment already processed", ShadowToast.getTextOfLatestToast());
        // Still 1550: the repeated answer credits neither the recharge nor the bonus.
        assertEquals(1550.0, doc("users/" + USER).getDouble("wallet"), 0.001);

        // Any status other than SUCCESS is reported as failed or cancelled.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("response", "Status=FAILURE"));
        idle();
        assertEquals("Payment Failed or Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsListAndGatewayPageCreditNothing() {
        // An empty paymentGateway makes the screen offer the paymentAcceptOptions list instead of
        // one path.
        AddFundActivity a = open("paymentGateway", "", "paymentAcceptOptions", Arrays.asList("UPI GATEWAY", "Gateway"),
                "paymentGatewayUrl", "https://pay.example/deposit");
        pay(a, "700");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getAdapter().getCount());
        // Item 1 is "Gateway", which opens the web payment page rather than UPI.
        shadowOf(options).clickOnItem(1);
        idle();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("700", page.getStringExtra("amount"));
        assertEquals(USER, page.getStringExtra("mobile"));

        PaymentWebViewActivity p = Robolectric.buildActivity(PaymentWebViewActivity.class, page).setup().get();
        idle();
        WebView web = p.findViewById(R.id.webView);
        // The page URL is the configured gateway URL with amount and mobile added as query
        // parameters.
        assertEquals("https://pay.example/deposit?amount=700&mobile=" + USER, shadowOf(web).getLastLoadedUrl());
        // Opening the page credits nothing; the wallet stays at its starting 1000 and the page
        // stays open.
        assertEquals(1000.0, doc("users/" + USER).getDouble("wallet"), 0.001);
        assertFalse(p.isFinishing());
    }
}
