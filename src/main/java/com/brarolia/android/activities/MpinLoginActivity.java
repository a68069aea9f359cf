/*
 * Gates the home screen behind an MPIN carried in the launching intent, so the check runs on this
 * screen with no network call. A correct entry replaces the task with MainActivity. The forgot
 * path passes the mobile on with is_forgot_mpin set to true.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.brarolia.android.R;
import com.brarolia.android.services.FirebaseService;

/**
 * Task root for a returning user: the 4-digit MPIN entered is checked against the "mpin" extra
 * before the home screen opens. "Forgot MPIN" signs out and goes back to LoginActivity for an OTP.
 */
public class MpinLoginActivity extends BaseActivity {

    private EditText etMpin;
    private String mobile;
    private String mpin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin_login);

        mobile = getIntent().getStringExtra("mobile");
        mpin = getIntent().getStringExtra("mpin");

        TextView tvMobile = findViewById(R.id.tvMobile);
        tvMobile.setText("+91 " + mobile);
        etMpin = findViewById(R.id.etMpin);

        findViewById(R.id.btnLogin).setOnClickListener(v -> verifyMpin());
        findViewById(R.id.tvForgotMpin).setOnClickListener(v -> {
            FirebaseService.getInstance().signOut();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("is_forgot_mpin", true);
            intent.putExtra("mobile", mobile);
            startActivity(intent);
            finish();
        });
    }

    private void verifyMpin() {
        String entered = etMpin.getText().toString().trim();
        // Length is checked before content, so a short entry gets the length error and keeps its
        // text.
        if (entered.length() != 4) {
            etMpin.setError("Enter 4-digit MPIN");
            return;
        }
        if (!entered.equals(mpin)) {
            etMpin.setError("Incorrect MPIN");
            // A wrong MPIN empties the field for a fresh try.
            etMpin.setText("");
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back from home
        // leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
