/*
 * Checks ChatActivity against a summary document keyed by the user's mobile and its messages
 * subcollection. Opening the screen shows the seeded messages and zeroes the user's unread count.
 * Sending a text adds a user message and updates lastMessage and the admin unread count. An admin
 * image needs one tap to reveal it and a second to open it full screen.
 */
package com.brarolia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Chat with the admin: two messages shown, unread reset, a text sent, an admin image revealed then opened. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes one message under the user's chat. The id fixes the document, so calling again with
     * the same id overwrites that message.
     */
    private void message(String id, String sender, String text, long ts, String type, String url) {
        Map<String, Object> m = new HashMap<>();
        m.put("sender", sender);
        m.put("message", text);
        m.put("timestamp", ts);
        m.put("type", type);
        m.put("imageUrl", url);
        db.collection("chats").document("9876543210").collection("messages").document(id).set(m);
    }

    @Test
    public void showsSendsAndOpensImages() {
        db.clearPersistence();
        FirebaseAuth.getInstance().signInWithCustomToken("+919876543210");
        Map<String, Object> summary = new HashMap<>();
        // Opening the screen must reset this seeded count of 2 to 0.
        summary.put("userUnreadCount", 2L);
        db.collection("chats").document("9876543210").set(summary);
        message("m1", "admin", "Welcome", 1000L, "text", null);
        // An admin image message with empty text; its URL must reach the full-screen viewer
        // unchanged.
        message("m2", "admin", "", 2000L, "image", "http://127.0.0.1:1/qr.png");
        idle();

        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rvChat);
        // Both seeded messages are shown.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(0L, (long) chat().getLong("userUnreadCount"));

        ((EditText) activity.findViewById(R.id.etMessage)).setText("Need help");
        activity.findViewById(R.id.btnSend).performClick();
        idle();
        // The sent text appears as a third item.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Need help", chat().getString("lastMessage"));
        // adminUnreadCount was never seeded, so sending one message must bring it to 1.
        assertEquals(1L, (long) chat().getLong("adminUnreadCount"));
        Task<QuerySnapshot> sent = db.collection("chats").document("9876543210").collection("messages")
                .whereEqualTo("sender", "user").get();
        idle();
        // Exactly one stored message has the user as sender.
        assertEquals(1, sent.getResult().size());

        // An admin image starts blurred: the first tap reveals it, the next opens it full screen.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardImage).performClick();
        idle();
        // Laid out again after idling, so the holder at position 1 is bound for the second tap.
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardImage).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/qr.png", opened.getStringExtra("image_url"));
    }

    private DocumentSnapshot chat() {
        // Reads the summary document; the idle lets the get complete before getResult.
        Task<DocumentSnapshot> t = db.collection("chats").document("9876543210").get();
        idle();
        return t.getResult();
    }
}
