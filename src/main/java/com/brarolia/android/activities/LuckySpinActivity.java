/*
 * Runs a once-per-day prize wheel whose twenty segments are labelled from rewardsArray. onCreate
 * fetches the signed-in user's phone number, checkEligibility enables or disables the spin button
 * depending on whether the user's last spin date equals today in India time, and a separate config
 * fetch can close the screen when spinning is switched off. startSpin picks the prize up front,
 * rotates the wheel so that segment stops under the top pointer, and on completion claimReward
 * records the prize through FirebaseService and re-runs checkEligibility so the button reflects
 * the new last spin date.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.brarolia.android.R;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.views.LuckyWheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class LuckySpinActivity extends BaseActivity {

    private LuckyWheelView luckyWheel;
    private Button btnSpin;
    private TextView tvStatus;
    /**
     * Guards against starting a second animation while one is running; reset just before the
     * reward is claimed.
     */
    private boolean isSpinning = false;
    private String mobile;

    // Reward value of each wheel segment, in wheel order
    private final int[] rewardsArray = {1, 6, 2, 7, 3, 8, 4, 9, 5, 10, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_spin);

        luckyWheel = findViewById(R.id.luckyWheel);
        btnSpin = findViewById(R.id.btnSpin);
        tvStatus = findViewById(R.id.tvStatus);

        // Build items for the view, prefixed with ₹
        List<String> wheelItems = new ArrayList<>();
        for (int r : rewardsArray) {
            wheelItems.add("₹" + r);
        }
        // Labels are added in array order so label i sits on the segment whose reward is
        // rewardsArray[i].
        luckyWheel.setItems(wheelItems);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mobile = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            checkEligibility();
        } else {
            // finish() does not stop onCreate, so the listener and config fetch below still run
            // before the screen closes.
            finish();
        }

        btnSpin.setOnClickListener(v -> startSpin());

        // Check Spin Config/Service Status
        FirebaseService.getInstance().fetchSpinConfig(new FirebaseService.SpinConfigCallback() {
            @Override
            public void onConfigLoaded(boolean isEnabled) {
                if (!isEnabled) {
                    AlertHelper.showCustomAlert(LuckySpinActivity.this, 
                        "Service Closed", 
                        "Lucky Spin is currently disabled by admin. Please check back later.", 
                        R.drawable.ic_info, R.color.red_primary, false, 
                        LuckySpinActivity.this::finish);
                }
            }

            @Override
            public void onError(Exception e) {
                // On error, we allow spin if they are eligible
            }
        });
    }

    private void checkEligibility() {
        FirebaseService.getInstance().fetchUserData(mobile, new FirebaseService.UserCallback() {
            @Override
            public void onUserLoaded(com.brarolia.android.models.UserModel userModel) {
                // A null user leaves the button in whatever state the layout gave it.
                if (userModel != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
                    String today = sdf.format(new Date(CommonUtils.getCurrentISTMillis()));
                    // Compared as yyyy-MM-dd strings in India time, so eligibility resets at
                    // midnight IST rather than device midnight.
                    if (today.equals(userModel.getLastSpinDate())) {
                        btnSpin.setEnabled(false);
                        btnSpin.setText("ALREADY SPUN");
                        tvStatus.setText("Come back tomorrow for another spin!");
                    } else {
                        btnSpin.setEnabled(true);
                        btnSpin.setText("SPIN NOW");
                        tvStatus.setText("You have 1 spin available!");
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed lookup blocks spinning rather than allowing an unchecked spin.
                btnSpin.setEnabled(false);
            }
        });
    }

    private void startSpin() {
        if (isSpinning) return;
        isSpinning = true;
        btnSpin.setEnabled(false);
        
        // Vibrate phone on start
        android.os.Vibrator v = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // Vibration uses VibrationEffect, available only from API 26, so older devices spin
        // silently.
        if (v != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(android.os.VibrationEffect.createOneShot(100, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
        }

        Random random = new Random();
        // The prize is chosen uniformly by segment index before the animation starts; the
        // animation only displays this choice.
        int randomIndex = random.nextInt(rewardsArray.length);
        int winAmount = rewardsArray[randomIndex];
        
        // Angle Calculation:
        // Our starting point: POINT_UP (270 degrees in standard orientation)
        // Segment center (local to the segment): randomIndex * sweep + sweep/2
        // Global angle of the segment center after rotation X: 270 - X
        // We want: (270 - X) % 360 = target_angle
        // So: X = 270 - target_angle
        
        float sweepAngle = 360f / rewardsArray.length;
        float targetAngle = (randomIndex * sweepAngle) + (sweepAngle / 2f);
        float rotationNeeded = 270f - targetAngle;
        // Worked example: with current rotation 3807 and index 3, sweep is 18, target is 3*18+9 =
        // 63, rotation needed is 270-63 = 207, base is 3807-207 = 3600, and the final rotation is
        // 3600+3600+207 = 7407. Building on whole turns keeps each new spin moving forward from
        // where the wheel rests.
        float base = luckyWheel.getRotation() - (luckyWheel.getRotation() % 360); // whole turns already made
        float totalRotation = base + 3600 + rotationNeeded; // 10 full spins + correction
        
        luckyWheel.animate()
                .rotation(totalRotation)
                .setDuration(5000)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    isSpinning = false;
                    // The amount captured at spin start is claimed, so the recorded prize matches
                    // the segment the wheel stopped on.
                    claimReward(winAmount);
                })
                .start();
    }

    private void claimReward(int amount) {
        FirebaseService.getInstance().claimSpinReward(mobile, amount, task -> {
            if (task.isSuccessful()) {
                showWinDialog(amount);
                // Re-checking reloads the user record, whose last spin date now equals today,
                // which disables the button.
                checkEligibility();
            } else {
                String error = (task.getException() != null) ? task.getException().getMessage() : "Unknown error";
                Toast.makeText(this, "Failed to claim reward: " + error, Toast.LENGTH_SHORT).show();
                // On failure the button is re-enabled, and a new spin draws a fresh random prize.
                btnSpin.setEnabled(true);
            }
        });
    }

    private void showWinDialog(int amount) {
        AlertHelper.showFancyResult(this, "CONGRATULATIONS!", "You have won ₹" + amount + " as a lucky spin reward. Amount has been added to your wallet.");
    }
}
