package com.brarolia.android.models;

/**
 * Firestore POJO for a chat summary (chats/{mobile}). ChatActivity reads the user's unread count.
 * No-arg constructor required by Firestore's deserializer.
 */
public class ChatSummaryModel {

    /**
     * Unread messages for the user. If the field is missing, this primitive long stays 0.
     */
    private long userUnreadCount;

    // No-arg constructor for Firestore
    public ChatSummaryModel() {}

    public long getUserUnreadCount() { return userUnreadCount; }
    public void setUserUnreadCount(long userUnreadCount) { this.userUnreadCount = userUnreadCount; }
}
