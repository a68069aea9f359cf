/*
 * Lets a signed-in user choose or type a deposit amount, checks it against recharge limits loaded
 * from Firebase, and then routes the payment by a gateway setting fetched on each tap: to a
 * payment web view screen, or to a UPI pay intent. loadData fills the profile, wallet and bonus
 * banner, and caches the support contact and recharge config in fields that the click handlers and
 * the wallet transaction read later. When the UPI app returns a response containing "success", one
 * Firestore transaction credits the deposit plus any first-recharge and re-engagement bonus to the
 * user and admin wallets, writes daily transaction records, and marks the order id as processed so
 * the same id is not credited twice. The limits and the first-recharge bonus only take effect once
 * the asynchronous config fetch has returned.
 */
package com.brarolia.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.brarolia.android.R;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFundActivity extends BaseActivity {

    /**
     * View references bound once by initViews; every listener and callback in this class writes or
     * reads them without null checks, so initViews must run before anything else uses them.
     */
    private TextView tvWalletBalanceTop, tvWalletBalanceCard, tvUserName, tvUserPhone, tvRechargeLimit, tvReengagementBonus;
    private EditText etAmount;
    /**
     * Filled by the support-config callback in loadData and null until it returns, which is why
     * the call button checks supportMobile before dialling.
     */
    private String supportMobile, supportMessage;

    /**
     * A limit of zero means no limit, because the pay check only applies a bound that is greater
     * than zero; with min 100 and max 0, an amount of 50 is rejected and 100000 passes.
     */
    private double minRecharge = 0, maxRecharge = 0;

    /**
     * Order id of the last UPI intent actually launched; the wallet transaction uses it as the
     * processed_payments document id, and falls back to "TXN" plus the current timestamp when it
     * is null.
     */
    String lastOrderId;
    /**
     * Whole recharge config map, kept for the first-recharge bonus lookup inside the wallet
     * transaction; while it is null no first-recharge bonus is granted.
     */
    Map<String, Object> rechargeConfig;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);

        // Views must be bound before loadData, since its callbacks write into them.
        initViews();
        loadData();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Each quick-amount button fills the field and clears any earlier limit warning; the text
        // watcher below would also hide it when the text changes.
        findViewById(R.id.btn100).setOnClickListener(v -> {
            etAmount.setText("100");
            tvRechargeLimit.setVisibility(View.GONE);
        });
        findViewById(R.id.btn500).setOnClickListener(v -> {
            etAmount.setText("500");
            tvRechargeLimit.setVisibility(View.GONE);
        });
        findViewById(R.id.btn1000).setOnClickListener(v -> {
            etAmount.setText("1000");
            tvRechargeLimit.setVisibility(View.GONE);
        });
        findViewById(R.id.btn1500).setOnClickListener(v -> {
            etAmount.setText("1500");
            tvRechargeLimit.setVisibility(View.GONE);
        });

        // Any edit to the amount hides the min/max message, so a warning never stays next to an
        // amount it no longer describes.
        etAmount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvRechargeLimit.setVisibility(View.GONE);
            }
            public void afterTextChanged(Editable s) {}
        });

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; without a loaded support number the user gets a toast instead.
        findViewById(R.id.btnCall).setOnClickListener(v -> {
            if (supportMobile != null && !supportMobile.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + supportMobile));
                startActivity(intent);
            } else {
                Toast.makeText(this, "Phone number not available", Toast.LENGTH_SHORT).show();
            }
        });

        // Despite the button's id, this opens the in-app chat screen, not an external app.
        findViewById(R.id.btnWhatsapp).setOnClickListener(v -> {
            startActivity(new Intent(this, ChatActivity.class));
        });

        // The raw text, not the parsed double, is what goes on to the gateways, so the amount sent
        // matches what the user typed.
        findViewById(R.id.btnPayNow).setOnClickListener(v -> {
            String amountStr = etAmount.getText().toString();
            if (!amountStr.isEmpty()) {
                double amount = Double.parseDouble(amountStr);
                // Example: minRecharge 200 and amount 150 give "Minimum recharge: ₹200", shown
                // inline and as a toast, and no payment starts; the int cast drops any fraction in
                // the shown limit.
                if (minRecharge > 0 && amount < minRecharge) {
                    String msg = "Minimum recharge: ₹" + (int)minRecharge;
                    tvRechargeLimit.setText(msg);
                    tvRechargeLimit.setVisibility(View.VISIBLE);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (maxRecharge > 0 && amount > maxRecharge) {
                    String msg = "Maximum recharge: ₹" + (int)maxRecharge;
                    tvRechargeLimit.setText(msg);
                    tvRechargeLimit.setVisibility(View.VISIBLE);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                handlePayment(amountStr);
            } else {
                etAmount.setError("Enter Amount");
            }
        });
    }

    /**
     * Fetches the deposit config on every tap rather than caching it, so a gateway change takes
     * effect on the next payment attempt.
     */
    private void handlePayment(String amount) {
        FirebaseService.getInstance().fetchDepositConfig(new FirebaseService.DepositConfigCallback() {
            @Override
            public void onConfigLoaded(Map<String, Object> config) {
                String gatewayType = (String) config.get("paymentGateway");
                // A missing gateway becomes an empty string so the case-insensitive comparisons
                // below can run and fall through to the options branch.
                if (gatewayType == null) gatewayType = "";

                // Both named web-view gateways get the amount and the displayed phone with "+91"
                // and spaces removed, so "+91 12345 67890" is sent as "1234567890".
                if ("IMB".equalsIgnoreCase(gatewayType) || "BRAROLIA".equalsIgnoreCase(gatewayType)) {
                    Intent intent = new Intent(AddFundActivity.this, PaymentWebViewActivity.class);
                    intent.putExtra("amount", amount);
                    intent.putExtra("mobile", tvUserPhone.getText().toString().replace("+91", "").replace(" ", ""));
                    startActivity(intent);
                } else if ("UPI GATEWAY".equalsIgnoreCase(gatewayType)) {
                    initiateUpiGateway(amount);
                } else {
                    // A list under paymentAcceptOptions lets the user choose; the unchecked cast
                    // assumes every element is a String.
                    Object optionsObj = config.get("paymentAcceptOptions");
                    if (optionsObj instanceof List) {
                        showPaymentOptionsDialog(amount, (List<String>) optionsObj);
                    } else {
                        // No options configured: open the payment web view
                        Intent intent = new Intent(AddFundActivity.this, PaymentWebViewActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("mobile", tvUserPhone.getText().toString().replace("+91", "").replace(" ", ""));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(AddFundActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initiateUpiGateway(String amount) {
        FirebaseService.getInstance().fetchUpiDetails(new FirebaseService.UpiDetailsCallback() {
            @Override
            public void onUpiDetailsLoaded(String upiId) {
                if (upiId != null && !upiId.isEmpty()) {
                    // The order id is "TXN" followed by the current IST millisecond count, and it
                    // is also passed as the tr reference in the link.
                    String orderId = "TXN" + CommonUtils.getCurrentISTMillis();
                    String name = "Deposit Fund";
                    String note = "Wallet Deposit";

                    // pa is the payee address, pn the payee name, tn the note, am the amount as
                    // typed, cu the currency and tr the transaction reference.
                    Uri uri = Uri.parse("upi://pay").buildUpon()
                            .appendQueryParameter("pa", upiId)
                            .appendQueryParameter("pn", name)
                            .appendQueryParameter("tn", note)
                            .appendQueryParameter("am", amount)
                            .appendQueryParameter("cu", "INR")
                            .appendQueryParameter("tr", orderId)
                            .build();

                    Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
                    upiPayIntent.setData(uri);

                    Intent chooser = Intent.createChooser(upiPayIntent, "Pay with");
                    // lastOrderId is set only when a UPI app can handle the link, so it always
                    // names the payment that was actually launched; request code 1001 is the one
                    // onActivityResult checks.
                    if (chooser.resolveActivity(getPackageManager()) != null) {
                        lastOrderId = orderId;
                        startActivityForResult(chooser, 1001);
                    } else {
                        Toast.makeText(AddFundActivity.this, "No UPI app found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AddFundActivity.this, "UPI ID not configured", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(AddFundActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The tapped index selects the option from the same array shown in the dialog; "UPI GATEWAY"
     * goes to the UPI link and any other choice opens the web view.
     */
    private void showPaymentOptionsDialog(String amount, List<String> options) {
        String[] optionsArray = options.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Select Payment Method")
                .setItems(optionsArray, (dialog, which) -> {
                    String selected = optionsArray[which];
                    if ("UPI GATEWAY".equalsIgnoreCase(selected)) {
                        initiateUpiGateway(amount);
                    } else {
                        Intent intent = new Intent(this, PaymentWebViewActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("mobile", tvUserPhone.getText().toString().replace("+91", "").replace(" ", ""));
                        startActivity(intent);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the UPI chooser result is handled here; resultCode is not consulted, and a null
        // data intent counts as a cancel.
        if (requestCode == 1001) {
            if (data != null) {
                handleUpiResponse(data.getStringExtra("response"));
            } else {
                Toast.makeText(this, "Payment cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleUpiResponse(String response) {
        // Success is detected by a case-insensitive "success" substring in the response extra; the
        // amount is read from the field as it stands when the result arrives.
        if (response != null && response.toLowerCase().contains("success")) {
            String amount = etAmount.getText().toString();
            String mobile = tvUserPhone.getText().toString().replace("+91", "").replace(" ", "");
            updateWalletOnSuccess(amount, mobile);
        } else {
            Toast.makeText(this, "Payment Failed or Cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The progress dialog stays up across two async steps, the admin lookup and then the
     * transaction, and each exit path dismisses it.
     */
    private void updateWalletOnSuccess(String amount, String mobile) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating Wallet...");
        progressDialog.show();

        FirebaseService.getInstance().fetchAdminMobile(new FirebaseService.AdminCallback() {
            @Override
            public void onAdminLoaded(String adminMobileRaw) {
                // The admin number is normalised the same way as the user's, with "+91" and spaces
                // stripped, so it matches the users document ids.
                String adminMobile = adminMobileRaw != null ? adminMobileRaw.replace("+91", "").replace(" ", "") : "";
                // One timestamp feeds the order id fallback, the date and time strings and every
                // record, so all entries of one deposit agree; both formatters use Asia/Kolkata so
                // the daily bucket follows IST.
                final double depositAmount = Double.parseDouble(amount);
                final long ts = CommonUtils.getCurrentISTMillis();
                java.text.SimpleDateFormat dateSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                dateSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
                final String date = dateSdf.format(new java.util.Date(ts));
                
                java.text.SimpleDateFormat timeSdf = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                timeSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
                final String time = timeSdf.format(new java.util.Date(ts));

                FirebaseFirestore db = FirebaseFirestore.getInstance();

                // Firestore transactions need all reads before any writes, which is why the
                // processed, user and admin documents are read first; the function may be rerun on
                // contention, so everything it does goes through the transaction.
                db.runTransaction(transaction -> {
                    String orderId = (lastOrderId != null) ? lastOrderId : "TXN" + ts;
                    DocumentReference processedRef = db.collection("processed_payments").document(orderId);
                    DocumentSnapshot processedSnap = transaction.get(processedRef);
                    
                    // Returning a marker instead of throwing lets the success listener tell the
                    // user the payment was already credited, with nothing written.
                    if (processedSnap.exists()) {
                        // Already processed, don't process again
                        return "ALREADY_PROCESSED";
                    }

                    // 1. Read User Wallet & Check Bonus
                    DocumentReference userRef = db.collection("users").document(mobile);
                    DocumentSnapshot userSnap = transaction.get(userRef);

                    if (!userSnap.exists()) {
                        // Throwing aborts the transaction with no writes and sends control to the
                        // failure listener.
                        throw new RuntimeException("USER_NOT_FOUND");
                    }

                    // The wallet may be stored as a number or a string, so it is parsed from
                    // toString; an unparsable value counts as 0. newWallet only feeds the balance
                    // fields of the logs, not the stored wallet.
                    double currentWallet = 0;
                    Object w = userSnap.get("wallet");
                    if (w != null) {
                        try { currentWallet = Double.parseDouble(w.toString()); } catch (Exception e) {}
                    }
                    double newWallet = currentWallet + depositAmount;

                    double bonusAmount = 0;
                    boolean giveBonus = false;
                    
                    // The bonus may be configured as a number or a numeric string; anything else
                    // leaves it at 0, which grants no bonus.
                    Object bonusObj = (rechargeConfig != null) ? rechargeConfig.get("firstRechargeBonus") : null;
                    double bonusValue = 0;
                    if (bonusObj instanceof Number) bonusValue = ((Number) bonusObj).doubleValue();
                    else if (bonusObj != null) { try { bonusValue = Double.parseDouble(bonusObj.toString()); } catch(Exception e) {} }

                    if (bonusValue > 0) {
                        Boolean bonusReceived = userSnap.getBoolean("firstRechargeBonusReceived");
                        // The bonus is given only when the flag is explicitly false; a user
                        // document without the field (null) gets no first-recharge bonus.
                        if (Boolean.FALSE.equals(bonusReceived)) {
                            bonusAmount = bonusValue;
                            giveBonus = true;
                            newWallet += bonusAmount;
                        }
                    }

                    // 1.1 Re-engagement Bonus
                    double reengagementBonusAmount = 0;
                    boolean giveReengagementBonus = false;
                    // Example: a deposit of 500 with percent 10 and ts not past the expiry adds
                    // 50; the check is inclusive, so ts equal to the expiry still qualifies.
                    Long expiry = userSnap.getLong("reengagement_bonus_expiry");
                    Long percent = userSnap.getLong("reengagement_bonus_percent");
                    if (expiry != null && percent != null) {
                        if (ts <= expiry) {
                            reengagementBonusAmount = (depositAmount * percent) / 100.0;
                            giveReengagementBonus = true;
                            newWallet += reengagementBonusAmount;
                        }
                    }

                    // 2. Read Admin Wallet
                    DocumentReference adminRef = db.collection("users").document(adminMobile);
                    // The admin document is read inside the transaction so its wallet increment is
                    // part of the same atomic update.
                    DocumentSnapshot adminSnap = transaction.get(adminRef);
                    double adminWallet = 0;
                    if (adminSnap.exists()) {
                        Object aw = adminSnap.get("wallet");
                        if (aw != null) {
                            try { adminWallet = Double.parseDouble(aw.toString()); } catch (Exception e) {}
                        }
                    }

                    // Example: deposit 500, first-recharge bonus 100 and re-engagement 50 give a
                    // total credit of 650.
                    double totalCreditAmount = depositAmount + bonusAmount + reengagementBonusAmount;

                    // 3. Prepare User Transaction Log (The main deposit)
                    Map<String, Object> depositEntry = new HashMap<>();
                    depositEntry.put("mobile", mobile);
                    depositEntry.put("userName", CommonUtils.getUserName());
                    depositEntry.put("amount", depositAmount);
                    depositEntry.put("remark", "UPI Gateway Deposit Successful");
                    depositEntry.put("type", "CREDIT");
                    depositEntry.put("status", "SUCCESS");
                    depositEntry.put("transactionMode", "UPI GATEWAY");
                    depositEntry.put("orderId", orderId);
                    // The deposit entry's balance excludes bonuses while the bonus entries carry
                    // newWallet; with wallet 200 and the numbers above, the deposit shows 700 and
                    // both bonus entries show 850.
                    depositEntry.put("balance", currentWallet + depositAmount);
                    depositEntry.put("date", date);
                    depositEntry.put("time", time);
                    depositEntry.put("timestamp", ts);
                    depositEntry.put("createdAt", new Timestamp(new java.util.Date(ts)));

                    DocumentReference txnRef = db.collection("daily_transactions").document(date).collection("records").document();
                    transaction.set(txnRef, depositEntry);

                    // 4. Transaction Log for Bonus (if any)
                    if (giveBonus) {
                        Map<String, Object> bonusEntry = new HashMap<>();
                        bonusEntry.put("mobile", mobile);
                        bonusEntry.put("userName", CommonUtils.getUserName());
                        bonusEntry.put("amount", bonusAmount);
                        bonusEntry.put("remark", "First Recharge Bonus");
                        bonusEntry.put("type", "CREDIT");
                        bonusEntry.put("status", "SUCCESS");
                        bonusEntry.put("transactionMode", "FirstRechargeBonus");
                        bonusEntry.put("balance", newWallet);
                        bonusEntry.put("date", date);
                        bonusEntry.put("time", time);
                        bonusEntry.put("timestamp", ts);
                        bonusEntry.put("createdAt", new Timestamp(new java.util.Date(ts)));

                        DocumentReference bonusTxnRef = db.collection("daily_transactions").document(date).collection("records").document();
                        transaction.set(bonusTxnRef, bonusEntry);

                        // Update user status and global admin total bonus
                        transaction.update(userRef, "firstRechargeBonusReceived", true);
                        DocumentReference globalAdminRef = db.collection("users").document(CommonUtils.getGlobalAdminMobile());
                        transaction.update(globalAdminRef, "total_first_recharge_bonus", FieldValue.increment(bonusAmount));
                    }

                    // 5. Transaction Log for Re-engagement Bonus (if any)
                    if (giveReengagementBonus) {
                        Map<String, Object> bonusEntry = new HashMap<>();
                        bonusEntry.put("mobile", mobile);
                        bonusEntry.put("userName", CommonUtils.getUserName());
                        bonusEntry.put("amount", reengagementBonusAmount);
                        // This entry shares the FirstRechargeBonus mode with the first-recharge
                        // log; only the remark, such as "Re-engagement Bonus (10%)", tells them
                        // apart.
                        bonusEntry.put("remark", "Re-engagement Bonus (" + percent + "%)");
                        bonusEntry.put("type", "CREDIT");
                        bonusEntry.put("status", "SUCCESS");
                        bonusEntry.put("transactionMode", "FirstRechargeBonus");
                        bonusEntry.put("balance", newWallet);
                        bonusEntry.put("date", date);
                        bonusEntry.put("time", time);
                        bonusEntry.put("timestamp", ts);
                        bonusEntry.put("createdAt", new Timestamp(new java.util.Date(ts)));

                        DocumentReference bonusTxnRef = db.collection("daily_transactions").document(date).collection("records").document();
                        transaction.set(bonusTxnRef, bonusEntry);
                        
                        // Clear the bonus expiry
                        transaction.update(userRef, "reengagement_bonus_expiry", 0);
                    }

                    // Update User Wallet
                    transaction.update(userRef, "wallet", FieldValue.increment(totalCreditAmount));

                    // Update Admin Wallet
                    transaction.update(adminRef, "wallet", FieldValue.increment(totalCreditAmount));

                    // Mark as processed
                    Map<String, Object> receipt = new HashMap<>();
                    // The receipt is written in the same transaction as the credits, so any later
                    // run with this order id stops at the processed check.
                    receipt.put("orderId", orderId);
                    receipt.put("timestamp", ts);
                    receipt.put("createdAt", new Timestamp(new java.util.Date(ts)));
                    transaction.set(processedRef, receipt);

                    return "SUCCESS";
                }).addOnSuccessListener(result -> {
                    progressDialog.dismiss();
                    if ("ALREADY_PROCESSED".equals(result)) {
                        Toast.makeText(AddFundActivity.this, "Payment already processed", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddFundActivity.this, "Wallet Updated Successfully", Toast.LENGTH_SHORT).show();
                    }
                    loadData();
                }).addOnFailureListener(e -> {
                    progressDialog.dismiss();
                    // When UserStatusHelper reports that it handled the message, the generic error
                    // toast is skipped.
                    if (UserStatusHelper.handleCommonError(AddFundActivity.this, e.getMessage())) return;
                    Toast.makeText(AddFundActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(AddFundActivity.this, "Error fetching admin: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        tvWalletBalanceTop = findViewById(R.id.tvWalletBalanceTop);
        tvWalletBalanceCard = findViewById(R.id.tvWalletBalanceCard);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserPhone = findViewById(R.id.tvUserPhone);
        tvRechargeLimit = findViewById(R.id.tvRechargeLimit);
        tvReengagementBonus = findViewById(R.id.tvReengagementBonus);
        etAmount = findViewById(R.id.etAmount);
    }

    /**
     * Starts three independent fetches whose callbacks may finish in any order; it runs from
     * onCreate and again after every wallet update.
     */
    final void loadData() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Profile data loads only for a user signed in with a phone number; otherwise tvUserPhone
        // keeps its layout text, and that text is what the payment paths send as the mobile.
        if (firebaseUser != null && firebaseUser.getPhoneNumber() != null) {
            FirebaseService.getInstance().fetchUserData(firebaseUser.getPhoneNumber(), new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel user) {
                    if (user != null) {
                        tvUserName.setText(user.getName());
                        tvUserPhone.setText(user.getMobile());
                        tvWalletBalanceCard.setText("₹ " + user.getWallet());
                        tvWalletBalanceTop.setText(String.valueOf(user.getWallet()));

                        // The banner uses a strict comparison with the current IST time and is
                        // hidden when either field is missing.
                        if (user.getReengagement_bonus_expiry() != null && user.getReengagement_bonus_percent() != null) {
                            long now = CommonUtils.getCurrentISTMillis();
                            if (now < user.getReengagement_bonus_expiry()) {
                                tvReengagementBonus.setVisibility(View.VISIBLE);
                                tvReengagementBonus.setText("You are eligible for a " + user.getReengagement_bonus_percent() + "% extra bonus! Claim it within the next hour.");
                            } else {
                                tvReengagementBonus.setVisibility(View.GONE);
                            }
                        } else {
                            tvReengagementBonus.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onError(Exception e) { Log.e("AddFundActivity", "Error loading user data", e); }
            });
        }

        FirebaseService.getInstance().fetchSupportConfig(new FirebaseService.ConfigCallback() {
            @Override
            public void onConfigLoaded(String mobile, String message) {
                supportMobile = mobile;
                supportMessage = message;
            }
            @Override
            public void onError(Exception e) { Log.e("AddFundActivity", "Error loading support config", e); }
        });

        FirebaseService.getInstance().fetchRechargeConfig(new FirebaseService.DepositConfigCallback() {
            @Override
            public void onConfigLoaded(Map<String, Object> config) {
                // Only numeric min/max values are applied; anything else keeps the current value,
                // which starts at 0 and so means no limit.
                if (config != null) {
                    rechargeConfig = config;
                    Object min = config.get("minRecharge");
                    Object max = config.get("maxRecharge");

                    if (min instanceof Number) minRecharge = ((Number) min).doubleValue();
                    if (max instanceof Number) maxRecharge = ((Number) max).doubleValue();
                }
            }
            @Override
            public void onError(Exception e) { Log.e("AddFundActivity", "Error loading recharge config", e); }
        });
    }
}
