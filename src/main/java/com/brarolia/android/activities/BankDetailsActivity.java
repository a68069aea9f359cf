/*
 * Lets the signed-in user view and edit their bank account details, stored through FirebaseService
 * under their phone number. On open, loadBankDetails fills the form from the stored user record.
 * An 11-character IFSC, whether typed or loaded, triggers fetchBankName, which looks the code up
 * over HTTP and shows the returned bank and branch rows. saveBankDetails checks the required
 * fields, writes all five values back, records the change through ActivityLogger and closes the
 * screen on success. OkHttp callbacks arrive off the main thread, so every view change they make
 * goes through runOnUiThread.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.brarolia.android.R;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.ActivityLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BankDetailsActivity extends BaseActivity {

    private EditText etAcHolder, etAcNo, etIfsc, etBankName, etBranchName;
    private LinearLayout llBankName, llBranchName;
    /**
     * One client per activity, reused for every IFSC lookup.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_details);

        etAcHolder = findViewById(R.id.etAcHolder);
        etAcNo = findViewById(R.id.etAcNo);
        etIfsc = findViewById(R.id.etIfsc);
        etBankName = findViewById(R.id.etBankName);
        etBranchName = findViewById(R.id.etBranchName);
        llBankName = findViewById(R.id.llBankName);
        llBranchName = findViewById(R.id.llBranchName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etIfsc.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // IFSC codes are 11 characters long; any other length hides the bank and branch
                // rows, so a name from an earlier code is not left beside an edited one.
                if (s.length() == 11) {
                    // Upper-cased so lowercase input is looked up the same way; the staleness
                    // check below compares in the same case.
                    fetchBankName(s.toString().toUpperCase());
                } else {
                    llBankName.setVisibility(View.GONE);
                    llBranchName.setVisibility(View.GONE);
                }
            }
        });

        loadBankDetails();
        findViewById(R.id.btnSave).setOnClickListener(v -> saveBankDetails());
    }

    private void fetchBankName(String ifsc) {
        // The base URL can be overridden through the ifsc.url system property; the code is
        // appended directly, e.g. base + "ABCD0123456".
        Request request = new Request.Builder()
                .url(System.getProperty("ifsc.url", "https://ifsc.razorpay.com/") + ifsc)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    llBankName.setVisibility(View.GONE);
                    llBranchName.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // Reading the body as a string consumes it; a missing BANK or BRANCH key
                        // throws, and the catch below treats that as a failed lookup.
                        JSONObject json = new JSONObject(response.body().string());
                        String bank = json.getString("BANK");
                        String branch = json.getString("BRANCH");
                        
                        runOnUiThread(() -> {
                            // Lookups can finish out of order while the user keeps typing; a
                            // result is dropped unless its code still matches the field, so an
                            // older reply cannot overwrite a newer one.
                            if (!ifsc.equals(etIfsc.getText().toString().toUpperCase())) return;
                            etBankName.setText(bank);
                            etBranchName.setText(branch);
                            llBankName.setVisibility(View.VISIBLE);
                            llBranchName.setVisibility(View.VISIBLE);
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            llBankName.setVisibility(View.GONE);
                            llBranchName.setVisibility(View.GONE);
                        });
                    }
                } else {
                    // This branch never reads the body, so the response is closed here.
                    response.close();
                    runOnUiThread(() -> {
                        llBankName.setVisibility(View.GONE);
                        llBranchName.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    private void loadBankDetails() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            FirebaseService.getInstance().fetchUserData(user.getPhoneNumber(), new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel userModel) {
                    if (userModel != null) {
                        // Stored fields may hold the literal text "null", which is treated like a
                        // missing value and leaves the field blank.
                        if (userModel.getAcHolder() != null && !userModel.getAcHolder().equals("null")) etAcHolder.setText(userModel.getAcHolder());
                        if (userModel.getAcNo() != null && !userModel.getAcNo().equals("null")) etAcNo.setText(userModel.getAcNo());
                        // Setting the IFSC fires the TextWatcher, so a stored 11-character code
                        // also starts a fresh lookup whose result can replace the stored bank and
                        // branch names.
                        if (userModel.getIfsc() != null && !userModel.getIfsc().equals("null")) etIfsc.setText(userModel.getIfsc());
                        // Stored names show their rows at once, before any lookup completes.
                        if (userModel.getBankName() != null && !userModel.getBankName().equals("null")) {
                            etBankName.setText(userModel.getBankName());
                            llBankName.setVisibility(View.VISIBLE);
                        }
                        if (userModel.getBranchName() != null && !userModel.getBranchName().equals("null")) {
                            etBranchName.setText(userModel.getBranchName());
                            llBranchName.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A load failure is only logged; the form stays empty and editable.
                    Log.e("BankDetails", "Error loading bank details", e);
                }
            });
        }
    }

    private void saveBankDetails() {
        String acHolder = etAcHolder.getText().toString().trim();
        String acNo = etAcNo.getText().toString().trim();
        String ifsc = etIfsc.getText().toString().trim();
        String bankName = etBankName.getText().toString().trim();
        String branchName = etBranchName.getText().toString().trim();

        // Holder, account number and IFSC are required; bank and branch may be empty, e.g. after a
        // failed lookup, and are saved as they are.
        if (!acHolder.isEmpty() && !acNo.isEmpty() && !ifsc.isEmpty()) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getPhoneNumber() != null) {
                FirebaseService.getInstance().updateBankDetails(user.getPhoneNumber(), acHolder, acNo, ifsc, bankName, branchName, task -> {
                    if (task.isSuccessful()) {
                        Log.d("BankDetails", "Bank update successful, logging activity...");
                        // Record the bank change in the activity log
                        String bankInfo = "Update bank info Account Holder name: " + acHolder + " Account number: " + acNo + " IFSC: " + ifsc + " Bank: " + bankName + " Branch: " + branchName;
                        Map<String, Object> metadata = new HashMap<>();
                        metadata.put("info", bankInfo);
                        
                        ActivityLogger.getInstance().logActivity(
                                user.getPhoneNumber(),
                                "bank_change",
                                "user",
                                metadata
                        );
                        Toast.makeText(this, "Bank details updated successfully", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // On failure the screen stays open with the entered values, so the user
                        // can try again.
                        Log.e("BankDetails", "Bank update failed", task.getException());
                        Toast.makeText(this, "Failed to update details", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // Any missing required field blocks the save; nothing is sent to FirebaseService.
            Toast.makeText(this, "Please fill all details", Toast.LENGTH_SHORT).show();
        }
    }
}
