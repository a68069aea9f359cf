// Stand-in for the Firestore SDK's CollectionReference: a collection of the in-memory Firestore by path; a query over
// its documents, and the way to its documents (by id, or a new random id) and to add one.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, false);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, FirebaseFirestore.checkPath(path + "/" + id, true));
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Task<Void> set = ref.set(data);
        // The Task is complete on return, unlike the SDK's add, which finishes later.
        return set.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(set.getException());
    }
}
