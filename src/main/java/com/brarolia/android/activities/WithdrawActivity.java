/*
 * Lets a signed-in user ask to withdraw money from their wallet, after checking the amount against
 * limits loaded from a remote configuration. onCreate starts two asynchronous loads through
 * FirebaseService, one for the user record and one for the withdraw configuration. The send button
 * does nothing but show a toast until both callbacks have set userModel and isConfigLoaded. A
 * valid click runs local checks, then asks the server for today's withdrawal count and total, and
 * only then opens a dialog that collects a payout mode and account details. The on/off switch and
 * hour window are checked again just before the request is submitted.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.brarolia.android.R;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;
import com.brarolia.android.utils.ViewDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WithdrawActivity extends BaseActivity {

    /**
     * Filled by initViews; each successful loadUserData writes the name, phone and wallet balance
     * into these views.
     */
    private TextView tvWalletBalanceTop, tvWalletBalanceCard, tvUserName, tvUserPhone;
    private EditText etAmount;
    /**
     * Stays null until fetchUserData returns a non-null user, and is replaced on each reload, so
     * the balance checks use the most recently fetched wallet.
     */
    private UserModel userModel;
    private ViewDialog progressDialog;

    /**
     * These defaults hold only until loadWithdrawConfig's callback overwrites them; the send
     * button tests isConfigLoaded, so its checks never run on the defaults.
     */
    private long minWithdrawAmount = 0;
    /**
     * A value of 0 means no upper cap, because the check tests maxWithdrawAmount > 0 before
     * comparing.
     */
    private long maxWithdrawAmount = 0;
    /**
     * The allowed window is start inclusive and end exclusive: hour h passes when start <= h <
     * end, so the defaults 0 and 24 allow every hour.
     */
    private int withdrawStartHour = 0;
    private int withdrawEndHour = 24;
    private boolean isConfigLoaded = false;
    private boolean isWithdrawOnOff = true;
    /**
     * For both daily limits, 0 disables the check, since each test requires the limit to be above
     * zero.
     */
    private long withdrawCountLimit = 0;
    private long withdrawTotalAmountLimit = 0;
    /**
     * Holds the config terms with their placeholders already filled in; it is an empty string when
     * the config has no terms.
     */
    private String termsAndConditions = "";
    
    /**
     * Controls whether the three wallet-app rows appear in showModeDialog; the bank row is always
     * shown.
     */
    private boolean showPaytm = true, showGpay = true, showPhonepe = true;

    /**
     * This is reset each time a request dialog opens. An empty string means no mode has been
     * chosen yet.
     */
    private String selectedMode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById looks up views in it.
        setContentView(R.layout.activity_withdraw);

        progressDialog = new ViewDialog(this);

        // initViews must run before loadUserData, because the load callback writes into these
        // views. onResume also calls loadUserData, so on first start the user record is fetched
        // twice.
        initViews();
        loadUserData();
        loadWithdrawConfig();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnSendRequest).setOnClickListener(v -> {
            // Both asynchronous loads must have finished before any check can run; until then only
            // a toast is shown.
            if (userModel != null && isConfigLoaded) {
                if (!isWithdrawOnOff) {
                    showWithdrawOffDialog();
                    return;
                }

                // Check time limit first
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                // The hour is read in the Asia/Kolkata zone from the millis that CommonUtils
                // supplies. With start 10 and end 18, hour 17 passes, while 18 is rejected because
                // the end is exclusive.
                cal.setTimeInMillis(CommonUtils.getCurrentISTMillis());
                int hour = cal.get(Calendar.HOUR_OF_DAY);

                if (hour < withdrawStartHour || hour >= withdrawEndHour) {
                    showTimeLimitDialog(withdrawStartHour, withdrawEndHour);
                    return;
                }

                // The text is not trimmed, so input with spaces or decimals such as "100.5", or
                // digits beyond the long range, fails parseLong and shows "Invalid Amount".
                String amountStr = etAmount.getText().toString();
                if (amountStr.isEmpty()) {
                    etAmount.setError("Enter Amount");
                    return;
                }

                long amount;
                try {
                    amount = Long.parseLong(amountStr);
                } catch (NumberFormatException e) {
                    etAmount.setError("Invalid Amount");
                    return;
                }
                if (amount < minWithdrawAmount) {
                    showErrorDialog("Minimum Withdraw Amount must be " + minWithdrawAmount);
                    return;
                }
                if (maxWithdrawAmount > 0 && amount > maxWithdrawAmount) {
                    showErrorDialog("Maximum Withdraw Amount must be " + maxWithdrawAmount);
                    return;
                }

                if (amount > userModel.getWallet()) {
                    showErrorDialog("Insufficient Balance! Your current balance is ₹ " + userModel.getWallet());
                    return;
                }

                // Check maintain balance
                long maintainBalance = CommonUtils.getMaintainBalance();
                if (maintainBalance > 0) {
                    double remainingBalance = userModel.getWallet() - amount;
                    if (remainingBalance < maintainBalance) {
                        showErrorDialog("You must maintain a minimum balance of ₹ " + maintainBalance
                                + " in your wallet. You can withdraw a maximum of ₹ "
                                + (int) (userModel.getWallet() - maintainBalance) + ".");
                        return;
                    }
                }

                // Passes both the typed string, which is what is later submitted, and the parsed
                // value, which is used for the daily-total check.
                validateAndShowWithdrawDialog(amountStr, amount);
            } else {
                Toast.makeText(this, "Loading data, please wait...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds today's date key in IST as yyyy-MM-dd and fetches this user's count and total for
     * that day, showing the spinner until the callback arrives. With a count limit of 3, a count
     * of 3 is rejected. With an amount limit of 5000, a total of 4500 plus 600 gives 5100 and is
     * rejected.
     */
    private void validateAndShowWithdrawDialog(String amountStr, long amount) {
        progressDialog.showDialog();
        
        // Use Asia/Kolkata time for today's date key
        long currentMillis = CommonUtils.getCurrentISTMillis();
        // Locale.US keeps the key's digits ASCII whatever the device locale, so the key has the
        // same form on every device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String today = sdf.format(new Date(currentMillis));
        
        FirebaseService.getInstance().fetchDailyWithdrawalStats(userModel.getMobile(), today, 
            new FirebaseService.DailyWithdrawalStatsCallback() {
            @Override
            public void onStatsLoaded(int count, double totalAmount) {
                progressDialog.hideDialog();
                
                // Uses >= because the new request would be one more than the count already made.
                if (withdrawCountLimit > 0 && count >= withdrawCountLimit) {
                    showErrorDialog("Daily withdrawal limit reached. You can only withdraw " + withdrawCountLimit + " times a day.");
                    return;
                }
                
                if (withdrawTotalAmountLimit > 0 && (totalAmount + amount) > withdrawTotalAmountLimit) {
                    showErrorDialog("Daily withdrawal amount limit reached. Your total daily withdrawal cannot exceed ₹ " + withdrawTotalAmountLimit + ". You have already withdrawn ₹ " + totalAmount + " today.");
                    return;
                }
                
                showWithdrawRequestDialog(amountStr);
            }

            @Override
            public void onError(Exception e) {
                // On error no dialog opens, and the user must tap send again to retry.
                progressDialog.hideDialog();
                Toast.makeText(WithdrawActivity.this, "Error validating limits: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the balance and bank details after the user returns from
        // another screen, such as BankDetailsActivity.
        loadUserData();
    }

    /**
     * Lets showModeDialog pass the chosen label back to the request dialog that opened it.
     */
    private interface OnModeSelected {
        void onSelected(String mode);
    }

    /**
     * Clearing selectedMode keeps an earlier dialog's choice from carrying over. The amount
     * parameter is the raw string the user typed.
     */
    private void showWithdrawRequestDialog(String amount) {
        selectedMode = "";
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_withdrawal_request);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvMode = dialog.findViewById(R.id.tvSelectedMode);
        ImageView ivModeIcon = dialog.findViewById(R.id.ivModeIcon);
        EditText etHolderName = dialog.findViewById(R.id.etAccountHolderName);
        EditText etPayNum = dialog.findViewById(R.id.etPaymentNumber);
        View llIfsc = dialog.findViewById(R.id.llIfsc);
        EditText etIfsc = dialog.findViewById(R.id.etIfscCode);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmitRequest);

        // Tapping the mode row opens the picker; the callback updates the label, icon, hint and
        // IFSC visibility for the chosen mode.
        dialog.findViewById(R.id.llMode).setOnClickListener(v -> {
            showModeDialog(mode -> {
                selectedMode = mode;
                tvMode.setText(selectedMode);
                
                // equalsIgnoreCase matches the "Bank" label that showModeDialog reports.
                if (selectedMode.equalsIgnoreCase("bank")) {
                    ivModeIcon.setImageResource(R.drawable.ic_account_balance);
                    llIfsc.setVisibility(View.VISIBLE);
                    
                    // Pre-fill bank details if available in userModel
                    android.util.Log.d("WithdrawActivity", "Bank selected. User bank info: " + (userModel != null ? userModel.getAcNo() : "null"));
                    // Without a stored account number, this dialog closes and the bank warning
                    // opens, so the user must restart from the send button after saving details.
                    if (userModel == null || userModel.getAcNo() == null || userModel.getAcNo().trim().isEmpty()) {
                        dialog.dismiss();
                        showBankDetailWarning();
                    } else {
                        // Pre-fills the stored bank details; the user can still edit them before
                        // submitting.
                        etHolderName.setText(userModel.getAcHolder());
                        etPayNum.setText(userModel.getAcNo());
                        etIfsc.setText(userModel.getIfsc());
                        etPayNum.setHint("Bank Account Number");
                    }
                } else {
                    llIfsc.setVisibility(View.GONE);
                    if (selectedMode.equalsIgnoreCase("paytm")) {
                        ivModeIcon.setImageResource(R.drawable.ic_play_circle);
                        etPayNum.setHint("Paytm Number");
                    } else if (selectedMode.equalsIgnoreCase("GPay")) {
                        ivModeIcon.setImageResource(R.drawable.ic_monetization_on);
                        etPayNum.setHint("GPay Number");
                    } else if (selectedMode.equalsIgnoreCase("PhonePe")) {
                        ivModeIcon.setImageResource(R.drawable.ic_smartphone);
                        etPayNum.setHint("PhonePe Number");
                    }
                }
            });
        });

        btnSubmit.setOnClickListener(v -> {
            String holderName = etHolderName.getText().toString().trim();
            String payNum = etPayNum.getText().toString().trim();
            String ifsc = etIfsc.getText().toString().trim();

            // Checks run in order and stop at the first failure; IFSC is required only for bank
            // mode.
            if (selectedMode.isEmpty()) {
                Toast.makeText(this, "Select Mode", Toast.LENGTH_SHORT).show();
                return;
            }
            if (holderName.isEmpty()) {
                etHolderName.setError("Required");
                return;
            }
            if (payNum.isEmpty()) {
                etPayNum.setError("Required");
                return;
            }
            if (selectedMode.equalsIgnoreCase("bank") && ifsc.isEmpty()) {
                etIfsc.setError("Required");
                return;
            }

            // The dialog closes before the request starts, and the spinner shown by
            // sendWithdrawRequest covers the wait.
            dialog.dismiss();
            sendWithdrawRequest(amount, selectedMode, holderName, payNum, ifsc);
        });

        dialog.show();
    }

    /**
     * Each row reports a fixed label and closes the picker. These labels are what the request
     * dialog compares against and what is sent as the mode.
     */
    private void showModeDialog(OnModeSelected listener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_withdrawal_mode);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View modePaytm = dialog.findViewById(R.id.modePaytm);
        View modeGPay = dialog.findViewById(R.id.modeGPay);
        View modePhonePe = dialog.findViewById(R.id.modePhonePe);
        View modeBank = dialog.findViewById(R.id.modeBank);

        modePaytm.setVisibility(showPaytm ? View.VISIBLE : View.GONE);
        modeGPay.setVisibility(showGpay ? View.VISIBLE : View.GONE);
        modePhonePe.setVisibility(showPhonepe ? View.VISIBLE : View.GONE);

        modePaytm.setOnClickListener(v -> { listener.onSelected("Paytm"); dialog.dismiss(); });
        modeGPay.setOnClickListener(v -> { listener.onSelected("GPay"); dialog.dismiss(); });
        modePhonePe.setOnClickListener(v -> { listener.onSelected("PhonePe"); dialog.dismiss(); });
        modeBank.setOnClickListener(v -> { listener.onSelected("Bank"); dialog.dismiss(); });

        dialog.show();
    }

    /**
     * Shows a warning whose button opens BankDetailsActivity while this activity stays open; the
     * onResume reload then picks up the saved details.
     */
    private void showBankDetailWarning() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = dialog.findViewById(R.id.alert_title);
        TextView tvMessage = dialog.findViewById(R.id.alert_message);
        Button btnOk = dialog.findViewById(R.id.alert_ok_button);

        tvTitle.setText("Bank Detail");
        tvMessage.setText("Please Fill Bank detail first to withdraw via Bank.");
        btnOk.setText("Go to Bank Details");

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(this, BankDetailsActivity.class);
            startActivity(intent);
        });

        dialog.show();
    }

    /**
     * Rechecks the on/off switch and hour window, because time passes while the dialog is open. A
     * dialog opened at 17:59 with end hour 18 and submitted at 18:01 is rejected.
     */
    private void sendWithdrawRequest(String amount, String mode, String holderName, String payNum, String ifsc) {
        if (!isWithdrawOnOff) {
            showWithdrawOffDialog();
            return;
        }

        // Check time limit using IST (Asia/Kolkata)
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        cal.setTimeInMillis(CommonUtils.getCurrentISTMillis());
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        if (hour < withdrawStartHour || hour >= withdrawEndHour) {
            showTimeLimitDialog(withdrawStartHour, withdrawEndHour);
            return;
        }

        progressDialog.showDialog();
        String mobile = userModel.getMobile();
        String userName = userModel.getName();
        // The bank name is sent only for bank mode; other modes send an empty string.
        String bankName = mode.equalsIgnoreCase("bank") && userModel != null ? userModel.getBankName() : "";
        
        FirebaseService.getInstance().submitWithdrawRequest(
                mobile, userName, amount, mode, holderName, payNum, ifsc, bankName,
                task -> {
                    progressDialog.hideDialog();
                    // The activity closes on success, returning the user to the previous screen.
                    if (task.isSuccessful()) {
                        Toast.makeText(this, "Withdrawal Request Sent Successfully. Wallet balance updated.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        String error = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                        // Let the common handler deal with known account errors first
                        if (!UserStatusHelper.handleCommonError(this, error)) {
                            showErrorDialog("Failed to send request: " + error);
                        }
                    }
                }
        );
    }

    private void initViews() {
        tvWalletBalanceTop = findViewById(R.id.tvWalletBalanceTop);
        tvWalletBalanceCard = findViewById(R.id.tvWalletBalanceCard);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserPhone = findViewById(R.id.tvUserPhone);
        etAmount = findViewById(R.id.etAmount);
    }

    /**
     * Fetches only when a user is signed in with a phone number. Otherwise userModel keeps its
     * earlier value, which on first load is null, so the send button keeps showing the loading
     * toast.
     */
    private void loadUserData() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null && firebaseUser.getPhoneNumber() != null) {
            String phoneNumber = firebaseUser.getPhoneNumber();
            FirebaseService.getInstance().fetchUserData(phoneNumber, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel user) {
                    // A null user leaves the previous model and views unchanged.
                    if (user != null) {
                        userModel = user;
                        android.util.Log.d("WithdrawActivity", "User Loaded: " + user.getMobile() + ", Wallet: " + user.getWallet() + ", Bank: " + user.getAcNo());
                        tvUserName.setText(user.getName());
                        tvUserPhone.setText(user.getMobile());
                        tvWalletBalanceCard.setText("₹ " + user.getWallet());
                        tvWalletBalanceTop.setText(String.valueOf(user.getWallet()));
                    }
                }

                @Override
                public void onError(Exception e) {
                    android.util.Log.e("WithdrawActivity", "Error loading user data", e);
                    Toast.makeText(WithdrawActivity.this, "Error loading user data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void loadWithdrawConfig() {
        FirebaseService.getInstance().fetchWithdrawConfig(new FirebaseService.WithdrawConfigCallback() {
            @Override
            public void onConfigLoaded(String terms, long minAmount, long maxAmount, int startHour, int endHour,
                                       boolean sPaytm, boolean sGpay, boolean sPhonepe, long countLimit, long amountLimit,
                                       boolean withdrawWithInfo, boolean isWithdrawOnOff) {
                // Every value is stored before the on/off check, so it is in place whatever branch
                // follows. When withdrawals are off, the terms text is never built, and the off
                // dialog closes the activity.
                isConfigLoaded = true;
                WithdrawActivity.this.isWithdrawOnOff = isWithdrawOnOff;
                withdrawStartHour = startHour;
                withdrawEndHour = endHour;
                minWithdrawAmount = minAmount;
                maxWithdrawAmount = maxAmount;
                showPaytm = sPaytm;
                showGpay = sGpay;
                showPhonepe = sPhonepe;
                withdrawCountLimit = countLimit;
                withdrawTotalAmountLimit = amountLimit;

                if (!isWithdrawOnOff) {
                    showWithdrawOffDialog();
                    return;
                }

                if (terms != null) {
                    // Fills the placeholders; for example, min 100 and start 9 turn "{min}" into
                    // "₹ 100" and "{start}" into "09:00 AM".
                    termsAndConditions = terms.replace("{min}", "₹ " + minAmount)
                            .replace("{max}", "₹ " + maxAmount)
                            .replace("{start}", formatHour(startHour))
                            .replace("{end}", formatHour(endHour));
                } else {
                    termsAndConditions = "";
                }

                // Check time limit using IST (Asia/Kolkata)
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                cal.setTimeInMillis(CommonUtils.getCurrentISTMillis());
                int hour = cal.get(Calendar.HOUR_OF_DAY);

                // Outside the window, the time-limit dialog, which closes the activity, is shown
                // instead of the terms. The terms appear only inside the window and when
                // withdrawWithInfo is set.
                if (hour < startHour || hour >= endHour) {
                    showTimeLimitDialog(startHour, endHour);
                } else {
                    if (withdrawWithInfo) {
                        showTermsDialog();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                android.util.Log.e("WithdrawActivity", "Error loading withdraw config", e);
                Toast.makeText(WithdrawActivity.this, "Error loading withdraw config: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Not cancelable, and its OK button finishes the activity, so a user outside the window cannot
     * stay on this screen.
     */
    private void showTimeLimitDialog(int startHour, int endHour) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_limit);

        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvOpen = dialog.findViewById(R.id.tvOpenTime);
        TextView tvClose = dialog.findViewById(R.id.tvCloseTime);

        tvOpen.setText(getString(R.string.open_time_label, formatHour(startHour)));
        tvClose.setText(getString(R.string.close_time_label, formatHour(endHour)));

        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    /**
     * Converts a 24-hour value to 12-hour text. 0 gives 12:00 AM, 12 gives 12:00 PM, 15 gives
     * 03:00 PM, and 24 gives 12:00 AM.
     */
    private String formatHour(int hour) {
        String amPm = hour >= 12 && hour < 24 ? "PM" : "AM";
        int displayHour = hour % 12;
        if (displayHour == 0) displayHour = 12;
        return String.format(Locale.getDefault(), "%02d:00 %s", displayHour, amPm);
    }

    /**
     * Not cancelable, so only the accept button dismisses it; the activity stays open afterwards.
     */
    private void showTermsDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_terms);

        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTerms = dialog.findViewById(R.id.tvTermsContent);
        tvTerms.setText(termsAndConditions);

        Button btnAccept = dialog.findViewById(R.id.btnAcceptTerms);
        btnAccept.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Reached from the config load, from the send button and from submission. It cannot be
     * cancelled, and OK closes the activity.
     */
    private void showWithdrawOffDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView tvErrorMessage = dialog.findViewById(R.id.tvErrorMessage);
        tvErrorMessage.setText("Withdrawal is off for now by admin.");
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    /**
     * Cancelable and leaves the activity open, so the user can correct the amount and try again.
     */
    private void showErrorDialog(String message) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvError = dialog.findViewById(R.id.tvErrorMessage);
        tvError.setText(message);

        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }


}
