// Stand-in for the Realtime Database SDK's DatabaseError: the error a listener gets (the stand-in raises none).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
