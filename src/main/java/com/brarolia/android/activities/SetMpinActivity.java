/*
 * Validates two fields locally, then makes one registration write keyed by the mobile extra. The
 * progress dialog covers that write and is hidden before the result is acted on. Only a successful
 * write caches the name and opens the home screen. A failure keeps the screen and the entered
 * values for another try. When existing_name is supplied, the name field starts filled.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.brarolia.android.R;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.ViewDialog;

/**
 * Sets the user's name and 4-digit MPIN after an OTP login (new user or forgot MPIN), then opens
 * the home screen as a new task.
 */
public class SetMpinActivity extends BaseActivity {

    private EditText etName, etMpin;
    private ViewDialog viewDialog;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mpin);

        viewDialog = new ViewDialog(this);
        mobile = getIntent().getStringExtra("mobile");
        String existingName = getIntent().getStringExtra("existing_name");

        etName = findViewById(R.id.etName);
        etMpin = findViewById(R.id.etMpin);
        if (existingName != null) {
            etName.setText(existingName);
        }

        findViewById(R.id.btnSubmit).setOnClickListener(v -> saveMpin());
    }

    private void saveMpin() {
        String name = etName.getText().toString().trim();
        String mpin = etMpin.getText().toString().trim();
        // Name is checked before the MPIN, so only the first failing field shows an error.
        if (name.isEmpty()) {
            etName.setError("Enter your name");
            return;
        }
        // Only the length is tested here; for example "123" and "12345" both fail.
        if (mpin.length() != 4) {
            etMpin.setError("M-PIN must be 4 digits");
            return;
        }

        viewDialog.showDialog();
        FirebaseService.getInstance().updateRegistration(mobile, name, mpin, task -> {
            viewDialog.hideDialog();
            if (task.isSuccessful()) {
                CommonUtils.saveUserName(name);
                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task drops this screen and any screens beneath it, so Back from
                // home cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, "Failed to save. Try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
