package com.brarolia.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brarolia.android.R;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.UserStatusHelper;
import com.brarolia.android.utils.ViewDialog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 1001;

    private EditText etPhoneNumber;
    private Button btnLogin, btnLoginWhatsApp, btnLoginTelegram;
    private View btnCall, btnWhatsApp;
    private ViewDialog viewDialog;
    private SharedPreferences prefs;
    private String currentSessionId;
    private ListenerRegistration sessionListener;
    private AlertDialog socialLoginDialog;
    private boolean isWhatsAppEnabled = false;
    private boolean isTelegramEnabled = false;
    private String otpProvider = "firebase";
    private String hanuApiKey, hanuUrl;
    private List<String> testUsersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_BraroliaUserApp_NoActionBar);
        super.onCreate(savedInstanceState);
        UserStatusHelper.checkSecurity(this);
        checkRequiredPermissions();
        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        boolean isAppLocked = prefs.getBoolean("isAppLocked", false);

        FirebaseUser currentUser = FirebaseService.getInstance().getCurrentUser();
        if (currentUser != null) {
            Log.d("AUTH_DEBUG", "onCreate: User already logged in: " + currentUser.getPhoneNumber());
            UserStatusHelper.checkStatus(this, true, () -> {
                FirebaseService.getInstance().fetchUserData(currentUser.getPhoneNumber(), new FirebaseService.UserCallback() {
                    @Override
                    public void onUserLoaded(UserModel userModel) {
                        if (userModel != null) {
                            Log.d("AUTH_DEBUG", "onCreate: User loaded.");
                            updateFcmAndNavigate(userModel, currentUser.getPhoneNumber());
                        } else {
                            Log.e("AUTH_DEBUG", "onCreate: userModel is NULL");
                            startMainActivity();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("AUTH_DEBUG", "onCreate: fetchUserData Error", e);
                        startMainActivity();
                    }
                });
            });
            return;
        }

        setContentView(R.layout.activity_login);
        viewDialog = new ViewDialog(this);

        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        btnLogin = findViewById(R.id.btnLogin);
        btnLoginWhatsApp = findViewById(R.id.btnLoginWhatsApp);
        btnLoginTelegram = findViewById(R.id.btnLoginTelegram);
        btnCall = findViewById(R.id.btnCall);
        btnWhatsApp = findViewById(R.id.btnWhatsApp);

        // Check for forced OTP or Forgot MPIN
        boolean forceOtp = getIntent().getBooleanExtra("force_otp", false);
        boolean isForgotMpin = getIntent().getBooleanExtra("is_forgot_mpin", false);

        if (forceOtp || isForgotMpin) {
            String mobile = getIntent().getStringExtra("mobile");
            if (mobile != null && !mobile.isEmpty()) {
                etPhoneNumber.setText(mobile);
                if (forceOtp) {
                    if (!mobile.startsWith("+")) {
                        mobile = "+91" + mobile;
                    }
                    sendVerificationCode(mobile);
                }
            }
        }

        btnLogin.setOnClickListener(v -> validateAndLogin("otp"));
        btnLoginWhatsApp.setOnClickListener(v -> validateAndLogin("whatsapp"));
        btnLoginTelegram.setOnClickListener(v -> validateAndLogin("telegram"));
        btnCall.setOnClickListener(v -> fetchAndCall());
        btnWhatsApp.setOnClickListener(v -> fetchAndWhatsApp());

        // Long press sends the OTP directly, skipping validation
        btnLogin.setOnLongClickListener(v -> {
            String phone = etPhoneNumber.getText().toString().trim();
            if (!phone.isEmpty()) {
                if (!phone.startsWith("+")) {
                    phone = "+91" + phone;
                }
                sendVerificationCode(phone);
                return true;
            }
            return false;
        });

        fetchAndApplyLoginConfig();
    }

    private void fetchAndApplyLoginConfig() {
        if (btnLoginWhatsApp != null) btnLoginWhatsApp.setVisibility(View.GONE);
        if (btnLoginTelegram != null) btnLoginTelegram.setVisibility(View.GONE);
        if (btnLogin != null) btnLogin.setVisibility(View.GONE);

        FirebaseService.getInstance().fetchLoginOptions(new FirebaseService.LoginOptionsCallback() {
            @Override
            public void onConfigLoaded(String provider, String apiKey, String url, boolean whatsapp, boolean telegram, boolean otp, List<String> testUsers) {
                otpProvider = provider;
                hanuApiKey = apiKey;
                hanuUrl = url;
                isWhatsAppEnabled = whatsapp;
                isTelegramEnabled = telegram;
                testUsersList = testUsers;

                if (btnLoginWhatsApp != null) btnLoginWhatsApp.setVisibility(whatsapp ? View.VISIBLE : View.GONE);
                if (btnLoginTelegram != null) btnLoginTelegram.setVisibility(telegram ? View.VISIBLE : View.GONE);
                if (btnLogin != null) btnLogin.setVisibility(otp ? View.VISIBLE : View.GONE);

                if (!whatsapp && !telegram && !otp) {
                    if (btnLogin != null) btnLogin.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                isWhatsAppEnabled = false;
                isTelegramEnabled = false;
                otpProvider = "firebase";
                
                if (btnLoginWhatsApp != null) btnLoginWhatsApp.setVisibility(View.VISIBLE);
                if (btnLoginTelegram != null) btnLoginTelegram.setVisibility(View.VISIBLE);
                if (btnLogin != null) btnLogin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void validateAndLogin(String method) {
        if ("whatsapp".equals(method)) {
            if (!isAppInstalled("com.whatsapp") && !isAppInstalled("com.whatsapp.w4b")) {
                Toast.makeText(this, "WhatsApp is not installed on your device", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if ("telegram".equals(method)) {
            if (!isAppInstalled("org.telegram.messenger")) {
                Toast.makeText(this, "Telegram is not installed on your device", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String phone = etPhoneNumber.getText().toString().trim();
        if (phone.isEmpty()) {
            etPhoneNumber.setError("Enter mobile number");
            return;
        }
        
        if (phone.length() != 10) {
            etPhoneNumber.setError("Enter a valid 10-digit mobile number");
            return;
        }
        
        prefs.edit().putString("last_login_method", method.toUpperCase()).apply();

        String fullPhone = phone;
        if (!fullPhone.startsWith("+")) {
            fullPhone = "+91" + fullPhone;
        }
        String finalFullPhone = fullPhone;

        btnLogin.setEnabled(false);
        if (btnLoginWhatsApp != null) btnLoginWhatsApp.setEnabled(false);
        if (btnLoginTelegram != null) btnLoginTelegram.setEnabled(false);
        if (viewDialog != null) viewDialog.showDialog();

        // Check if user account is deactivated proactively
        FirebaseService.getInstance().fetchUserData(finalFullPhone, new FirebaseService.UserCallback() {
            @Override
            public void onUserLoaded(UserModel userModel) {
                btnLogin.setEnabled(true);
                if (btnLoginWhatsApp != null) btnLoginWhatsApp.setEnabled(true);
                if (btnLoginTelegram != null) btnLoginTelegram.setEnabled(true);
                if (viewDialog != null) viewDialog.hideDialog();

                if (userModel != null && "0".equals(userModel.getActive())) {
                    Toast.makeText(LoginActivity.this, "Your account is inactive. Contact admin for support.", Toast.LENGTH_LONG).show();
                } else {
                    executeLoginMethod(method, finalFullPhone);
                }
            }

            @Override
            public void onError(Exception e) {
                btnLogin.setEnabled(true);
                if (btnLoginWhatsApp != null) btnLoginWhatsApp.setEnabled(true);
                if (btnLoginTelegram != null) btnLoginTelegram.setEnabled(true);
                if (viewDialog != null) viewDialog.hideDialog();
                // On error, proceed with login flow
                executeLoginMethod(method, finalFullPhone);
            }
        });
    }

    private void executeLoginMethod(String method, String phone) {
        switch (method) {
            case "whatsapp":
                initiateWhatsAppAuth(phone);
                break;
            case "telegram":
                initiateTelegramAuth(phone);
                break;
            case "otp":
            default:
                sendVerificationCode(phone);
                break;
        }
    }

    private boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            Log.d("AUTH_DEBUG", "App installed: " + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AUTH_DEBUG", "App NOT installed: " + packageName);
            return false;
        }
    }

    private void initiateTelegramAuth(String typedPhone) {
        currentSessionId = "login_" + UUID.randomUUID().toString();
        
        getSharedPreferences("UserPrefs", MODE_PRIVATE)
                .edit()
                .putString("pending_telegram_session", currentSessionId)
                .apply();

        Log.d("TELEGRAM_DEBUG", "Started Session: " + currentSessionId + " for Phone: " + typedPhone);

        // Show waiting indicator on UI
        showSocialLoginDialog();

        FirebaseService.getInstance().fetchTelegramConfig(new FirebaseService.TelegramCallback() {
            @Override
            public void onTelegramLoaded(String username, String message) {
                if (username == null || username.isEmpty()) {
                    hideSocialLoginDialog();
                    fallbackToOtp();
                    return;
                }

                String url = "https://t.me/" + username + "?start=" + currentSessionId;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    listenForTelegramToken();
                } catch (Exception e) {
                    hideSocialLoginDialog();
                    fallbackToOtp();
                }
            }

            @Override
            public void onError(Exception e) {
                hideSocialLoginDialog();
                fallbackToOtp();
            }
        });
    }

    private void showSocialLoginDialog() {
        if (socialLoginDialog != null && socialLoginDialog.isShowing()) return;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.waiting_for_verification);
        builder.setMessage("Please complete the process in the opened app and return here.");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cancel_and_try_otp, (dialog, which) -> {
            cleanupSocialLogin();
            fallbackToOtp();
        });
        socialLoginDialog = builder.create();
        socialLoginDialog.show();
    }

    private void hideSocialLoginDialog() {
        if (socialLoginDialog != null && socialLoginDialog.isShowing()) {
            socialLoginDialog.dismiss();
        }
    }

    private void cleanupSocialLogin() {
        if (sessionListener != null) sessionListener.remove();
        getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                .remove("pending_telegram_session")
                .remove("pending_whatsapp_session")
                .apply();
    }

    private void fallbackToOtp() {
        currentSessionId = null;
        prefs.edit().putString("last_login_method", "OTP").apply();
        String phone = etPhoneNumber.getText().toString().trim();
        if (!phone.isEmpty()) {
            if (!phone.startsWith("+")) {
                phone = "+91" + phone;
            }
            sendVerificationCode(phone);
        } else {
            Toast.makeText(this, "Please enter phone for OTP", Toast.LENGTH_LONG).show();
        }
    }

    private void initiateWhatsAppAuth(String typedPhone) {
        currentSessionId = "login_wa_" + UUID.randomUUID().toString();
        
        getSharedPreferences("UserPrefs", MODE_PRIVATE)
                .edit()
                .putString("pending_whatsapp_session", currentSessionId)
                .apply();

        // Show waiting indicator on UI
        showSocialLoginDialog();

        FirebaseService.getInstance().fetchLoginWhatsAppConfig(new FirebaseService.ConfigCallback() {
            @Override
            public void onConfigLoaded(String phone, String message) {
                if (phone == null || phone.isEmpty()) {
                    hideSocialLoginDialog();
                    fallbackToOtp();
                    return;
                }

                String loginMessage = "Hello, I want to login to Northwind.\n\n" +
                        "My Phone: " + typedPhone + "\n" +
                        "Session ID: " + currentSessionId + "\n\n" +
                        "Please do not edit this message.";
                
                String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(loginMessage);
                
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    listenForWhatsAppToken();
                } catch (Exception e) {
                    hideSocialLoginDialog();
                    fallbackToOtp();
                }
            }

            @Override
            public void onError(Exception e) {
                hideSocialLoginDialog();
                fallbackToOtp();
            }
        });
    }

    private void listenForWhatsAppToken() {
        if (sessionListener != null) sessionListener.remove(); // Reuse logic
        sessionListener = FirebaseService.getInstance().listenToLoginSession(currentSessionId, new FirebaseService.CustomTokenCallback() {
            @Override
            public void onTokenGenerated(String customToken) {
                hideSocialLoginDialog();
                showSuccessNotification();
                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                        .remove("pending_whatsapp_session")
                        .apply();
                signInWithCustomToken(customToken);
            }

            @Override
            public void onError(Exception e) {
                Log.e("WHATSAPP_DEBUG", "Firestore Listener Error", e);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pendingSession = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("pending_telegram_session", null);
        if (pendingSession != null) {
            currentSessionId = pendingSession;
            listenForTelegramToken();
        }
        String pendingWaSession = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("pending_whatsapp_session", null);
        if (pendingWaSession != null) {
            currentSessionId = pendingWaSession;
            listenForWhatsAppToken();
        }
    }

    private void listenForTelegramToken() {
        if (sessionListener != null) sessionListener.remove();
        sessionListener = FirebaseService.getInstance().listenToLoginSession(currentSessionId, new FirebaseService.CustomTokenCallback() {
            @Override
            public void onTokenGenerated(String customToken) {
                Log.d("TELEGRAM_DEBUG", "Token received! Signing in...");
                hideSocialLoginDialog();
                showSuccessNotification();
                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                        .remove("pending_telegram_session")
                        .apply();
                signInWithCustomToken(customToken);
            }

            @Override
            public void onError(Exception e) {
                Log.e("TELEGRAM_DEBUG", "Firestore Listener Error", e);
            }
        });
    }

    private void showSuccessNotification() {
        String channelId = "auth_channel";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Authentication", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_smartphone)
                .setContentTitle("✅ Verification Successful!")
                .setContentText("Tap here to return to the app and finish login.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        nm.notify(101, builder.build());
    }

    private void signInWithCustomToken(String token) {
        if (viewDialog != null) viewDialog.showDialog();
        FirebaseService.getInstance().signInWithCustomToken(token, task -> {
            // DELETE THE SESSION AFTER IT IS USED BY A LOGIN ATTEMPT
            if (currentSessionId != null) {
                FirebaseService.getInstance().deleteSession(currentSessionId);
            }

            if (task.isSuccessful()) {
                handlePostSignIn();
            } else {
                if (viewDialog != null) viewDialog.hideDialog();
                Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePostSignIn() {
        FirebaseUser user = FirebaseService.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            Log.d("AUTH_DEBUG", "handlePostSignIn: User: " + user.getPhoneNumber());
            FirebaseService.getInstance().fetchUserData(user.getPhoneNumber(), true, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel userModel) {
                    if (userModel != null) {
                        Log.d("AUTH_DEBUG", "handlePostSignIn: User loaded. Active: " + userModel.getActive());
                        
                        if ("0".equals(userModel.getActive())) {
                            FirebaseService.getInstance().signOut();
                            if (viewDialog != null) viewDialog.hideDialog();
                            Toast.makeText(LoginActivity.this, "Your account is inactive.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        updateFcmAndNavigate(userModel, user.getPhoneNumber());
                    } else {
                        Log.e("AUTH_DEBUG", "handlePostSignIn: userModel is NULL");
                        startMainActivity();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("AUTH_DEBUG", "handlePostSignIn: fetchUserData Error", e);
                    if (viewDialog != null) viewDialog.hideDialog();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
    }

    private void updateFcmAndNavigate(UserModel userModel, String phoneNumber) {
        Log.d("AUTH_DEBUG", "updateFcmAndNavigate: Starting for " + phoneNumber);
        
        boolean isForgotMpin = getIntent().getBooleanExtra("is_forgot_mpin", false);
        String method = prefs.getString("last_login_method", "OTP");
        if (currentSessionId != null) {
            if (currentSessionId.startsWith("login_wa")) method = "WHATSAPP";
            else if (currentSessionId.startsWith("login_") && !currentSessionId.startsWith("login_hanu")) method = "TELEGRAM";
            prefs.edit().putString("last_login_method", method).apply();
        }
        
        final String finalMethod = method;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token = task.getResult();
                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
                FirebaseService.getInstance().updateFcmToken(phoneNumber, token);
            }

            // Update last login method on success
            FirebaseService.getInstance().updateLastLoginMethod(phoneNumber, finalMethod);

            if (viewDialog != null) viewDialog.hideDialog();

            if (userModel != null && userModel.getMpin() != null && !userModel.getMpin().isEmpty()) {
                CommonUtils.saveUserName(userModel.getName());
                
                if (isForgotMpin) {
                    Log.d("AUTH_DEBUG", "updateFcmAndNavigate: Forgot MPIN request, routing to Set MPIN");
                    Intent intent = new Intent(this, SetMpinActivity.class);
                    intent.putExtra("mobile", phoneNumber);
                    intent.putExtra("existing_name", userModel.getName());
                    startActivity(intent);
                    finish();
                } else if (("WHATSAPP".equals(finalMethod) || "TELEGRAM".equals(finalMethod)) && !prefs.getBoolean("isAppLocked", false)) {
                    Log.d("AUTH_DEBUG", "updateFcmAndNavigate: Social login success, skipping MPIN to Home");
                    startMainActivity();
                } else {
                    Log.d("AUTH_DEBUG", "updateFcmAndNavigate: Routing to MPIN Login");
                    Intent intent = new Intent(this, MpinLoginActivity.class);
                    intent.putExtra("mobile", phoneNumber.replace("+91", "").replace(" ", ""));
                    intent.putExtra("mpin", userModel.getMpin());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                Log.d("AUTH_DEBUG", "updateFcmAndNavigate: New user, routing to Set MPIN");
                Intent intent = new Intent(this, SetMpinActivity.class);
                intent.putExtra("mobile", phoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (sessionListener != null) sessionListener.remove();
        if (viewDialog != null) viewDialog.hideDialog();
        super.onDestroy();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void fetchAndCall() {
        FirebaseService.getInstance().fetchAdminMobile(new FirebaseService.AdminCallback() {
            @Override
            public void onAdminLoaded(String adminMobile) {
                if (adminMobile != null && !adminMobile.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + adminMobile));
                    startActivity(intent);
                }
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(LoginActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchAndWhatsApp() {
        FirebaseService.getInstance().fetchSupportConfig(new FirebaseService.ConfigCallback() {
            @Override
            public void onConfigLoaded(String phone, String message) {
                if (phone != null && !phone.isEmpty()) {
                    String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message != null ? message : "");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(LoginActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkRequiredPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Toast.makeText(this, "Permissions Granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isTestNumber(String phone) {
        if (phone == null || testUsersList == null) return false;
        
        String cleanPhone = phone.replaceAll("\\D", "");
        if (cleanPhone.length() > 10) {
            cleanPhone = cleanPhone.substring(cleanPhone.length() - 10);
        }
        
        for (String testPhone : testUsersList) {
            String cleanTestPhone = testPhone.replaceAll("\\D", "");
            if (cleanTestPhone.length() > 10) {
                cleanTestPhone = cleanTestPhone.substring(cleanTestPhone.length() - 10);
            }
            if (cleanPhone.equals(cleanTestPhone)) return true;
        }
        return false;
    }

    private void sendVerificationCode(String phoneNumber) {
        btnLogin.setEnabled(false);
        viewDialog.showDialog();

        if ("hanu".equalsIgnoreCase(otpProvider) && !isTestNumber(phoneNumber)) {
            final String otp = generateRandomOtp();
            currentSessionId = "login_hanu_" + UUID.randomUUID().toString();
            getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("pending_hanu_session", currentSessionId).apply();
            
            Toast.makeText(this, "Sending OTP...", Toast.LENGTH_SHORT).show();

            FirebaseService.getInstance().sendHanuOtp(phoneNumber, otp, hanuApiKey, hanuUrl, new FirebaseService.HanuCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> {
                        btnLogin.setEnabled(true);
                        viewDialog.hideDialog();
                        
                        boolean isForgotMpin = getIntent().getBooleanExtra("is_forgot_mpin", false);
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        intent.putExtra("is_hanu", true);
                        intent.putExtra("hanu_otp", otp);
                        intent.putExtra("session_id", currentSessionId);
                        intent.putExtra("phone_number", etPhoneNumber.getText().toString().trim());
                        intent.putExtra("is_forgot_mpin", isForgotMpin);
                        startActivity(intent);
                    });
                }

                @Override
                public void onError(Exception e) {
                    runOnUiThread(() -> {
                        Log.e("AUTH_DEBUG", "HanuOTP failed, falling back to Firebase", e);
                        Toast.makeText(LoginActivity.this, "Primary OTP Server failed, trying alternative...", Toast.LENGTH_SHORT).show();
                        FirebaseService.getInstance().verifyPhoneNumber(LoginActivity.this, phoneNumber, mCallbacks);
                    });
                }
            });
        } else {
            Toast.makeText(this, "Sending OTP...", Toast.LENGTH_SHORT).show();
            FirebaseService.getInstance().verifyPhoneNumber(this, phoneNumber, mCallbacks);
        }
    }

    private String generateRandomOtp() {
        SecureRandom random = new SecureRandom();
        int otp = random.nextInt(900000) + 100000; // 6 digits
        return String.valueOf(otp);
    }

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
            signInWithPhoneAuthCredential(credential);
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            if (btnLogin != null) btnLogin.setEnabled(true);
            if (viewDialog != null) viewDialog.hideDialog();
            Toast.makeText(LoginActivity.this, "Verification failed: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            
            if (btnLoginTelegram != null) btnLoginTelegram.setVisibility(isTelegramEnabled ? View.VISIBLE : View.GONE);
            if (btnLoginWhatsApp != null) btnLoginWhatsApp.setVisibility(isWhatsAppEnabled ? View.VISIBLE : View.GONE);
            
            if (isTelegramEnabled || isWhatsAppEnabled) {
                Toast.makeText(LoginActivity.this, "Try logging in via WhatsApp or Telegram", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            btnLogin.setEnabled(true);
            viewDialog.hideDialog();
            
            // Check if this is for Forgot MPIN
            boolean isForgotMpin = getIntent().getBooleanExtra("is_forgot_mpin", false);
            
            Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
            intent.putExtra("verificationId", verificationId);
            intent.putExtra("phone_number", etPhoneNumber.getText().toString().trim());
            intent.putExtra("is_forgot_mpin", isForgotMpin);
            startActivity(intent);
        }
    };

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        viewDialog.showDialog();
        FirebaseService.getInstance().signInWithCredential(credential, task -> {
            if (task.isSuccessful()) {
                FirebaseUser user = FirebaseService.getInstance().getCurrentUser();
                if (user != null && user.getPhoneNumber() != null) {
                    FirebaseService.getInstance().fetchUserData(user.getPhoneNumber(), true, new FirebaseService.UserCallback() {
                        @Override
                        public void onUserLoaded(UserModel userModel) {
                            if (userModel != null && "0".equals(userModel.getActive())) {
                                FirebaseService.getInstance().signOut();
                                viewDialog.hideDialog();
                                Toast.makeText(LoginActivity.this, "Your account is inactive. Contact admin for support.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            updateFcmAndNavigate(userModel, user.getPhoneNumber());
                        }
                        @Override
                        public void onError(Exception e) {
                            viewDialog.hideDialog();
                            startMainActivity();
                        }
                    });
                } else {
                    viewDialog.hideDialog();
                    startMainActivity();
                }
            } else {
                viewDialog.hideDialog();
                Toast.makeText(this, "Sign-in failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
