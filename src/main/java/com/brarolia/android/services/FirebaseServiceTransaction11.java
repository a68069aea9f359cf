package com.brarolia.android.services;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Transaction;

/**
 * Transaction body that keeps the FirebaseService and seven captured values as fields and passes
 * them, in constructor order, to a static FirebaseService method together with the running
 * transaction.
 */
public final class FirebaseServiceTransaction11 implements Transaction.Function {
    public final FirebaseService f$0;
    public final DocumentReference f$1;
    public final DocumentReference f$2;
    public final String f$3;
    public final double f$4;
    public final DocumentReference f$5;
    public final String f$6;
    public final long f$7;

    public FirebaseServiceTransaction11(FirebaseService firebaseService, DocumentReference documentReference, DocumentReference documentReference2, String str, double d, DocumentReference documentReference3, String str2, long j) {
        this.f$0 = firebaseService;
        this.f$1 = documentReference;
        this.f$2 = documentReference2;
        this.f$3 = str;
        this.f$4 = d;
        this.f$5 = documentReference3;
        this.f$6 = str2;
        this.f$7 = j;
    }

    @Override
    public final Object apply(Transaction transaction) {
        // Argument order must mirror the constructor; the returned object becomes the
        // transaction's result.
        return FirebaseService.$r8$lambda$LMT_3_fqe4mOKcjt4FfYu5wdmtM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, transaction);
    }
}
