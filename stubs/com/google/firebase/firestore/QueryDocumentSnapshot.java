// Stand-in for the Firestore SDK's QueryDocumentSnapshot: a document (always existing) in a query result of the
// in-memory Firestore.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        super(db, path, data);
    }
}
