package com.brarolia.android.models;

import com.google.firebase.firestore.Exclude;

/**
 * Firestore POJO for a chat message (chats/{mobile}/messages).
 * No-arg constructor required by Firestore's deserializer.
 */
public class ChatMessageModel {

    private String id;                     // document id, not stored in the message
    private String sender;                 // "user" or admin
    private String message;
    private long   timestamp;
    private String type;                   // "text" / "image"
    private String imageUrl;

    // No-arg constructor for Firestore
    public ChatMessageModel() {}

    /**
     * Used when creating a message to send. id is left null, since it is not stored in the
     * document.
     */
    public ChatMessageModel(String sender, String message, long timestamp, String type, String imageUrl) {
        this.sender    = sender;
        this.message   = message;
        this.timestamp = timestamp;
        this.type      = type;
        this.imageUrl  = imageUrl;
    }

    // ── Getters and Setters ──────────────────────────────────────────────────

    @Exclude
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
