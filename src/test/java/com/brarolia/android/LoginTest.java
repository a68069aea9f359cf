/*
 * Drives the sign-in screens (LoginActivity, OtpActivity, MpinLoginActivity, SetMpinActivity)
 * under Robolectric against the Firestore and FirebaseAuth instances, checking the next started
 * activity, its extras and the documents written. Each test seeds app_config and users documents
 * with put, clicks the real buttons and then idles the main looper so listeners and callbacks have
 * run before asserting. Intents read from an activity's shadow are fed into the next
 * buildActivity, so one test follows a whole path. OTP codes come from the FirebaseAuth log
 * through sentCode, or from the gateway server's record in the gateway test.
 */
package com.brarolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.brarolia.android.activities.LoginActivity;
import com.brarolia.android.activities.MpinLoginActivity;
import com.brarolia.android.activities.OtpActivity;
import com.brarolia.android.activities.SetMpinActivity;
import com.brarolia.android.utils.UserStatusHelper;
import com.brarolia.stubs.HanuGatewayServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sign-in path through the real activities on the in-memory Firestore and the Auth stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Compared with started components by class name only; the class itself is never referenced
     * here.
     */
    private static final String MAIN = "com.brarolia.android.activities.MainActivity";
    /**
     * Box order matters: enterOtp writes digit i of the code into box i, so codes must have six
     * characters.
     */
    private static final int[] OTP_BOXES = {R.id.etOtp1, R.id.etOtp2, R.id.etOtp3, R.id.etOtp4, R.id.etOtp5, R.id.etOtp6};
    /**
     * One store for the whole class; setUp empties it before every test.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void setUp() {
        // Starts each test from an empty store, so seeded documents never leak between tests.
        db.clearPersistence();
        // Grants notification and location permissions up front, so the activities find them
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // No test inherits a signed-in user from the one before.
        FirebaseAuth.getInstance().signOut();
        // Default login options: the firebase OTP provider with OTP and WhatsApp login on; the
        // gateway test replaces this document.
        put("app_config/login_options", "otp_provider", "firebase", "otp_enabled", true, "whatsapp_enabled", true);
        // The dial target the support call button reads; the support test expects its tel: link.
        put("app_config/admin", "adminMobile", "9000000001");
        // Phone and message that the support WhatsApp button builds its send link from.
        put("app_config/whatsapp", "phone", "919000000001", "message", "Hi");
    }

    @Test
    public void phoneOtpSignsInNewNumberToSetMpinAndKnownOneToMain() {
        Intent otp = requestOtp(login(null), "9123456789");
        OtpActivity otpActivity = Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
        // The wrong code must differ from the one sent: if 000000 was sent, 111111 is typed,
        // otherwise 000000.
        enterOtp(otpActivity, "000000".equals(sentCode()) ? "111111" : "000000");
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A new number gets a users document named USER_ plus its last four digits and is sent to
        // SetMpin with the mobile in +91 form.
        enterOtp(otpActivity, sentCode());
        Intent next = shadowOf(otpActivity).getNextStartedActivity();
        assertEquals(SetMpinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+919123456789", next.getStringExtra("mobile"));
        assertEquals("USER_6789", doc("users/9123456789").getString("name"));

        // Signs out so the second number starts the login screen without a user.
        FirebaseAuth.getInstance().signOut();
        // An active user that already has an MPIN skips SetMpin and opens MAIN after the OTP.
        put("users/9876543210", "name", "RAVI", "active", "1", "mpin", "1234");
        OtpActivity known = Robolectric.buildActivity(OtpActivity.class, requestOtp(login(null), "9876543210")).setup().get();
        enterOtp(known, sentCode());
        assertEquals(MAIN, shadowOf(known).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesBadNumbersAndInactiveAccounts() {
        LoginActivity activity = login(null);
        EditText phone = activity.findViewById(R.id.etPhoneNumber);
        // With an empty field the error is the missing-number message; five digits give the length
        // message instead.
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter mobile number", String.valueOf(phone.getError()));
        phone.setText("98765");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter a valid 10-digit mobile number", String.valueOf(phone.getError()));

        // Active is the string "0", which the login click refuses with a toast and no started
        // activity.
        put("users/9876543210", "name", "RAVI", "active", "0", "mpin", "1234");
        phone.setText("9876543210");
        activity.findViewById(R.id.btnLogin).performClick();
        // The status check reads Firestore, so its toast only appears after the looper has run.
        idle();
        assertEquals("Your account is inactive. Contact admin for support.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // signed in already (e.g. another device): the status check signs the account out
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        // The users document for this number still has active "0" from above, so the start-up
        // status check signs out and restarts LoginActivity.
        Activity signedIn = login(null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        // USER_NOT_FOUND is among the codes handleCommonError reports as handled.
        assertTrue(UserStatusHelper.handleCommonError(signedIn, "USER_NOT_FOUND"));
    }

    @Test
    public void hanuOtpGoesThroughTheSmsGateway() throws Exception {
        HanuGatewayServer gateway = new HanuGatewayServer();
        try {
            // put replaces the whole document, so this config has only the gateway provider, its
            // key and the local server's URL; WhatsApp login is no longer set.
            put("app_config/login_options", "otp_provider", "hanu", "otp_enabled", true, "hanu_api_key", "k1", "hanu_url", gateway.url());
            LoginActivity activity = login(null);
            ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("9123456789");
            activity.findViewById(R.id.btnLogin).performClick();
            Intent otp = null;
            // Polls up to 250 rounds of 20 ms, about five seconds, idling each round until the
            // login click has started the OTP screen; if none arrives the next line fails on the
            // null intent.
            for (int i = 0; i < 250 && otp == null; i++) {
                Thread.sleep(20);
                idle();
                otp = shadowOf(activity).getNextStartedActivity();
            }
            // The is_hanu extra marks the gateway flow; the code is then taken from the gateway's
            // last record for this number.
            assertTrue(otp.getBooleanExtra("is_hanu", false));
            OtpActivity otpActivity = Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
            enterOtp(otpActivity, gateway.lastOtp("9123456789"));

            // the messaging back end's part: it turns the verified session into a custom token
            String session = otp.getStringExtra("session_id");
            // After the client checks the code it marks the session document VERIFIED_BY_CLIENT
            // and stores the bare ten-digit phoneNumber.
            DocumentSnapshot verified = doc("sessions/login/active/" + session);
            assertEquals("VERIFIED_BY_CLIENT", verified.getString("status"));
            // Overwrites the session with SUCCESS and a token equal to the +91 number, which is
            // what the FirebaseAuth instance here signs in as; idling delivers the change to the
            // OTP screen's listener.
            put("sessions/login/active/" + session, "status", "SUCCESS", "customToken", "+91" + verified.getString("phoneNumber"));
            idle();
            assertEquals("+919123456789", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
            assertEquals(SetMpinActivity.class.getName(), shadowOf(otpActivity).getNextStartedActivity().getComponent().getClassName());

            // already signed in: a code for another typed number goes on with the session's own number
            Intent other = new Intent(otp).putExtra("session_id", "s2").putExtra("phone_number", "9876543210");
            // The copied intent keeps the hanu_otp extra, so that extra is the code this screen
            // expects and is typed back in.
            OtpActivity again = Robolectric.buildActivity(OtpActivity.class, other).setup().get();
            enterOtp(again, otp.getStringExtra("hanu_otp"));
            assertEquals("+919123456789", shadowOf(again).getNextStartedActivity().getStringExtra("mobile"));
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            gateway.stop();
        }
    }

    @Test
    public void whatsAppLoginSignsInWithTheSessionToken() {
        // Installing a package named com.whatsapp makes the WhatsApp login button find the app on
        // the device.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        LoginActivity activity = login(null);
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        put("users/9876543210", "name", "RAVI", "active", "1", "mpin", "1234");

        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("9876543210");
        activity.findViewById(R.id.btnLoginWhatsApp).performClick();
        idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // The session id is kept in the UserPrefs preferences under pending_whatsapp_session, and
        // the chat link must carry it.
        String session = activity.getSharedPreferences("UserPrefs", 0).getString("pending_whatsapp_session", null);
        assertTrue(chat.getDataString().contains(session));

        // Marking the pending session SUCCESS with a +91 token signs the user in; the user is
        // known and active with an MPIN, so MAIN follows.
        put("sessions/login/active/" + session, "status", "SUCCESS", "customToken", "+919876543210");
        idle();
        assertEquals("+919876543210", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(MAIN, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserLogsInWithMpinOrResetsItThroughOtp() {
        put("users/9876543210", "name", "RAVI", "active", "1", "mpin", "1234");
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        // A signed-in active user with an MPIN is sent straight to MpinLoginActivity at start-up.
        Intent mpinIntent = shadowOf(login(null)).getNextStartedActivity();
        assertEquals(MpinLoginActivity.class.getName(), mpinIntent.getComponent().getClassName());

        MpinLoginActivity mpin = Robolectric.buildActivity(MpinLoginActivity.class, mpinIntent).setup().get();
        EditText et = mpin.findViewById(R.id.etMpin);
        et.setText("4321");
        mpin.findViewById(R.id.btnLogin).performClick();
        // A wrong MPIN sets the field error and starts nothing.
        assertEquals("Incorrect MPIN", String.valueOf(et.getError()));
        assertNull(shadowOf(mpin).getNextStartedActivity());
        et.setText("1234");
        mpin.findViewById(R.id.btnLogin).performClick();
        assertEquals(MAIN, shadowOf(mpin).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen from the same intent; the forgot link signs out and returns to login with
        // is_forgot_mpin set.
        MpinLoginActivity forgot = Robolectric.buildActivity(MpinLoginActivity.class, mpinIntent).setup().get();
        forgot.findViewById(R.id.tvForgotMpin).performClick();
        Intent back = shadowOf(forgot).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("is_forgot_mpin", false));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        LoginActivity again = login(back);
        // The login screen started from the forgot intent comes up with the phone number already
        // filled in.
        assertEquals("9876543210", ((EditText) again.findViewById(R.id.etPhoneNumber)).getText().toString());
        again.findViewById(R.id.btnLogin).performClick();
        idle();
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        enterOtp(otp, sentCode());
        Intent set = shadowOf(otp).getNextStartedActivity();
        assertEquals(SetMpinActivity.class.getName(), set.getComponent().getClassName());
        // Unlike a plain OTP login, a known user arriving from the forgot path goes to SetMpin,
        // with the stored name passed as existing_name.
        assertEquals("RAVI", set.getStringExtra("existing_name"));
    }

    @Test
    public void setMpinSavesNameAndMpinThenOpensMainAsNewTask() {
        put("users/9876543210", "name", "USER_3210", "active", "1");
        Intent intent = new Intent().putExtra("mobile", "+919876543210").putExtra("existing_name", "RAVI");
        SetMpinActivity activity = Robolectric.buildActivity(SetMpinActivity.class, intent).setup().get();
        // The name field is filled from the existing_name extra, not from the USER_3210 name in
        // the document.
        assertEquals("RAVI", ((EditText) activity.findViewById(R.id.etName)).getText().toString());
        EditText mpin = activity.findViewById(R.id.etMpin);
        mpin.setText("12");
        activity.findViewById(R.id.btnSubmit).performClick();
        // Two digits fail the four-digit rule before anything is written.
        assertEquals("M-PIN must be 4 digits", String.valueOf(mpin.getError()));

        mpin.setText("4321");
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("4321", doc("users/9876543210").getString("mpin"));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAIN, main.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag on the MAIN intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void supportButtonsDialAdminAndOpenWhatsApp() {
        LoginActivity activity = login(null);
        activity.findViewById(R.id.btnCall).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the adminMobile seeded in setUp.
        assertEquals("tel:9000000001", dial.getDataString());
        activity.findViewById(R.id.btnWhatsApp).performClick();
        idle();
        // Built from the seeded phone and message of app_config/whatsapp.
        assertEquals("https://api.whatsapp.com/send?phone=919000000001&text=Hi", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static void idle() {
        // Runs every task queued on the main looper; the tests call it after clicks so Firestore
        // and Auth callbacks have finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginActivity login(Intent intent) {
        // setup carries the activity through create, start and resume; the idle then lets start-up
        // reads and status checks finish.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent requestOtp(LoginActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(phone);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        // Null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void enterOtp(Activity activity, String code) {
        // Takes one character per box, so a code shorter than six characters makes substring
        // throw.
        for (int i = 0; i < 6; i++) ((EditText) activity.findViewById(OTP_BOXES[i])).setText(code.substring(i, i + 1));
        activity.findViewById(R.id.btnVerify).performClick();
        idle();
    }

    /** The last code the Auth stand-in wrote to the log as sent. */
    private static String sentCode() {
        // Reads the latest entry logged under the FirebaseAuth tag; it throws when nothing was
        // logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String msg = logs.get(logs.size() - 1).msg;
        // The message must start with "SMS code " followed by the digits, so "SMS code 123456 ..."
        // yields "123456".
        return msg.substring("SMS code ".length(), "SMS code ".length() + 6);
    }

    private void put(String path, Object... kv) {
        Map<String, Object> fields = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) fields.put((String) kv[i], kv[i + 1]);
        String[] p = path.split("/");
        com.google.firebase.firestore.DocumentReference ref = db.collection(p[0]).document(p[1]);
        // Path segments alternate collection and document, so sessions/login/active/x walks
        // collection sessions, document login, collection active, document x.
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        // set without merge replaces the whole document, so fields not passed are removed.
        ref.set(fields);
    }

    private DocumentSnapshot doc(String path) {
        String[] p = path.split("/");
        com.google.firebase.firestore.DocumentReference ref = db.collection(p[0]).document(p[1]);
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        // Takes the result straight from the task without waiting, so the read must already be
        // complete when the task is returned.
        return ref.get().getResult();
    }
}
