// Stand-in for the Firebase Auth SDK's PhoneAuthProvider, with a stand-in SMS gateway: verifyPhoneNumber makes a
// random 6-digit code for the number, "sends" it by writing it to the log (tag "FirebaseAuth",
// "SMS code 123456 sent to +919876543210") and calls onCodeSent with a new verification id on the main thread;
// an ill-formed number gets onVerificationFailed. getCredential pairs a verification id with the typed code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> SENT = new ConcurrentHashMap<>(); // verification id -> {phone, code}

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        private ForceResendingToken() {
        }
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        String phone = options.phoneNumber;
        if (phone == null || !isPhoneNumber(phone)) {
            main.post(() -> options.callbacks.onVerificationFailed(
                    new FirebaseException("The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        SENT.put(verificationId, new String[]{phone, code});
        Log.i("FirebaseAuth", "SMS code " + code + " sent to " + phone);
        // onVerificationCompleted is never called here. The SDK calls it on instant verification
        // or auto-retrieval.
        main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static boolean isPhoneNumber(String s) {
        return s.matches("\\+[1-9][0-9]{7,14}");
    }

    /** The phone number the credential's code was sent to, if the code is right (each code signs in once). */
    static String verify(PhoneAuthCredential credential) {
        String[] sent = SENT.get(String.valueOf(credential.verificationId));
        if (sent == null || !sent[1].equals(credential.smsCode)) return null;
        SENT.remove(credential.verificationId);
        return sent[0];
    }
}
