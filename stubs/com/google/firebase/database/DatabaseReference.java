// Stand-in for the Realtime Database SDK's DatabaseReference: ".info/serverTimeOffset" is 0 (the stand-in
// services run on this machine, so its clock is the server's); no other path holds data.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Object value = path.equals(".info/serverTimeOffset") ? (Object) 0L : null;
        // The listener gets a single call. The SDK keeps calling it on every later change.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(value)));
        return listener;
    }
}
