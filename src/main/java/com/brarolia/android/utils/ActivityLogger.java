package com.brarolia.android.utils;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to log user activities to Firestore
 */
public class ActivityLogger {
    private static final String TAG = "ActivityLogger";
    private static final String COLLECTION_NAME = "activities";
    /**
     * Created lazily on the first getInstance call; the synchronized getter keeps it to one
     * instance across threads.
     */
    private static ActivityLogger instance;
    private final FirebaseFirestore db;

    private ActivityLogger() {
        db = FirebaseFirestore.getInstance();
    }

    public static synchronized ActivityLogger getInstance() {
        if (instance == null) {
            instance = new ActivityLogger();
        }
        return instance;
    }

    /**
     * Log an activity to Firestore
     *
     * @param mobile      The mobile number of the user
     * @param type        The type of activity
     * @param changedBy   Who made the change
     * @param metadata    Additional metadata for the activity
     */
    public void logActivity(String mobile, String type, String changedBy, Map<String, Object> metadata) {
        if (mobile == null || mobile.isEmpty()) {
            Log.e(TAG, "Cannot log activity: Mobile number is null or empty");
            return;
        }

        // Clean mobile number (remove country code and spaces)
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");

        // Create document with activity data
        Map<String, Object> activityData = new HashMap<>();
        activityData.put("mobile", cleanMobile);
        activityData.put("userName", CommonUtils.getUserName());
        activityData.put("type", type);
        activityData.put("changedBy", changedBy);
        // The server fills timestamp on write, while createdAt is the device clock now, so the two
        // can differ.
        activityData.put("timestamp", FieldValue.serverTimestamp());
        activityData.put("createdAt", Timestamp.now());
        // Null metadata is stored as an empty map, so the field is always present.
        activityData.put("metadata", metadata != null ? metadata : new HashMap<String, Object>());

        // Add to Firestore
        db.collection(COLLECTION_NAME)
                .add(activityData)
                .addOnSuccessListener(documentReference -> {
                    Log.d(TAG, "Activity logged with ID: " + documentReference.getId());
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error logging activity: " + e.getMessage());
                    e.printStackTrace();
                });
    }
}
