// Stand-in for the Firebase Auth SDK's PhoneAuthOptions: the phone number and callbacks of a verification by the
// Auth stand-in (timeout and activity are accepted; the stand-in has no auto-retrieval to time out).
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {
    final String phoneNumber;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions(Builder builder) {
        phoneNumber = builder.phoneNumber;
        callbacks = builder.callbacks;
    }

    /**
     * The auth argument is ignored.
     */
    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder();
    }

    public static final class Builder {
        private String phoneNumber;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            return this;
        }

        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * Nothing is checked here. The SDK's build() throws when the callbacks or timeout are
         * unset.
         */
        public PhoneAuthOptions build() {
            return new PhoneAuthOptions(this);
        }
    }
}
