// Stand-in for the Firebase SDK's com.google.firebase.FirebaseException: the base of the errors the Auth and
// Firestore stand-ins report.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
