// Stand-in for the Firestore SDK's FieldValue: write sentinels the in-memory Firestore resolves when it writes a
// document (increment adds to the stored number, serverTimestamp becomes this machine's time).
package com.google.firebase.firestore;

public final class FieldValue {
    final Number increment; // null = server timestamp

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    public static FieldValue increment(double d) {
        return new FieldValue(d);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }
}
