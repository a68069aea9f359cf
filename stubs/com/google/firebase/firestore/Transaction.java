// Stand-in for the Firestore SDK's Transaction: reads documents of the in-memory Firestore at once and collects
// writes, which FirebaseFirestore.runTransaction applies together when the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<FirebaseFirestore.Op> ops = new ArrayList<>();

    Transaction() {
    }

    /**
     * Allows reads after writes, unlike Firestore, which requires all reads first.
     */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        ops.add(new FirebaseFirestore.Op('s', documentRef.path, data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        ops.add(new FirebaseFirestore.Op('u', documentRef.path, FirebaseFirestore.pairs(field, value, moreFieldsAndValues)));
        return this;
    }
}
