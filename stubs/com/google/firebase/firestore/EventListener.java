// Stand-in for the Firestore SDK's EventListener: receives the snapshots of the in-memory Firestore on the main thread.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
