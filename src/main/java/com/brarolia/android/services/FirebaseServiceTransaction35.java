package com.brarolia.android.services;

import com.google.firebase.firestore.Transaction;

/**
 * Transaction body holding the FirebaseService and twelve captured values, forwarded unchanged to
 * a static FirebaseService method with the running transaction.
 */
public final class FirebaseServiceTransaction35 implements Transaction.Function {
    public final FirebaseService f$0;
    public final String f$1;
    public final double f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;
    public final String f$8;
    public final String f$9;
    public final long f$10;
    public final String f$11;
    public final String f$12;

    public FirebaseServiceTransaction35(FirebaseService firebaseService, String str, double d, String str2, String str3, String str4, String str5, String str6, String str7, String str8, long j, String str9, String str10) {
        this.f$0 = firebaseService;
        this.f$1 = str;
        this.f$2 = d;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = str5;
        this.f$7 = str6;
        this.f$8 = str7;
        this.f$9 = str8;
        this.f$10 = j;
        this.f$11 = str9;
        this.f$12 = str10;
    }

    @Override
    public final Object apply(Transaction transaction) {
        // Most fields are Strings, so swapping two still compiles but feeds the wrong parameters;
        // keep this order identical to the constructor.
        return FirebaseService.$r8$lambda$l7U7wyXJxZLpDQvPPU9UuOfUVNY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, transaction);
    }
}
