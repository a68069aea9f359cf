package com.brarolia.android.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion callback keeping the FirebaseService, eleven captured values and a further
 * OnCompleteListener, all forwarded with the finished task to a static FirebaseService method.
 */
public final class FirebaseServiceOnCompleteListener83 implements OnCompleteListener {
    public final FirebaseService f$0;
    public final String f$1;
    public final double f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;
    public final String f$8;
    public final long f$9;
    public final String f$10;
    public final String f$11;
    public final OnCompleteListener f$12;

    public FirebaseServiceOnCompleteListener83(FirebaseService firebaseService, String str, double d, String str2, String str3, String str4, String str5, String str6, String str7, long j, String str8, String str9, OnCompleteListener onCompleteListener) {
        this.f$0 = firebaseService;
        this.f$1 = str;
        this.f$2 = d;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = str5;
        this.f$7 = str6;
        this.f$8 = str7;
        this.f$9 = j;
        this.f$10 = str8;
        this.f$11 = str9;
        this.f$12 = onCompleteListener;
    }

    @Override
    public final void onComplete(Task task) {
        // Runs for both successful and failed tasks; f$12 is only passed along here, not invoked,
        // so whether it fires depends on the target method.
        FirebaseService.$r8$lambda$NVGxcPL8BpYzMszQ3m3s7fs79Pk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, task);
    }
}
