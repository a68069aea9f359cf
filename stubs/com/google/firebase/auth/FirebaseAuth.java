// Stand-in for the Firebase Auth SDK's FirebaseAuth: a plain in-process sign-in by phone number (no server).
// signInWithCredential signs in the phone number a code was "sent" to (PhoneAuthProvider) when the code matches.
// signInWithCustomToken: the token is the phone number it signs in, in E.164 form ("+919876543210"); any other
// token fails. Failures are FirebaseExceptions.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.verify(credential);
        if (phone == null) {
            return Tasks.forException(new FirebaseException("The verification code from SMS/TOTP is invalid."));
        }
        return signIn(phone);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || !PhoneAuthProvider.isPhoneNumber(token)) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect."));
        }
        return signIn(token);
    }

    /**
     * The Task is already complete on return. The SDK's sign-in completes later.
     */
    private Task<AuthResult> signIn(String phone) {
        FirebaseUser user = new FirebaseUser(phone);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }
}
