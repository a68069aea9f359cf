package com.brarolia.android.models;

/**
 * Firestore POJO for a notification (notifications). Only its document id is used so far.
 * No-arg constructor required by Firestore's deserializer.
 */
public class NotificationModel {

    private String id;

    // No-arg constructor for Firestore
    public NotificationModel() {}

    /**
     * There is no getter, so the id is only held and never serialised back.
     */
    public void setId(String id) { this.id = id; }
}
