// Stand-in for the Firebase Auth SDK's FirebaseUser: the user the Auth stand-in signed in, known by phone number.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Phone sign-in gives no display name. */
    public String getDisplayName() {
        return null;
    }
}
