// Stand-in for the Firebase SDK's com.google.firebase.Timestamp: a point in time (milliseconds) as the in-memory
// Firestore stores it; ordered and compared by value.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {
    /**
     * Precision is milliseconds only, where the SDK's Timestamp keeps seconds and nanoseconds.
     */
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + Math.floorDiv(millis, 1000) + ", nanoseconds=" + Math.floorMod(millis, 1000) * 1000000 + ")";
    }
}
