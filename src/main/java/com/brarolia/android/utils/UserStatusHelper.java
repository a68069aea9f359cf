package com.brarolia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.brarolia.android.BuildConfig;
import com.brarolia.android.activities.LoginActivity;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;

/**
 * Checks the signed-in user's account before an action, and handles the account errors that
 * screens get back from the server.
 */
public class UserStatusHelper {

    public static void checkSecurity(Activity activity) {
        if (BuildConfig.BYPASS_SECURITY) return;
        // No security checks are defined for this build beyond the bypass flag.
    }

    public static void checkStatus(Activity activity, Runnable onAllowed) {
        checkStatus(activity, false, onAllowed);
    }

    /**
     * Runs onAllowed when the account is active. An inactive account ("0") is signed out and sent
     * to LoginActivity. With isLogin (right after sign-in) a user with no document yet is allowed,
     * so that it can be registered; otherwise it is signed out too.
     */
    public static void checkStatus(Activity activity, boolean isLogin, Runnable onAllowed) {
        // The phone number is the lookup key, so a user without one is sent to login.
        FirebaseUser user = FirebaseService.getInstance().getCurrentUser();
        if (user == null || user.getPhoneNumber() == null) {
            logout(activity, "Please login to continue.");
            return;
        }
        FirebaseService.getInstance().checkUserActiveStatus(user.getPhoneNumber(), new FirebaseService.UserCallback() {
            @Override
            public void onUserLoaded(UserModel userModel) {
                // The callback can arrive after the screen has closed. Nothing runs then.
                if (activity.isFinishing()) return;
                if (userModel == null && !isLogin) {
                    logout(activity, "Account not found. Please login again.");
                } else if (userModel != null && "0".equals(userModel.getActive())) {
                    logout(activity, "Your account is inactive. Contact admin for support.");
                } else {
                    onAllowed.run();
                }
            }

            @Override
            public void onError(Exception e) {
                // The check could not be made: go on, as the login screen does on a fetch error.
                if (!activity.isFinishing()) onAllowed.run();
            }
        });
    }

    /**
     * Returns true when error is a known account error and has been handled (user signed out and
     * sent to LoginActivity); false otherwise, also for null.
     */
    public static boolean handleCommonError(Activity activity, String error) {
        if (error == null) return false;
        // Matched as a substring because the text arrives as an exception message, as from
        // BetEngine's transaction.
        if (error.contains("USER_NOT_FOUND")) {
            logout(activity, "Account not found. Please login again.");
            return true;
        }
        return false;
    }

    private static void logout(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        FirebaseService.getInstance().signOut();
        Intent intent = new Intent(activity, LoginActivity.class);
        // Clears the back stack, so Back cannot return to the signed-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
