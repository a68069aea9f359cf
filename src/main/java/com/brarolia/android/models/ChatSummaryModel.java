package com.brarolia.android.models;

/**
 * Firestore POJO for a chat summary (chats/{mobile}). No field of it is read yet.
 * No-arg constructor required by Firestore's deserializer.
 */
public class ChatSummaryModel {

    // No-arg constructor for Firestore
    public ChatSummaryModel() {}
}
