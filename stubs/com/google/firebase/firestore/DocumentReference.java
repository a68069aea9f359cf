// Stand-in for the Firestore SDK's DocumentReference: a document of the in-memory Firestore by path; reads it,
// writes it (set, set with merge, update of existing documents only, delete), reaches its subcollections, and
// listens to it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, FirebaseFirestore.checkPath(path + "/" + collectionPath, false));
    }

    DocumentSnapshot snapshot() {
        synchronized (db) {
            return new DocumentSnapshot(db, path, db.docs.get(path));
        }
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Object data) {
        return db.write(new FirebaseFirestore.Op('s', path, data));
    }

    /**
     * Any SetOptions act as a full merge. The SDK's mergeFields would write only the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return db.write(new FirebaseFirestore.Op('m', path, data));
    }

    public Task<Void> update(Map<String, Object> data) {
        return db.write(new FirebaseFirestore.Op('u', path, data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(FirebaseFirestore.pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return db.write(new FirebaseFirestore.Op('d', path, null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(this::snapshot, listener);
    }
}
