/*
 * Shows the signed-in user's conversation as a list that is refilled whole on each snapshot and
 * scrolled to the newest message. It also keeps the user's unread count at zero while the screen
 * is open. The phone number read from FirebaseAuth is the key for every service call: reading
 * messages, watching the summary, resetting the count and sending. Sending empties the box at once
 * and puts the text back only if the write fails.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ListenerRegistration;
import com.brarolia.android.R;
import com.brarolia.android.adapters.ChatAdapter;
import com.brarolia.android.models.ChatMessageModel;
import com.brarolia.android.models.ChatSummaryModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with the admin: the conversation of the signed-in user, live, and a text box to send.
 * Both listeners are removed in onDestroy.
 */
public class ChatActivity extends BaseActivity {

    /**
     * Handed to ChatAdapter at creation and refilled in place on each snapshot; being final, it is
     * never reassigned.
     */
    private final List<ChatMessageModel> messageList = new ArrayList<>();
    private ChatAdapter adapter;
    private RecyclerView rvChat;
    private EditText etMessage;
    private String mobile;
    private ListenerRegistration messagesListener;
    private ListenerRegistration summaryListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        rvChat = findViewById(R.id.rvChat);
        etMessage = findViewById(R.id.etMessage);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With stackFromEnd, rows fill from the bottom, so a conversation shorter than the screen
        // sits at the bottom instead of the top.
        layoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(messageList);
        rvChat.setAdapter(adapter);

        mobile = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        FirebaseService service = FirebaseService.getInstance();
        // Zeroes the unread counter once on opening; the summary listener below covers messages
        // that arrive afterwards.
        service.resetUserUnreadCount(mobile);

        messagesListener = service.listenToMessages(mobile, new FirebaseService.ChatCallback() {
            @Override
            public void onMessagesLoaded(List<ChatMessageModel> messages) {
                // The callback's list replaces the old contents entirely rather than being
                // appended, and notifyDataSetChanged then rebinds every row.
                messageList.clear();
                messageList.addAll(messages);
                adapter.notifyDataSetChanged();
                // Scrolls only when there is a last index; on an empty list size() - 1 would be
                // -1.
                if (!messageList.isEmpty()) rvChat.scrollToPosition(messageList.size() - 1);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(ChatActivity.this, "Failed to load messages", Toast.LENGTH_SHORT).show();
            }
        });

        // Messages from the admin arrive while the chat is open: they count as read.
        summaryListener = service.listenToChatSummary(mobile, new FirebaseService.ChatSummaryCallback() {
            @Override
            public void onSummaryLoaded(ChatSummaryModel summary) {
                // Resets only when the count is positive, so a summary already at zero causes no
                // further write.
                if (summary != null && summary.getUserUnreadCount() > 0) service.resetUserUnreadCount(mobile);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        findViewById(R.id.btnSend).setOnClickListener(v -> {
            // Trimmed first, so input made only of spaces counts as empty and nothing is sent.
            String text = etMessage.getText().toString().trim();
            if (text.isEmpty()) return;
            // Cleared before the send completes; on failure the captured text is restored so the
            // user can send it again.
            etMessage.setText("");
            service.sendMessage(mobile, CommonUtils.getUserName(), text, task -> {
                if (!task.isSuccessful()) {
                    etMessage.setText(text);
                    Toast.makeText(this, "Message not sent", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both registrations stops snapshot callbacks from reaching the views of a
        // destroyed activity.
        if (messagesListener != null) messagesListener.remove();
        if (summaryListener != null) summaryListener.remove();
    }
}
