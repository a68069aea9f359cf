/*
 * Lets the signed-in user change their password and their M-PIN. On open, it reads the user's
 * document from the Firestore "users" collection and caches the stored password and M-PIN. Each
 * update first checks the typed old value against that cache, then calls FirebaseService. On
 * success it logs the change through ActivityLogger and closes. Until the read succeeds, any
 * non-empty old value is rejected as incorrect.
 */
package com.brarolia.android.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.brarolia.android.R;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.ActivityLogger;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends BaseActivity {

    private EditText etOldPassword, etNewPassword;
    private EditText etOldMpin, etNewMpin;
    /**
     * Cached from the user document and compared with the trimmed input. It is only replaced when
     * the stored field is non-null.
     */
    private String currentPassword = "";
    private String currentMpin = "";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etOldMpin = findViewById(R.id.etOldMpin);
        etNewMpin = findViewById(R.id.etNewMpin);

        // Not cancelable, so the user cannot dismiss it while an update is in flight. Every path
        // after show() dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Updating...");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        loadUserData();

        findViewById(R.id.btnUpdatePassword).setOnClickListener(v -> updatePassword());

        findViewById(R.id.btnUpdateMpin).setOnClickListener(v -> updateMpin());
    }

    private void loadUserData() {
        FirebaseUser user = FirebaseAuth.getInstance()
                .getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // The document id is the phone number without the "+91" prefix and without spaces; for
            // example "+91 12345 67890" becomes "1234567890".
            String mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            FirebaseFirestore.getInstance().collection("users").document(mobile).get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()) {
                            String pwd = documentSnapshot.getString("password");
                            if (pwd != null) {
                                currentPassword = pwd.trim();
                            }

                            // Handle mpin as either String or Number
                            Object mpinObj = documentSnapshot.get("mpin");
                            if (mpinObj != null) {
                                currentMpin = String.valueOf(mpinObj).trim();
                                Log.d("ChangePassword", "Loaded M-PIN from Doc");
                            } else {
                                Log.d("ChangePassword", "M-PIN field is null in Firestore");
                            }
                        }
                    })
                    .addOnFailureListener(e -> Log.e("ChangePassword", "Error loading user data", e));
        }
    }

    private void updatePassword() {
        String oldPwd = etOldPassword.getText().toString().trim();
        String newPwd = etNewPassword.getText().toString().trim();

        // Checks run in order (old value present, old value matches the cache, new value present)
        // and stop at the first failure.
        if (oldPwd.isEmpty()) {
            etOldPassword.setError("Enter old password");
            return;
        }
        if (!oldPwd.equals(currentPassword)) {
            etOldPassword.setError("Incorrect old password");
            return;
        }
        if (newPwd.isEmpty()) {
            etNewPassword.setError("Enter new password");
            return;
        }

        // The progress dialog is shown before the user check, so the else branch must dismiss it.
        progressDialog.show();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // Passes the full phone number, prefix included, unlike the trimmed document id used
            // in loadUserData.
            FirebaseService.getInstance().updatePassword(user.getPhoneNumber(), newPwd, task -> {
                progressDialog.dismiss();
                if (task.isSuccessful()) {
                    // Log Activity
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("info", "Update password");
                    ActivityLogger.getInstance().logActivity(
                            user.getPhoneNumber(), "password_change", "user", metadata);

                    Toast.makeText(this, "Password updated successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, "Failed to update password", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressDialog.dismiss();
        }
    }

    private void updateMpin() {
        String oldMpin = etOldMpin.getText().toString().trim();
        String newMpin = etNewMpin.getText().toString().trim();

        if (oldMpin.isEmpty()) {
            etOldMpin.setError("Enter old M-PIN");
            return;
        }
        Log.d("ChangePassword", "Comparing M-PIN input with current M-PIN");
        if (!oldMpin.equals(currentMpin)) {
            etOldMpin.setError("Incorrect old M-PIN");
            return;
        }
        if (newMpin.isEmpty()) {
            etNewMpin.setError("Enter new M-PIN");
            return;
        }
        // Rejects any new M-PIN whose trimmed length is not exactly 4.
        if (newMpin.length() != 4) {
            etNewMpin.setError("M-PIN must be 4 digits");
            return;
        }

        progressDialog.show();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            FirebaseService.getInstance().updateMpin(user.getPhoneNumber(), newMpin, task -> {
                progressDialog.dismiss();
                // On success the change is logged with the "mpin_change" action and the activity
                // closes. On failure the screen stays open so the user can retry.
                if (task.isSuccessful()) {
                    // Log Activity
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("info", "Update M-PIN");
                    ActivityLogger.getInstance().logActivity(
                            user.getPhoneNumber(), "mpin_change", "user", metadata);

                    Toast.makeText(this, "M-PIN updated successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, "Failed to update M-PIN", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressDialog.dismiss();
        }
    }
}
