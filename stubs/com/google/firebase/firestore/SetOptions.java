// Stand-in for the Firestore SDK's SetOptions: merge() makes a set() of the in-memory Firestore merge its fields
// into the document instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
