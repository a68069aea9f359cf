/*
 * Verifies a six-digit code entered across six single-character fields, along one of two paths
 * chosen by the `is_hanu` extra. The Firebase path builds a phone credential from `verificationId`
 * and signs in. The Hanu path compares the code with `hanuOtp` from the intent; if no user is
 * signed in yet, it requests a custom token and waits for one to arrive on a Firestore session
 * listener. Both paths end in `proceedToNextScreen`, which runs the user status check, loads the
 * user, logs the login, syncs the FCM token and routes to MPIN setup or to the main screen. The
 * verify button is disabled and a progress dialog shown for the whole attempt, and the failure
 * branches that are shown re-enable it.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brarolia.android.R;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.ActivityLogger;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;
import com.brarolia.android.utils.ViewDialog;

import java.util.HashMap;
import java.util.Map;

public class OtpActivity extends BaseActivity {

    /**
     * Each field holds one digit; the code is their text joined in order from `et1` to `et6`.
     */
    private EditText et1, et2, et3, et4, et5, et6;
    private Button btnVerify;
    private ViewDialog viewDialog;
    /**
     * Used only on the Firebase path, together with the entered code, to build the credential.
     */
    private String verificationId;
    private String phoneNumber;

    // Hanu Flow Variables
    private boolean isHanu;
    /**
     * The expected code for the Hanu path, compared directly with the entered digits.
     */
    private String hanuOtp;
    /**
     * Keys both the token request and the login-session listener; if it is null, the Hanu path
     * stops with "Session expired".
     */
    private String sessionId;
    /**
     * Kept so that the listener can be removed when a token arrives, before a new one is
     * registered, and in `onDestroy`.
     */
    private ListenerRegistration hanuListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        viewDialog = new ViewDialog(this);

        verificationId = getIntent().getStringExtra("verificationId");
        phoneNumber = getIntent().getStringExtra("phone_number");
        // Defaults to false, so without this extra the Firebase phone-auth path is used.
        isHanu = getIntent().getBooleanExtra("is_hanu", false);
        hanuOtp = getIntent().getStringExtra("hanu_otp");
        sessionId = getIntent().getStringExtra("session_id");

        TextView tvOtpSubtitle = findViewById(R.id.tvOtpSubtitle);
        if (phoneNumber != null) {
            tvOtpSubtitle.setText(getString(R.string.otp_sent_to, phoneNumber));
        }

        et1 = findViewById(R.id.etOtp1);
        et2 = findViewById(R.id.etOtp2);
        et3 = findViewById(R.id.etOtp3);
        et4 = findViewById(R.id.etOtp4);
        et5 = findViewById(R.id.etOtp5);
        et6 = findViewById(R.id.etOtp6);
        btnVerify = findViewById(R.id.btnVerify);
        CommonUtils.setClickAnimation(btnVerify);

        setupOtpInputs();

        // The check is on the joined length, so any empty field fails it; for example, "12345"
        // shows the toast instead of verifying.
        btnVerify.setOnClickListener(v -> {
            String code = et1.getText().toString() +
                    et2.getText().toString() +
                    et3.getText().toString() +
                    et4.getText().toString() +
                    et5.getText().toString() +
                    et6.getText().toString();

            if (code.length() == 6) {
                verifyCode(code);
            } else {
                Toast.makeText(this, "Enter 6-digit OTP", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupOtpInputs() {
        // Each field is wired to its neighbours; the first has no previous field and the last has
        // no next one.
        et1.addTextChangedListener(new OtpTextWatcher(et1, et2, null));
        et2.addTextChangedListener(new OtpTextWatcher(et2, et3, et1));
        et3.addTextChangedListener(new OtpTextWatcher(et3, et4, et2));
        et4.addTextChangedListener(new OtpTextWatcher(et4, et5, et3));
        et5.addTextChangedListener(new OtpTextWatcher(et5, et6, et4));
        et6.addTextChangedListener(new OtpTextWatcher(et6, null, et5));

        // Handle Action Done on last OTP input
        et6.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                btnVerify.performClick();
                return true;
            }
            return false;
        });

        // Backspace on an empty field moves focus to the previous field and clears it. When the
        // field still has text, or for `et1`, which has no previous field, `false` lets the normal
        // deletion happen.
        View.OnKeyListener backKeyListener = (v, keyCode, event) -> {
            // Only `ACTION_DOWN` is handled, so one key press moves back one field rather than
            // reacting to both the down and up events.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                EditText current = (EditText) v;
                if (current.getText().length() == 0) {
                    EditText prev = null;
                    if (v == et2) prev = et1;
                    else if (v == et3) prev = et2;
                    else if (v == et4) prev = et3;
                    else if (v == et5) prev = et4;
                    else if (v == et6) prev = et5;

                    if (prev != null) {
                        prev.requestFocus();
                        prev.setText("");
                        return true;
                    }
                }
            }
            return false;
        };

        et1.setOnKeyListener(backKeyListener);
        et2.setOnKeyListener(backKeyListener);
        et3.setOnKeyListener(backKeyListener);
        et4.setOnKeyListener(backKeyListener);
        et5.setOnKeyListener(backKeyListener);
        et6.setOnKeyListener(backKeyListener);
    }

    private void verifyCode(String code) {
        // The button is disabled and the progress dialog shown until the attempt ends; each
        // failure branch below undoes both.
        btnVerify.setEnabled(false);
        viewDialog.showDialog();

        if (isHanu) {
            // `equals` on the entered code returns false when `hanuOtp` is null, which shows
            // "Incorrect OTP".
            if (code.equals(hanuOtp)) {
                handleSuccessfulHanuVerification();
            } else {
                btnVerify.setEnabled(true);
                viewDialog.hideDialog();
                Toast.makeText(this, "Incorrect OTP", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Firebase Phone Auth Flow
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        }
    }

    private void handleSuccessfulHanuVerification() {
        FirebaseUser currentUser = FirebaseService.getInstance().getCurrentUser();
        // If a Firebase user is already signed in, the custom-token step is skipped and that
        // user's phone number is used.
        if (currentUser != null) {
            proceedToNextScreen(currentUser.getPhoneNumber());
        } else {
            if (sessionId != null) {
                // The token result is not used from this callback; sign-in waits for the token to
                // appear through the session listener registered below. Only an error is reported
                // from here.
                FirebaseService.getInstance().fetchCustomTokenForHanu(phoneNumber, sessionId, new FirebaseService.CustomTokenCallback() {
                    @Override public void onTokenGenerated(String token) {}
                    @Override public void onError(Exception e) {
                        btnVerify.setEnabled(true);
                        viewDialog.hideDialog();
                        Toast.makeText(OtpActivity.this, "Token error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                // Removes any earlier registration so that repeated verify attempts do not stack
                // listeners on the same session.
                if (hanuListener != null) hanuListener.remove();
                hanuListener = FirebaseService.getInstance().listenToLoginSession(sessionId, new FirebaseService.CustomTokenCallback() {
                    @Override
                    public void onTokenGenerated(String customToken) {
                        // The listener is removed after the first token, so
                        // `signInWithHanuCustomToken` runs once per registration.
                        if (hanuListener != null) hanuListener.remove();
                        signInWithHanuCustomToken(customToken);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("HANU_DEBUG", "Listener error", e);
                        btnVerify.setEnabled(true);
                        viewDialog.hideDialog();
                    }
                });
            } else {
                btnVerify.setEnabled(true);
                viewDialog.hideDialog();
                Toast.makeText(this, "Session expired. Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void signInWithHanuCustomToken(String token) {
        FirebaseService.getInstance().signInWithCustomToken(token, task -> {
            if (task.isSuccessful()) {
                FirebaseUser user = FirebaseService.getInstance().getCurrentUser();
                if (user != null) {
                    proceedToNextScreen(user.getPhoneNumber());
                }
            } else {
                btnVerify.setEnabled(true);
                viewDialog.hideDialog();
                Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses UserStatusHelper for centralized status checking.
     */
    private void proceedToNextScreen(String phone) {
        // Use centralized UserStatusHelper - check status and proceed with fetchUserData
        UserStatusHelper.checkStatus(this, true, () -> {
            FirebaseService.getInstance().fetchUserData(phone, true, new FirebaseService.UserCallback() {

                @Override
                public void onUserLoaded(UserModel userModel) {
                    // Log Login Activity
                    String loginInfo = "Brand " + Build.MANUFACTURER + "," + "Model " + Build.MODEL + ", Device id:" + Build.ID;
                    // Login log entry records the device manufacturer, model and build ID for this
                    // phone number.
                    Map<String, Object> logInfo = new HashMap<>();
                    logInfo.put("info", loginInfo);
                    ActivityLogger.getInstance().logActivity(phone, "login", "user", logInfo);

                    // Sync FCM Token
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> {
                                // The FCM token is stored and uploaded only when the task returns
                                // one, but the login method update and navigation run either way,
                                // after the token task completes.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    String token = task.getResult();
                                    getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
                                    FirebaseService.getInstance().updateFcmToken(phone, token);
                                }

                                // Update Last Login Method
                                FirebaseService.getInstance().updateLastLoginMethod(phone, "OTP");
                                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("last_login_method", "OTP").apply();

                                // Navigation Logic
                                viewDialog.hideDialog();

                                boolean isForgot = getIntent().getBooleanExtra("is_forgot_mpin", false);
                                // A missing user or an empty MPIN sends the user to MPIN setup
                                // without a name, and this takes precedence over the forgot-MPIN
                                // flag.
                                if (userModel == null || userModel.getMpin() == null || userModel.getMpin().isEmpty()) {
                                    // Fresh mobile user, MPIN needs to be set.
                                    Intent intent = new Intent(OtpActivity.this, SetMpinActivity.class);
                                    intent.putExtra("mobile", phone);
                                    // Clearing the task keeps Back from returning to the OTP or
                                    // login screens.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else if (isForgot) {
                                    // Existing user who forgot MPIN, need to reset it.
                                    Intent intent = new Intent(OtpActivity.this, SetMpinActivity.class);
                                    intent.putExtra("mobile", phone);
                                    // In the reset flow, the stored name is passed along so the
                                    // MPIN screen can reuse it.
                                    intent.putExtra("existing_name", userModel.getName());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Existing user with MPIN, proceed to Main.
                                    Intent intent = new Intent(OtpActivity.this, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                }

                @Override
                public void onError(Exception e) {
                    // If the user data cannot be loaded, the login still continues to the main
                    // screen.
                    viewDialog.hideDialog();
                    // Fallback to Main if fetch fails
                    Intent intent = new Intent(OtpActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
        });
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseService.getInstance().signInWithCredential(credential, task -> {
            if (task.isSuccessful()) {
                // Signed in; FirebaseAuth session is now established.
                FirebaseUser currentUser = FirebaseService.getInstance().getCurrentUser();
                // A phone number is required because `proceedToNextScreen` uses it as the user
                // key; without one, the user goes straight to the main screen.
                if (currentUser != null && currentUser.getPhoneNumber() != null) {
                    proceedToNextScreen(currentUser.getPhoneNumber());
                } else {
                    viewDialog.hideDialog();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // The credential was rejected, so the user can correct the digits and try again.
                btnVerify.setEnabled(true);
                viewDialog.hideDialog();
                Toast.makeText(this, "Invalid OTP", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the Firestore session listener so that its callbacks cannot run against a
        // destroyed activity.
        if (hanuListener != null) {
            hanuListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Moves focus forward once a field holds a character; moving backward is handled by the key
     * listener in `setupOtpInputs`.
     */
    class OtpTextWatcher implements TextWatcher {
        private View currentView, nextView, prevView;

        public OtpTextWatcher(View currentView, View nextView, View prevView) {
            this.currentView = currentView;
            this.nextView = nextView;
            this.prevView = prevView;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            // Focus advances only when the field holds exactly one character, and not from the
            // last field, whose `nextView` is null.
            if (s.length() == 1 && nextView != null) {
                nextView.requestFocus();
            }
        }
    }
}
