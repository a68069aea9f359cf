/*
 * Wraps Firestore, the Realtime Database server-offset node, Firebase Auth and one HTTP call
 * behind a lazily created singleton, so screens can read app configuration, user profiles, chat,
 * markets, result charts and bid and transaction history, and can write user updates, withdraw
 * requests and spin rewards. Almost every method strips "+91" and spaces from the mobile number
 * and uses the result as the document id under users or chats, so callers may pass either form.
 * Results come back asynchronously through small per-feature callback interfaces, or, for live
 * data, through snapshot listeners whose ListenerRegistration the caller must keep and remove.
 * Paths that move wallet money run inside Firestore transactions that adjust balances and append a
 * record under daily_transactions/{IST yyyy-MM-dd}/records, and fetchTransactions later reads
 * those records back as a collection group.
 */
package com.brarolia.android.services;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Filter;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.brarolia.android.models.ChatMessageModel;
import com.brarolia.android.models.ChatSummaryModel;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.models.JackpotDayModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.NotificationModel;
import com.brarolia.android.models.PanelResultModel;
import com.brarolia.android.models.PlayedBidModel;
import com.brarolia.android.models.StarlineDayModel;
import com.brarolia.android.models.TransactionModel;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.models.WithdrawRequestModel;
import com.brarolia.android.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirebaseService {

    /**
     * Created on first getInstance call and then reused for the life of the process; nothing
     * resets it, so db and auth below are effectively process-wide.
     */
    private static FirebaseService instance;
    /**
     * Default Firestore instance, captured once; every query and transaction in this class goes
     * through it.
     */
    private final FirebaseFirestore db;
    /**
     * Default FirebaseAuth instance, used both for phone and custom-token sign-in and for reading
     * the current user in fetchGames, fetchTickerData and signOut.
     */
    private final FirebaseAuth auth;

    /**
     * Private so the only way to obtain the service is getInstance, which keeps a single set of
     * Firebase handles.
     */
    private FirebaseService() {
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
    }

    /**
     * Keeps the local clock in sync with Firebase server time by listening to
     * .info/serverTimeOffset.
     */
    public void syncServerTime() {
        // Uses the Realtime Database rather than Firestore because the offset lives under the
        // special .info path, which only that client exposes.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference offsetRef = database.getReference(".info/serverTimeOffset");

        // The listener is never removed and no registration is returned, so it keeps firing for
        // every offset change while the process lives; calling this method twice attaches two
        // listeners.
        offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Reading as Long.class yields null when the node has no value yet, and that case
                // is skipped so no bogus time is pushed.
                Long offset = snapshot.getValue(Long.class);
                if (offset != null) {
                    // The offset is the server's estimate of server time minus local time, so
                    // adding it to the local clock gives server time; for example a local clock of
                    // 1,000,000 ms with an offset of 2,500 ms passes 1,002,500 to CommonUtils.
                    long serverTime = System.currentTimeMillis() + offset;
                    CommonUtils.syncWithServerTime(serverTime);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled listener only logs; CommonUtils keeps whatever server time it was
                // last given.
                android.util.Log.e("FirebaseService", "Server time sync failed: " + error.getMessage());
            }
        });
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build their own instance
     * and split state between two db handles.
     */
    public static synchronized FirebaseService getInstance() {
        if (instance == null) {
            instance = new FirebaseService();
        }
        return instance;
    }

    /**
     * Shared by the recharge and deposit loaders; onConfigLoaded receives the raw field map of the
     * config document with no key checks or defaults applied.
     */
    public interface DepositConfigCallback {
        void onConfigLoaded(Map<String, Object> config);

        void onError(Exception e);
    }

    /**
     * Reads app_config/recharge once; the caller gets the whole document map and must look up its
     * own keys.
     */
    public void fetchRechargeConfig(DepositConfigCallback callback) {
        db.collection("app_config").document("recharge")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    // A missing document is reported through onError instead of an empty map, so
                    // callers cannot confuse "no config" with "config with no fields".
                    if (documentSnapshot.exists()) {
                        callback.onConfigLoaded(documentSnapshot.getData());
                    } else {
                        callback.onError(new Exception("Recharge config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Same shape as fetchRechargeConfig but for app_config/deposit, with its own error message so
     * the two cases can be told apart in logs.
     */
    public void fetchDepositConfig(DepositConfigCallback callback) {
        db.collection("app_config").document("deposit")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        callback.onConfigLoaded(documentSnapshot.getData());
                    } else {
                        callback.onError(new Exception("Config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * onNotificationsLoaded may receive an empty list when nothing matches; onError carries only
     * Firestore read failures.
     */
    public interface NotificationCallback {
        void onNotificationsLoaded(List<NotificationModel> notifications);

        void onError(Exception e);
    }

    /**
     * Returns broadcast notifications plus those addressed to this user, newest first, at most 50
     * per call.
     */
    public void fetchNotifications(String mobile, NotificationCallback callback) {
        // Unlike the other methods a null mobile does not throw here; it becomes an empty string
        // and the query still runs, so broadcast notifications are still returned.
        String cleanMobile = mobile != null ? mobile.replace("+91", "").replace(" ", "") : "";
        // The OR filter matches either the main_market topic or a userIds array containing the
        // cleaned mobile, so one query serves both shared and per-user notifications before
        // ordering by timestamp descending and capping at 50.
        db.collection("notifications")
                .where(Filter.or(
                        Filter.equalTo("topic", "main_market"),
                        Filter.arrayContains("userIds", cleanMobile)))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<NotificationModel> list = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        // toObject returns null for a document it cannot map, and such documents
                        // are dropped rather than failing the whole list.
                        NotificationModel model = doc.toObject(NotificationModel.class);
                        if (model != null) {
                            // The model does not carry its own id from the document body, so the
                            // Firestore document id is copied in for later lookups.
                            model.setId(doc.getId());
                            list.add(model);
                        }
                    }
                    callback.onNotificationsLoaded(list);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * onUserLoaded receives null to mean "no such user document", which is different from an
     * error.
     */
    public interface UserCallback {
        void onUserLoaded(UserModel user);

        void onError(Exception e);
    }

    /**
     * Lookup-only variant: an unknown number yields onUserLoaded(null) and never creates a
     * document.
     */
    public void fetchUserData(String mobile, UserCallback callback) {
        fetchUserData(mobile, false, callback);
    }

    /**
     * mobile must not be null here because replace is called on it directly. When the user exists
     * the login fields are refreshed as a side effect; when it does not, createIfMissing decides
     * between registering and reporting null.
     */
    public void fetchUserData(String mobile, boolean createIfMissing, UserCallback callback) {
        // The cleaned number is the users document id, so "+91 12345 67890" and "1234567890" both
        // resolve to document 1234567890.
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        UserModel user = documentSnapshot.toObject(UserModel.class);
                        if (user != null) {
                            // User exists - update login timestamp and mark as logged in
                            updateLoginDetails(cleanMobile);
                            callback.onUserLoaded(user);
                        }
                    } else if (createIfMissing) {
                        // Only create new user if requested (e.g. during registration)
                        createNewUser(cleanMobile, callback);
                    } else {
                        // Not-found without creation is signalled by null so the caller can route
                        // to registration.
                        callback.onUserLoaded(null);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Plain read with no login refresh and no creation, so it can be polled to check status
     * without changing the user document.
     */
    public void checkUserActiveStatus(String mobile, UserCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        UserModel user = documentSnapshot.toObject(UserModel.class);
                        callback.onUserLoaded(user);
                    } else {
                        callback.onUserLoaded(null);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Registers a new user in three asynchronous stages: read the bonus from app_config/recharge,
     * read the admin number from app_config/admin, then write the user either inside a transaction
     * that also credits counters or with a plain set.
     */
    private void createNewUser(String mobile, UserCallback callback) {
        // 1. Fetch registration bonus from recharge config
        db.collection("app_config").document("recharge").get().addOnCompleteListener(rechargeTask -> {
            // The bonus stays 0.0 when the read fails, the document is missing, or the bonus field
            // is absent or not numeric; a string value such as "50" is therefore ignored.
            double fetchedBonus = 0.0;
            if (rechargeTask.isSuccessful() && rechargeTask.getResult() != null && rechargeTask.getResult().exists()) {
                Object b = rechargeTask.getResult().get("bonus");
                if (b instanceof Number) {
                    fetchedBonus = ((Number) b).doubleValue();
                }
            }
            // Copied into a final local because the nested lambdas below capture it.
            final double finalBonus = fetchedBonus;

            // 2. Fetch Admin Mobile
            db.collection("app_config").document("admin").get().addOnCompleteListener(adminTask -> {
                // Starts empty and getString can set it to null when the field is missing; the
                // next statement maps null back to an empty string.
                String adminMobileRaw = "";
                if (adminTask.isSuccessful() && adminTask.getResult() != null && adminTask.getResult().exists()) {
                    adminMobileRaw = adminTask.getResult().getString("adminMobile");
                }
                // Normalised the same way as user numbers so it matches a users document id, for
                // example "+91 12345 67890" becomes "1234567890".
                final String finalAdminMobile = (adminMobileRaw != null)
                        ? adminMobileRaw.replace("+91", "").replace(" ", "")
                        : "";

                UserModel newUser = new UserModel();
                newUser.setMobile(mobile);

                // Default name: USER_ + last 4 digits of mobile
                String lastFour = mobile.substring(Math.max(0, mobile.length() - 4));
                String defaultName = "USER_" + lastFour;
                // toUpperCase only affects the prefix and any letters; a digit suffix is
                // unchanged, so the example above yields USER_7890.
                newUser.setName(defaultName.toUpperCase());

                // The bonus is written straight into the starting wallet, so no separate wallet
                // increment is needed for the new user in either path below.
                newUser.setWallet(finalBonus);
                // Registration and last-login both come from CommonUtils' IST clock, which
                // syncServerTime keeps aligned with server time.
                newUser.setRegistrationDate(CommonUtils.getCurrentISTMillis());
                newUser.setLastLoginDate(CommonUtils.getCurrentISTMillis());
                // A fresh user is treated as already logged in, matching what updateLoginDetails
                // sets for returning users.
                newUser.setLoggedIn(true);
                newUser.setActive("1");
                newUser.setFirstRechargeBonusReceived(false);
                // Zero coordinates act as a placeholder until updateLocation writes real ones.
                newUser.setLatitude(0.0);
                newUser.setLongitude(0.0);
                newUser.setDeviceModel(android.os.Build.MODEL);
                newUser.setDeviceManufacturer(android.os.Build.MANUFACTURER);

                String uniqueDeviceId = CommonUtils.getUniqueDeviceId(
                        com.brarolia.android.MyApplication.getAppContext());
                newUser.setAndroidVersion(uniqueDeviceId);

                // The transactional path needs both a positive bonus and a known admin number; if
                // either is missing the user is saved with a plain set and no admin counters
                // change.
                if (finalBonus > 0 && !finalAdminMobile.isEmpty()) {
                    // Transactional registration + bonus distribution
                    db.runTransaction(transaction -> {
                        DocumentReference adminRef = db.collection("users").document(finalAdminMobile);
                        // If the admin document does not exist, the later transaction.update on it
                        // fails, the whole transaction rolls back, and the failure listener below
                        // takes over.
                        DocumentSnapshot adminSnap = transaction.get(adminRef);

                        // 1. Read Admin Wallet
                        if (adminSnap.exists()) {
                            Object w = adminSnap.get("wallet");
                            if (w != null) {
                                try {
                                    long adminBalance = (long) Double.parseDouble(w.toString());
                                } catch (Exception e) {
                                }
                            }
                        }

                        // One timestamp is reused for the record's timestamp, createdAt and date
                        // key so all three agree.
                        long ts = CommonUtils.getCurrentISTMillis();
                        // The date is formatted in Asia/Kolkata so records group by the IST
                        // calendar day; a moment at 20:00 UTC is 01:30 IST the next day and is
                        // filed under that next date.
                        java.text.SimpleDateFormat dateSdf = new java.text.SimpleDateFormat("yyyy-MM-dd",
                                java.util.Locale.US);
                        dateSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
                        String date = dateSdf.format(new java.util.Date(ts));

                        // 1. Create User
                        transaction.set(db.collection("users").document(mobile), newUser);

                        // 2. Update Admin Wallet
                        transaction.update(adminRef, "wallet", FieldValue.increment(finalBonus));

                        // 2.1 Update Global Admin Total Register Bonus
                        DocumentReference globalAdminRef = db.collection("users")
                                .document(CommonUtils.getGlobalAdminMobile());
                        transaction.update(globalAdminRef, "total_register_bonus",
                                FieldValue.increment(finalBonus));

                        // 3. Create User Transaction Record
                        DocumentReference userTxnRef = db.collection("daily_transactions").document(date)
                                .collection("records").document();
                        Map<String, Object> userTxn = new HashMap<>();
                        userTxn.put("mobile", mobile);
                        userTxn.put("userName", newUser.getName());
                        userTxn.put("amount", finalBonus);
                        userTxn.put("type", "CREDIT");
                        userTxn.put("remark", "Welcome Bonus");
                        userTxn.put("transactionMode", "WelcomeBonus");
                        userTxn.put("timestamp", ts);
                        userTxn.put("createdAt", new Timestamp(new java.util.Date(ts)));
                        userTxn.put("date", date);
                        // The recorded balance equals the bonus because the new wallet was set to
                        // exactly that amount above.
                        userTxn.put("balance", finalBonus);
                        transaction.set(userTxnRef, userTxn);

                        // Only the writes matter; the transaction's result value is unused, so it
                        // returns null.
                        return null;
                    }).addOnSuccessListener(aVoid -> callback.onUserLoaded(newUser))
                            .addOnFailureListener(e -> {
                                // Logs the transaction error before retrying so the cause is not
                                // lost when the fallback succeeds.
                                android.util.Log.e("FirebaseService", "Registration transaction failed, falling back",
                                        e);
                                // Fall back to saving the user document without the transaction
                                db.collection("users").document(mobile).set(newUser)
                                        .addOnSuccessListener(aVoid -> {
                                            if (finalBonus > 0)
                                                addBonusTransaction(mobile, finalBonus);
                                            // The callback receives the locally built model, not a
                                            // fresh read, so it matches what was written.
                                            callback.onUserLoaded(newUser);
                                        })
                                        .addOnFailureListener(callback::onError);
                            });
                } else {
                    // No bonus or no admin, just create user
                    db.collection("users").document(mobile).set(newUser)
                            .addOnSuccessListener(aVoid -> {
                                if (finalBonus > 0)
                                    addBonusTransaction(mobile, finalBonus);
                                callback.onUserLoaded(newUser);
                            })
                            .addOnFailureListener(callback::onError);
                }
            });
        });
    }

    /**
     * Writes a single Welcome Bonus CREDIT record outside any transaction; the add is
     * fire-and-forget, so a failed write is not reported to anyone.
     */
    private void addBonusTransaction(String mobile, double amount) {
        Map<String, Object> txn = new HashMap<>();
        txn.put("mobile", mobile);
        // The name comes from CommonUtils.getUserName(), not from the model being registered.
        txn.put("userName", CommonUtils.getUserName());
        txn.put("amount", amount);
        txn.put("type", "CREDIT");
        txn.put("remark", "Welcome Bonus");
        txn.put("transactionMode", "WelcomeBonus");
        long nowTs = CommonUtils.getCurrentISTMillis();
        txn.put("timestamp", nowTs);
        txn.put("createdAt", new Timestamp(new java.util.Date(nowTs)));

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // Same IST yyyy-MM-dd key as the transactional path, so both ways of registering land in
        // the same daily bucket.
        String dateStr = sdf.format(new java.util.Date(nowTs));
        txn.put("date", dateStr);
        // balance equals the credited amount, matching a wallet that started at that bonus.
        txn.put("balance", amount);

        db.collection("daily_transactions").document(dateStr)
                .collection("records").add(txn);
    }

    /**
     * Partial update of login fields; update fails on a missing document, which is why it is only
     * called after fetchUserData has seen the user exist, and with no listener attached any
     * failure goes unreported.
     */
    private void updateLoginDetails(String mobile) {
        java.util.Map<String, Object> updates = new java.util.HashMap<>();
        updates.put("lastLoginDate", CommonUtils.getCurrentISTMillis());
        // signOut later writes false to this same field, so the pair tracks whether a session is
        // active.
        updates.put("isLoggedIn", true);
        // Refresh device info on every login
        updates.put("deviceModel", android.os.Build.MODEL);
        updates.put("deviceManufacturer", android.os.Build.MANUFACTURER);
        String uniqueDeviceId = CommonUtils.getUniqueDeviceId(
                com.brarolia.android.MyApplication.getAppContext());
        updates.put("androidVersion", uniqueDeviceId);

        db.collection("users").document(mobile).update(updates);
    }

    /**
     * Fire-and-forget coordinate update; a null mobile is ignored rather than throwing, and a
     * missing user document makes the update fail without notice.
     */
    public void updateLocation(String mobile, double lat, double lon) {
        if (mobile == null)
            return;
        // Same normalisation as every other user write, so the document id matches the one
        // registration created.
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        java.util.Map<String, Object> updates = new java.util.HashMap<>();
        updates.put("latitude", lat);
        updates.put("longitude", lon);
        db.collection("users").document(cleanMobile).update(updates);
    }

    /**
     * Both values must be present; a null token is skipped so the stored token is never cleared by
     * accident.
     */
    public void updateFcmToken(String mobile, String token) {
        if (mobile == null || token == null)
            return;
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile).update("fcmToken", token);
    }

    /**
     * Records which login route the user last used; null inputs are silently ignored.
     */
    public void updateLastLoginMethod(String mobile, String method) {
        if (mobile == null || method == null)
            return;
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile).update("lastLoginMethod", method);
    }

    /**
     * onBlockedMarketsLoaded always receives a list, possibly empty, never null.
     */
    public interface BlockedMarketCallback {
        void onBlockedMarketsLoaded(List<String> blockedMarkets);

        void onError(Exception e);
    }

    /**
     * Returns null for a null mobile, so callers must null-check before calling remove() on the
     * result; otherwise the registration stays live until removed.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToUserBlockedMarkets(String mobile,
            BlockedMarketCallback callback) {
        if (mobile == null)
            return null;
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        return db.collection("users").document(cleanMobile)
                .addSnapshotListener((doc, e) -> {
                    // After a listen error Firestore stops delivering events to this listener, so
                    // the caller must re-subscribe to keep watching.
                    if (e != null) {
                        callback.onError(e);
                        return;
                    }
                    // Each event delivers the whole current list, not a change set; a missing
                    // document or missing blockedMarket field produces an empty list so the screen
                    // can clear any old blocks.
                    if (doc != null && doc.exists()) {
                        UserModel userModel = doc.toObject(UserModel.class);
                        if (userModel != null && userModel.getBlockedMarket() != null) {
                            callback.onBlockedMarketsLoaded(userModel.getBlockedMarket());
                        } else {
                            callback.onBlockedMarketsLoaded(new java.util.ArrayList<>());
                        }
                    } else {
                        callback.onBlockedMarketsLoaded(new java.util.ArrayList<>());
                    }
                });
    }

    /**
     * Shared by the support and login WhatsApp loaders; either string may be null when the
     * matching field is absent.
     */
    public interface ConfigCallback {
        void onConfigLoaded(String phone, String message);

        void onError(Exception e);
    }

    /**
     * Reads phone and message from app_config/whatsapp without defaults, so null fields pass
     * through to the caller.
     */
    public void fetchSupportConfig(ConfigCallback callback) {
        db.collection("app_config").document("whatsapp")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String phone = documentSnapshot.getString("phone");
                        String message = documentSnapshot.getString("message");
                        callback.onConfigLoaded(phone, message);
                    } else {
                        callback.onError(new Exception("Support config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Fetches the phone number specifically for opening WhatsApp from the Login
     * screen.
     * If 'phoneForWhatsappLogin' is not set, it defaults to the main 'phone'
     * number.
     */
    public void fetchLoginWhatsAppConfig(ConfigCallback callback) {
        // Reads the same app_config/whatsapp document as fetchSupportConfig and fetchShareConfig,
        // so all three change together.
        db.collection("app_config").document("whatsapp")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String phone = documentSnapshot.getString("phoneForWhatsappLogin");
                        // An empty or missing login-specific number falls back to phone; for
                        // example phoneForWhatsappLogin "" with phone "1234567890" yields
                        // "1234567890".
                        if (phone == null || phone.isEmpty()) {
                            phone = documentSnapshot.getString("phone");
                        }
                        String message = documentSnapshot.getString("message");
                        callback.onConfigLoaded(phone, message);
                    } else {
                        callback.onError(new Exception("WhatsApp Login config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface TelegramCallback {
        void onTelegramLoaded(String username, String message);

        void onError(Exception e);
    }

    /**
     * Reads username and message from app_config/telegram; either may be null, and only a missing
     * document is an error.
     */
    public void fetchTelegramConfig(TelegramCallback callback) {
        db.collection("app_config").document("telegram")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String username = documentSnapshot.getString("username");
                        String message = documentSnapshot.getString("message");
                        callback.onTelegramLoaded(username, message);
                    } else {
                        callback.onError(new Exception("Telegram config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface ShareCallback {
        void onShareLoaded(String phone, String shareMessage);

        void onError(Exception e);
    }

    /**
     * Uses the same whatsapp document as support but returns shareMessage instead of message.
     */
    public void fetchShareConfig(ShareCallback callback) {
        db.collection("app_config").document("whatsapp")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String phone = documentSnapshot.getString("phone");
                        String shareMessage = documentSnapshot.getString("shareMessage");
                        callback.onShareLoaded(phone, shareMessage);
                    } else {
                        callback.onError(new Exception("Share config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Messages arrive as a complete ordered list on every change.
     */
    public interface ChatCallback {
        void onMessagesLoaded(List<ChatMessageModel> messages);

        void onError(Exception e);
    }

    /**
     * onSummaryLoaded may receive null when no chat document exists yet.
     */
    public interface ChatSummaryCallback {
        void onSummaryLoaded(ChatSummaryModel summary);

        void onError(Exception e);
    }

    /**
     * Plain-text shortcut: type is "text" and imageUrl is null.
     */
    public void sendMessage(String mobile, String userName, String message,
            com.google.android.gms.tasks.OnCompleteListener<DocumentReference> listener) {
        sendMessage(mobile, userName, message, "text", null, listener);
    }

    /**
     * Makes two independent writes: a merge into the chat summary and an add to the messages
     * subcollection. The listener reports only the message add; the summary write is not awaited
     * or reported, so the two may finish in either order and a summary failure is invisible.
     */
    public void sendMessage(String mobile, String userName, String message, String type, String imageUrl,
            com.google.android.gms.tasks.OnCompleteListener<DocumentReference> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");

        long ts = CommonUtils.getCurrentISTMillis();

        // The sender is fixed to "user"; this method only ever writes the user side of the
        // conversation.
        ChatMessageModel chatMessage = new ChatMessageModel("user", message, ts, type, imageUrl);

        // Update summary document with proper typed values
        Map<String, Object> chatUpdates = new HashMap<>();
        chatUpdates.put("userName", userName != null ? userName.toUpperCase() : "");
        // Image messages show a placeholder preview in the summary instead of their caption or
        // URL.
        chatUpdates.put("lastMessage", "image".equals(type) ? "Sent an image" : message);
        chatUpdates.put("lastTimestamp", ts);
        chatUpdates.put("lastSender", "user");
        chatUpdates.put("userMobile", cleanMobile);
        // Because the summary is written with merge on every send, createdAt is replaced each time
        // and reflects the latest message, not the first.
        chatUpdates.put("createdAt", new Timestamp(new java.util.Date(ts)));
        // increment is applied on the server, so two quick messages from 2 unread become 4, not 3;
        // the admin counter is separate from the userUnreadCount that resetUserUnreadCount clears.
        chatUpdates.put("adminUnreadCount", FieldValue.increment(1));

        // SetOptions.merge keeps fields this map does not name, such as userUnreadCount, and
        // creates the document on the first message.
        db.collection("chats").document(cleanMobile).set(chatUpdates, SetOptions.merge());

        // Add message to subcollection
        db.collection("chats").document(cleanMobile).collection("messages")
                .add(chatMessage)
                .addOnCompleteListener(listener);
    }

    /**
     * Messages are ordered oldest first by timestamp; each event rebuilds the full list, and the
     * registration must be removed when the screen closes.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToMessages(String mobile,
            ChatCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        return db.collection("chats").document(cleanMobile).collection("messages")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    if (value != null) {
                        List<ChatMessageModel> messages = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            ChatMessageModel model = doc.toObject(ChatMessageModel.class);
                            if (model != null) {
                                // Ids come from the document, letting the caller key or
                                // de-duplicate messages across events.
                                model.setId(doc.getId());
                                messages.add(model);
                            }
                        }
                        callback.onMessagesLoaded(messages);
                    }
                });
    }

    /**
     * Live view of the chat summary document; a missing document is reported as null instead of an
     * error.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToChatSummary(String mobile,
            ChatSummaryCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        return db.collection("chats").document(cleanMobile)
                .addSnapshotListener((doc, e) -> {
                    if (e != null) {
                        callback.onError(e);
                        return;
                    }
                    if (doc != null && doc.exists()) {
                        ChatSummaryModel model = doc.toObject(ChatSummaryModel.class);
                        callback.onSummaryLoaded(model);
                    } else {
                        callback.onSummaryLoaded(null);
                    }
                });
    }

    /**
     * Sets only userUnreadCount to zero; an empty or null mobile is ignored, and update fails
     * unreported if no chat document exists yet.
     */
    public void resetUserUnreadCount(String mobile) {
        if (mobile == null || mobile.isEmpty())
            return;
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("chats").document(cleanMobile).update("userUnreadCount", 0);
    }

    /**
     * Reserves the funds for a withdrawal in one transaction: checks the balance, decrements the
     * wallet, files a pending request, and logs a pending DEBIT record. Config and clock values
     * are prepared first, outside the transaction.
     */
    public void submitWithdrawRequest(String mobile, String name, String amount, String mode, String holderName,
            String payNumber, String ifsc, String bankName,
            com.google.android.gms.tasks.OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        // An amount that fails to parse stays 0 instead of aborting, and the request continues
        // with that value.
        double withdrawAmount = 0;
        try {
            withdrawAmount = Double.parseDouble(amount);
        } catch (Exception ignored) {
        }
        final double finalWithdrawAmount = withdrawAmount;

        // A single timestamp feeds the request, the record, and the IST date and time strings, so
        // they all describe the same instant.
        long ts = CommonUtils.getCurrentISTMillis();
        java.text.SimpleDateFormat dateSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        dateSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        String date = dateSdf.format(new java.util.Date(ts));

        // hh:mm a renders a 12-hour clock, so 14:05 IST is stored as "02:05 PM".
        java.text.SimpleDateFormat timeSdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.US);
        timeSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        String time = timeSdf.format(new java.util.Date(ts));

        // The admin number is read before the transaction starts; a failed or missing read leaves
        // it empty, which only skips the admin wallet step.
        db.collection("app_config").document("admin").get().addOnCompleteListener(adminTask -> {
            String adminMobileRaw = "";
            if (adminTask.isSuccessful() && adminTask.getResult() != null && adminTask.getResult().exists()) {
                adminMobileRaw = adminTask.getResult().getString("adminMobile");
            }
            final String finalAdminMobile = (adminMobileRaw != null)
                    ? adminMobileRaw.replace("+91", "").replace(" ", "")
                    : "";

            // The explicit Void type argument makes the returned task a Task<Void>, matching the
            // OnCompleteListener<Void> the caller passed.
            db.<Void>runTransaction(transaction -> {
                // 1. Fetch User Data
                DocumentReference userRef = db.collection("users").document(cleanMobile);
                // The user is read inside the transaction so the balance check and deduction see
                // one consistent value even if another write races it.
                DocumentSnapshot userSnap = transaction.get(userRef);
                if (!userSnap.exists()) {
                    // Throwing aborts the transaction and makes the listener's task fail with this
                    // exception and its message.
                    throw new FirebaseFirestoreException("USER_NOT_FOUND", FirebaseFirestoreException.Code.ABORTED);
                }

                double currentWallet = 0.0;
                // wallet may be stored as a number or as a string; parsing its text handles both,
                // and an unreadable value counts as 0.
                Object w = userSnap.get("wallet");
                if (w != null) {
                    try {
                        currentWallet = Double.parseDouble(w.toString());
                    } catch (Exception ignored) {
                    }
                }

                // 2. Verification: Balance check
                if (currentWallet < finalWithdrawAmount) {
                    throw new FirebaseFirestoreException("Insufficient Balance",
                            FirebaseFirestoreException.Code.ABORTED);
                }

                // 3. Update User Wallet (Deduct)
                transaction.update(userRef, "wallet", FieldValue.increment(-finalWithdrawAmount));

                // 4. Update Admin Wallet (Deduct)
                if (!finalAdminMobile.isEmpty()) {
                    DocumentReference adminRef = db.collection("users").document(finalAdminMobile);
                    transaction.update(adminRef, "wallet", FieldValue.increment(-finalWithdrawAmount));
                }

                // 5. Create Request
                DocumentReference requestRef = db.collection("withdraw_requests").document();
                Map<String, Object> request = new HashMap<>();
                request.put("mobile", cleanMobile);
                request.put("name", name != null ? name.toUpperCase() : "");
                request.put("amount", finalWithdrawAmount);
                request.put("mode", mode);
                request.put("holderName", holderName);
                request.put("payNumber", payNumber);
                request.put("ifsc", ifsc);
                request.put("bankName", bankName);
                // Requests start as pending; this code never changes the status afterwards.
                request.put("status", "pending");
                request.put("timestamp", ts);
                request.put("createdAt", new Timestamp(new java.util.Date(ts)));
                request.put("date", date);
                request.put("time", time);
                transaction.set(requestRef, request);

                // 6. Create User Transaction Record
                DocumentReference txnRef = db.collection("daily_transactions").document(date)
                        .collection("records").document();
                Map<String, Object> txn = new HashMap<>();
                txn.put("mobile", cleanMobile);
                txn.put("userName", name != null ? name.toUpperCase() : "");
                txn.put("amount", finalWithdrawAmount);
                txn.put("remark", "Withdrawal Request");
                txn.put("type", "DEBIT");
                txn.put("status", "pending");
                txn.put("transactionMode", "Request");
                // The balance is computed from the value read in this transaction, for example 500
                // - 200 = 300, matching the wallet after the increment.
                txn.put("balance", currentWallet - finalWithdrawAmount);
                txn.put("date", date);
                txn.put("time", time);
                txn.put("timestamp", ts);
                txn.put("createdAt", new Timestamp(new java.util.Date(ts)));
                transaction.set(txnRef, txn);

                return null;
            }).addOnCompleteListener(listener);
        });
    }

    /**
     * The admin number is passed through exactly as stored, with no "+91" or space stripping.
     */
    public interface AdminCallback {
        void onAdminLoaded(String adminMobile);

        void onError(Exception e);
    }

    /**
     * Returns app_config/admin.adminMobile raw; callers that use it as a users document id must
     * normalise it themselves, as createNewUser and submitWithdrawRequest do.
     */
    public void fetchAdminMobile(AdminCallback callback) {
        db.collection("app_config").document("admin")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String adminMobile = documentSnapshot.getString("adminMobile");
                        callback.onAdminLoaded(adminMobile);
                    } else {
                        callback.onError(new Exception("Admin config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * onNoticeLoaded never receives null: a missing content field becomes an empty string.
     */
    public interface NoticeCallback {
        void onNoticeLoaded(String content);

        void onError(Exception e);
    }

    /**
     * A missing notice document is an error, while a document without content is an empty notice.
     */
    public void fetchNotice(NoticeCallback callback) {
        db.collection("app_config").document("notice")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String content = documentSnapshot.getString("content");
                        callback.onNoticeLoaded(content != null ? content : "");
                    } else {
                        callback.onError(new Exception("Notice not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Keys are setting names; only entries whose stored value is a boolean are included.
     */
    public interface NotificationSettingCallback {
        void onSettingsLoaded(Map<String, Boolean> settings);

        void onError(Exception e);
    }

    /**
     * Reads the notificationSettings map from the user document and copies only its boolean
     * entries; a missing map yields an empty settings map, while a missing user is an error.
     */
    public void fetchNotificationSettings(String mobile, NotificationSettingCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        // Note: settings is a map in Firestore
                        Map<String, Object> data = (Map<String, Object>) documentSnapshot.get("notificationSettings");
                        Map<String, Boolean> settings = new HashMap<>();
                        if (data != null) {
                            for (Map.Entry<String, Object> entry : data.entrySet()) {
                                // Non-boolean values are skipped, so a stored {"market": true,
                                // "x": "yes"} arrives as {"market": true}.
                                if (entry.getValue() instanceof Boolean) {
                                    settings.put(entry.getKey(), (Boolean) entry.getValue());
                                }
                            }
                        }
                        callback.onSettingsLoaded(settings);
                    } else {
                        callback.onError(new Exception("User not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Updates one key inside the notificationSettings map without replacing its other keys.
     */
    public void updateNotificationSetting(String mobile, String field, boolean value,
            com.google.android.gms.tasks.OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile)
                .update("notificationSettings." + field, value)
                .addOnCompleteListener(listener);
    }

    public interface GameCallback {
        void onGamesLoaded(List<GameModel> games);

        void onError(Exception e);
    }

    /**
     * Requires a signed-in Firebase user and otherwise fails at once, without a network call,
     * using a PERMISSION_DENIED code so callers can handle both cases alike. Active games come
     * back sorted by their order field.
     */
    public void fetchGames(GameCallback callback) {
        com.google.firebase.auth.FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            callback.onError(new com.google.firebase.firestore.FirebaseFirestoreException("Session Expired",
                    com.google.firebase.firestore.FirebaseFirestoreException.Code.PERMISSION_DENIED));
            return;
        }

        db.collection("games")
                .whereEqualTo("isActive", true) // Only fetch active games
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<GameModel> games = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        GameModel model = doc.toObject(GameModel.class);
                        if (model != null) {
                            model.setId(doc.getId());
                            games.add(model);
                        }
                    }
                    // Sort games by order in local memory
                    java.util.Collections.sort(games, (g1, g2) -> Integer.compare(g1.getOrder(), g2.getOrder()));
                    callback.onGamesLoaded(games);
                })
                .addOnFailureListener(e -> {
                    // The type check and log are purely diagnostic; every failure still reaches
                    // onError below.
                    if (e instanceof com.google.firebase.firestore.FirebaseFirestoreException) {
                        com.google.firebase.firestore.FirebaseFirestoreException fe = (com.google.firebase.firestore.FirebaseFirestoreException) e;
                        if (fe.getCode() == com.google.firebase.firestore.FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            android.util.Log.e("FirebaseService",
                                    "Permission Denied: User in Firestore but missing from Auth list.");
                        }
                    }
                    callback.onError(e);
                });
    }

    /**
     * Every parameter arrives with a default already applied, so implementations never see null.
     */
    public interface WithdrawConfigCallback {
        void onConfigLoaded(String terms, long minAmt, long maxAmt, int startHour, int endHour,
                boolean showPaytm, boolean showGpay, boolean showPhonepe,
                long countLimit, long amountLimit, boolean withdrawWithInfo, boolean withdrawOnOff);

        void onError(Exception e);
    }

    /**
     * Reads app_config/withdraw and fills defaults for absent fields: minAmount, maxAmount and
     * both limits 0, start hour 0, end hour 24, the three payment toggles true, withdrawWithInfo
     * false, withdrawOnOff true.
     */
    public void fetchWithdrawConfig(WithdrawConfigCallback callback) {
        db.collection("app_config").document("withdraw").get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String terms = documentSnapshot.getString("terms");
                        Long minAmt = documentSnapshot.getLong("minAmount");
                        Long maxAmt = documentSnapshot.getLong("maxAmount");

                        Long startHour = documentSnapshot.getLong("withdrawStartHour");
                        Long endHour = documentSnapshot.getLong("withdrawEndHour");
                        Boolean showPaytm = documentSnapshot.getBoolean("showPaytm");
                        Boolean showGpay = documentSnapshot.getBoolean("showGpay");
                        Boolean showPhonepe = documentSnapshot.getBoolean("showPhonepe");
                        Long dailyWithdrawalLimit = documentSnapshot.getLong("withdrawCountLimit");
                        Long totalAmountLimit = documentSnapshot.getLong("withdrawTotalAmountLimit");
                        Boolean withdrawWithInfo = documentSnapshot.getBoolean("withdrawWithInfo");
                        Boolean withdrawOnOff = documentSnapshot.getBoolean("withdrawOnOff");
                        // Example: a document holding only minAmount 100 is delivered as ("", 100,
                        // 0, 0, 24, true, true, true, 0, 0, false, true).
                        callback.onConfigLoaded(
                                terms != null ? terms : "",
                                minAmt != null ? minAmt : 0,
                                maxAmt != null ? maxAmt : 0,
                                startHour != null ? startHour.intValue() : 0,
                                endHour != null ? endHour.intValue() : 24,
                                showPaytm != null ? showPaytm : true,
                                showGpay != null ? showGpay : true,
                                showPhonepe != null ? showPhonepe : true,
                                dailyWithdrawalLimit != null ? dailyWithdrawalLimit : 0,
                                totalAmountLimit != null ? totalAmountLimit : 0,
                                withdrawWithInfo != null ? withdrawWithInfo : false,
                                withdrawOnOff != null ? withdrawOnOff : true);
                    } else {
                        callback.onError(new Exception("Withdraw config not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface DailyWithdrawalStatsCallback {
        void onStatsLoaded(int count, double totalAmount);

        void onError(Exception e);
    }

    /**
     * date must use the same yyyy-MM-dd IST format that submitWithdrawRequest writes, or nothing
     * matches. Every request for that day counts, whatever its status.
     */
    public void fetchDailyWithdrawalStats(String mobile, String date, DailyWithdrawalStatsCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("withdraw_requests")
                .whereEqualTo("mobile", cleanMobile)
                .whereEqualTo("date", date)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    int count = 0;
                    double totalAmount = 0.0;
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        // The count includes requests without a numeric amount, while only present
                        // amounts are summed; requests of 200 and 300 give (2, 500.0).
                        count++;
                        Double amount = doc.getDouble("amount");
                        if (amount != null) {
                            totalAmount += amount;
                        }
                    }
                    callback.onStatsLoaded(count, totalAmount);
                })
                .addOnFailureListener(callback::onError);
    }

    public interface BettingConfigCallback {
        void onConfigLoaded(int startHour, long maintainBalance);

        void onError(Exception e);
    }

    /**
     * Delivers the betting start hour and maintain-balance value and, as a side effect, pushes the
     * min and max bid limits into CommonUtils. onError is never called: a missing document or a
     * failed read both yield (0, 0).
     */
    public void fetchBettingConfig(BettingConfigCallback callback) {
        db.collection("app_config").document("betting").get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Long bettingStartHour = documentSnapshot.getLong("betting_start_hour");
                        Long maintainBalance = documentSnapshot.getLong("maintain_balance");

                        // Fetch Min/Max Bids into CommonUtils
                        Long minBid = documentSnapshot.getLong("min_bid");
                        Long maxBid = documentSnapshot.getLong("max_bid");
                        Long minTotalBid = documentSnapshot.getLong("min_total_bid");
                        Long maxTotalBid = documentSnapshot.getLong("max_total_bid");

                        // Each limit is written only when its field is present, so an absent field
                        // leaves whatever value CommonUtils held before.
                        if (minBid != null)
                            CommonUtils.setMinBid(minBid.intValue());
                        if (maxBid != null)
                            CommonUtils.setMaxBid(maxBid.intValue());
                        if (minTotalBid != null)
                            CommonUtils.setMinTotalBid(minTotalBid.intValue());
                        if (maxTotalBid != null)
                            CommonUtils.setMaxTotalBid(maxTotalBid.intValue());

                        callback.onConfigLoaded(
                                bettingStartHour != null ? bettingStartHour.intValue() : 0,
                                maintainBalance != null ? maintainBalance : 0);
                    } else {
                        callback.onConfigLoaded(0, 0);
                    }
                })
                .addOnFailureListener(e -> {
                    // Fallback to defaults if fails
                    callback.onConfigLoaded(0, 0);
                });
    }

    /**
     * Overwrites the five bank fields together and stamps lastBankUpdateDate with the IST clock;
     * update fails through the listener if the user document does not exist.
     */
    public void updateBankDetails(String mobile, String acHolder, String acNo, String ifsc, String bankName,
            String branchName, OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Map<String, Object> updates = new HashMap<>();
        updates.put("acHolder", acHolder);
        updates.put("acNo", acNo);
        updates.put("ifsc", ifsc);
        updates.put("bankName", bankName);
        updates.put("branchName", branchName);
        updates.put("lastBankUpdateDate", CommonUtils.getCurrentISTMillis());
        db.collection("users").document(cleanMobile).update(updates).addOnCompleteListener(listener);
    }

    /**
     * Writes the password exactly as given together with lastPasswordUpdateDate, using update, so
     * the user document must already exist.
     */
    public void updatePassword(String mobile, String newPassword, OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Map<String, Object> updates = new HashMap<>();
        updates.put("password", newPassword);
        updates.put("lastPasswordUpdateDate", CommonUtils.getCurrentISTMillis());
        db.collection("users").document(cleanMobile).update(updates).addOnCompleteListener(listener);
    }

    /**
     * Single-field mpin update; the listener reports both success and a missing user document.
     */
    public void updateMpin(String mobile, String mpin, OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collection("users").document(cleanMobile).update("mpin", mpin).addOnCompleteListener(listener);
    }

    public interface SpinConfigCallback {
        void onConfigLoaded(boolean isEnabled);

        void onError(Exception e);
    }

    /**
     * Missing document and missing or false is_enabled all mean disabled; only a read failure
     * reaches onError.
     */
    public void fetchSpinConfig(SpinConfigCallback callback) {
        db.collection("app_config").document("spin_and_win")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Boolean isEnabled = documentSnapshot.getBoolean("is_enabled");
                        callback.onConfigLoaded(isEnabled != null && isEnabled);
                    } else {
                        callback.onConfigLoaded(false); // Default: disabled
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Credits a daily spin reward at most once per IST day. The check of lastSpinDate and the
     * credit run in one transaction, so two taps on different devices cannot both pass.
     */
    public void claimSpinReward(String mobile, double amount, OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        long ts = CommonUtils.getCurrentISTMillis();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // today uses the same IST yyyy-MM-dd key as the transaction records, so one spin per IST
        // calendar day is allowed.
        final String today = sdf.format(new java.util.Date(ts));

        DocumentReference userRef = db.collection("users").document(cleanMobile);
        DocumentReference adminConfigRef = db.collection("app_config").document("admin");
        // CommonUtils.getGlobalAdminMobile() supplies the document that holds the running
        // total_spin_win counter.
        DocumentReference globalAdminRef = db.collection("users").document(CommonUtils.getGlobalAdminMobile());

        db.runTransaction(transaction -> {
            // Both documents are read before any write, as Firestore transactions require.
            DocumentSnapshot snapshot = transaction.get(userRef);
            DocumentSnapshot adminConfig = transaction.get(adminConfigRef);

            String lastSpin = snapshot.getString("lastSpinDate");
            // Example: lastSpinDate equal to today aborts with "Already spun today"; a different
            // date or a missing field lets the spin continue.
            if (today.equals(lastSpin)) {
                throw new FirebaseFirestoreException("Already spun today", FirebaseFirestoreException.Code.ABORTED);
            }

            // If the admin config document does not exist, getString returns null, the number
            // becomes empty, and the admin wallet step is skipped.
            String adminMobileRaw = adminConfig.getString("adminMobile");
            final String finalAdminMobile = (adminMobileRaw != null)
                    ? adminMobileRaw.replace("+91", "").replace(" ", "")
                    : "";

            double currentWallet = 0.0;
            Object w = snapshot.get("wallet");
            // Numeric wallets are read directly and string wallets parsed, while anything
            // unreadable counts as 0; this value only feeds the recorded balance.
            if (w instanceof Number) {
                currentWallet = ((Number) w).doubleValue();
            } else if (w != null) {
                try {
                    currentWallet = Double.parseDouble(w.toString());
                } catch (Exception ignored) {
                }
            }

            // 1. Update user wallet and last spin date
            transaction.update(userRef, "wallet", FieldValue.increment(amount), "lastSpinDate", today);

            // 2. Update admin wallet
            if (!finalAdminMobile.isEmpty()) {
                // With an admin configured, the admin wallet moves up by the reward as well.
                DocumentReference adminRef = db.collection("users").document(finalAdminMobile);
                transaction.update(adminRef, "wallet", FieldValue.increment(amount));
            }

            // 2.1 Update Global Admin Total Spin Win
            transaction.update(globalAdminRef, "total_spin_win", FieldValue.increment(amount));

            // 3. Create Record
            DocumentReference txnRef = db.collection("daily_transactions").document(today).collection("records")
                    .document();
            java.util.Map<String, Object> txn = new java.util.HashMap<>();
            txn.put("mobile", cleanMobile);
            txn.put("amount", amount);
            txn.put("type", "CREDIT");
            txn.put("remark", "Daily Lucky Spin Reward");
            txn.put("transactionMode", "LuckySpinReward");
            txn.put("timestamp", ts);
            txn.put("createdAt", new com.google.firebase.Timestamp(new java.util.Date(ts)));
            txn.put("date", today);
            // The recorded balance is the pre-spin wallet plus the reward, for example 120 + 10 =
            // 130.
            txn.put("balance", currentWallet + amount);
            transaction.set(txnRef, txn);

            return null;
        }).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onComplete(com.google.android.gms.tasks.Tasks.forResult(null));
            } else {
                listener.onComplete(com.google.android.gms.tasks.Tasks.forException(task.getException()));
            }
        });
    }

    /**
     * Saves the name in upper case, or an empty string when null, together with the mpin, by
     * update, so registration must already have created the document.
     */
    public void updateRegistration(String mobile, String name, String mpin,
            OnCompleteListener<Void> listener) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Map<String, Object> updates = new HashMap<>();
        updates.put("name", name != null ? name.toUpperCase() : "");
        updates.put("mpin", mpin);
        db.collection("users").document(cleanMobile).update(updates).addOnCompleteListener(listener);
    }

    public interface TickerCallback {
        void onTickerLoaded(String content);

        void onError(Exception e);
    }

    /**
     * Reads app_config/homeline and replaces every {username} placeholder with the signed-in
     * user's display name, else their phone number, else "Guest"; for example "Hi {username}" with
     * nobody signed in becomes "Hi Guest".
     */
    public void fetchTickerData(TickerCallback callback) {
        db.collection("app_config").document("homeline")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String content = documentSnapshot.getString("content");
                        // A document without content is an error, unlike fetchNotice, which turns
                        // it into an empty string.
                        if (content != null) {
                            // Resolve {username}
                            String username = "Guest";
                            com.google.firebase.auth.FirebaseUser user = auth.getCurrentUser();
                            if (user != null) {
                                // An empty display name counts as missing, so the phone number is
                                // used instead.
                                if (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
                                    username = user.getDisplayName();
                                } else if (user.getPhoneNumber() != null) {
                                    username = user.getPhoneNumber();
                                }
                            }
                            String finalContent = content.replace("{username}", username);
                            callback.onTickerLoaded(finalContent);
                        } else {
                            callback.onError(new Exception("Content field is missing"));
                        }
                    } else {
                        callback.onError(new Exception("Document does not exist"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface MarketCallback {
        void onMarketsLoaded(List<MarketModel> markets);

        void onError(Exception e);
    }

    /**
     * One-shot read of every main market in query order; a market without market_name takes its
     * document id as the name.
     */
    public void fetchMarkets(MarketCallback callback) {
        db.collection("markets")
                .get()
                .addOnSuccessListener(value -> {
                    // Firestore does not deliver a null snapshot on success; the check only guards
                    // the loop.
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getId());
                                }
                                markets.add(model);
                            }
                        }
                        callback.onMarketsLoaded(markets);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Live version of fetchMarkets with the same mapping and the same unsorted order; each event
     * replaces the whole list.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToMarkets(MarketCallback callback) {
        return db.collection("markets")
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getId());
                                }
                                markets.add(model);
                            }
                        }
                        callback.onMarketsLoaded(markets);
                    }
                });
    }

    public interface StarlineStatusCallback {
        void onStatusChanged(boolean starline, boolean jackpot);

        void onError(Exception e);
    }

    /**
     * Listen to Starline and Jackpot status in real-time
     */
    public com.google.firebase.firestore.ListenerRegistration listenToStarlineStatus(StarlineStatusCallback callback) {
        return db.collection("app_config").document("starlineStatus")
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    if (value != null && value.exists()) {
                        // getBoolean is called twice, first to rule out null and then to unbox, so
                        // a missing field reads as false rather than throwing.
                        boolean starline = value.getBoolean("starline") != null && value.getBoolean("starline");
                        boolean jackpot = value.getBoolean("jackpot") != null && value.getBoolean("jackpot");
                        callback.onStatusChanged(starline, jackpot);
                    }
                });
    }

    public interface GlobalGameStatusCallback {
        void onStatusChanged(boolean gameStatus);

        void onError(Exception e);
    }

    /**
     * Listen to global market running status in real-time
     * Path: app_config -> marketRunningStatus
     */
    public com.google.firebase.firestore.ListenerRegistration listenToGlobalGameStatus(
            GlobalGameStatusCallback callback) {
        // Reports gameStatus, with a missing field treated as false; like the Starline listener it
        // stays silent when the document does not exist.
        return db.collection("app_config").document("marketRunningStatus")
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        callback.onError(e);
                        return;
                    }
                    if (snapshot != null && snapshot.exists()) {
                        Boolean gameStatus = snapshot.getBoolean("gameStatus");
                        callback.onStatusChanged(gameStatus != null && gameStatus);
                    }
                });
    }

    // --- Bidding & History Methods ---

    public interface BidCallback {
        /**
         * Bids are delivered newest first.
         */
        void onBidsLoaded(List<PlayedBidModel> bids);

        void onError(Exception e);
    }

    public interface PaginatedBidCallback {
        /**
         * lastVisible is the cursor for the next page and is null once a page comes back empty;
         * pass it back as lastDoc to continue.
         */
        void onBidsLoaded(List<PlayedBidModel> bids, DocumentSnapshot lastVisible);

        void onError(Exception e);
    }

    /**
     * "daily_played" is only a tag here: the helpers map it to the "bids" collection group rather
     * than a collection of that name.
     */
    public void fetchBidHistory(String mobile, BidCallback callback) {
        fetchBidsFromCollection("daily_played", mobile, callback);
    }

    public void fetchBidHistoryPaginated(String mobile, DocumentSnapshot lastDoc, PaginatedBidCallback callback) {
        fetchBidsFromCollectionPaginated("daily_played", mobile, lastDoc, callback);
    }

    /**
     * Generic entry point; passing "daily_played" gets the collection-group behaviour, any other
     * name is queried as a top-level collection.
     */
    public void fetchBidsPaginated(String collection, String mobile, DocumentSnapshot lastDoc,
            PaginatedBidCallback callback) {
        fetchBidsFromCollectionPaginated(collection, mobile, lastDoc, callback);
    }

    public void fetchStarlineBidHistory(String mobile, BidCallback callback) {
        fetchBidsFromCollection("starline_played", mobile, callback);
    }

    public void fetchStarlineBidHistoryPaginated(String mobile, DocumentSnapshot lastDoc, PaginatedBidCallback callback) {
        fetchBidsFromCollectionPaginated("starline_played", mobile, lastDoc, callback);
    }

    public void fetchJackpotBidHistory(String mobile, BidCallback callback) {
        fetchBidsFromCollection("jackpot_played", mobile, callback);
    }

    public void fetchJackpotBidHistoryPaginated(String mobile, DocumentSnapshot lastDoc, PaginatedBidCallback callback) {
        fetchBidsFromCollectionPaginated("jackpot_played", mobile, lastDoc, callback);
    }

    /**
     * Fetch all bids across the main, Starline and Jackpot collections
     */
    public void fetchAllBids(String mobile, BidCallback callback) {
        // Runs three queries in parallel, merges their bids, and sorts them newest first;
        // whenAllSuccess fails the whole call if any one of the three queries fails.
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        // 1. Main market bids (collection group 'bids')
        tasks.add(db.collectionGroup("bids")
                .whereEqualTo("mobile", cleanMobile)
                .get());

        // 2. Starline (Top-level starline_played)
        tasks.add(db.collection("starline_played")
                .whereEqualTo("mobile", cleanMobile)
                .get());

        // 3. Jackpot (Top-level jackpot_played)
        tasks.add(db.collection("jackpot_played")
                .whereEqualTo("mobile", cleanMobile)
                .get());

        // The results list follows the order of tasks, but ordering does not matter because
        // everything is re-sorted after merging.
        Tasks.whenAllSuccess(tasks).addOnSuccessListener(results -> {
            List<PlayedBidModel> allBids = new ArrayList<>();
            for (Object result : results) {
                // The cast holds because every task added above is a Task<QuerySnapshot>.
                QuerySnapshot snapshot = (QuerySnapshot) result;
                for (DocumentSnapshot doc : snapshot) {
                    PlayedBidModel model = doc.toObject(PlayedBidModel.class);
                    if (model != null) {
                        model.setId(doc.getId());
                        allBids.add(model);
                    }
                }
            }

            // Sort by timestamp descending
            java.util.Collections.sort(allBids, (b1, b2) -> Long.compare(b2.getTimestamp(), b1.getTimestamp()));

            callback.onBidsLoaded(allBids);
        }).addOnFailureListener(callback::onError);
    }

    /**
     * Reads every matching bid with no limit, then sorts newest first in memory, since the query
     * carries only the equality filter on mobile.
     */
    private void fetchBidsFromCollection(String collection, String mobile, BidCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Query query;
        if ("daily_played".equals(collection)) {
            // The daily tag searches every subcollection named bids anywhere in the database, not
            // a single path.
            query = db.collectionGroup("bids")
                    .whereEqualTo("mobile", cleanMobile);
        } else {
            query = db.collection(collection)
                    .whereEqualTo("mobile", cleanMobile);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            List<PlayedBidModel> bids = new ArrayList<>();
            for (DocumentSnapshot doc : queryDocumentSnapshots) {
                PlayedBidModel model = doc.toObject(PlayedBidModel.class);
                if (model != null) {
                    model.setId(doc.getId());
                    bids.add(model);
                }
            }

            // Sort by timestamp descending in memory
            java.util.Collections.sort(bids, (b1, b2) -> Long.compare(b2.getTimestamp(), b1.getTimestamp()));

            callback.onBidsLoaded(bids);
        }).addOnFailureListener(callback::onError);
    }

    /**
     * Same source selection as fetchBidsFromCollection, but ordered by timestamp descending on the
     * server and capped at ten, with startAfter continuing after the caller's cursor. A page
     * shorter than ten means the end has been reached.
     */
    private void fetchBidsFromCollectionPaginated(String collection, String mobile, DocumentSnapshot lastDoc,
            PaginatedBidCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Query query;
        if ("daily_played".equals(collection)) {
            query = db.collectionGroup("bids")
                    .whereEqualTo("mobile", cleanMobile);
        } else {
            query = db.collection(collection)
                    .whereEqualTo("mobile", cleanMobile);
        }

        // orderBy on timestamp leaves out documents that lack that field, so such bids never
        // appear in paged results.
        query = query.orderBy("timestamp", Query.Direction.DESCENDING).limit(10);

        if (lastDoc != null) {
            query = query.startAfter(lastDoc);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            List<PlayedBidModel> bids = new ArrayList<>();
            DocumentSnapshot lastVisible = null;
            if (!queryDocumentSnapshots.isEmpty()) {
                for (DocumentSnapshot doc : queryDocumentSnapshots) {
                    PlayedBidModel model = doc.toObject(PlayedBidModel.class);
                    if (model != null) {
                        model.setId(doc.getId());
                        bids.add(model);
                    }
                }
                // The cursor is taken from the raw snapshot rather than from the mapped list, so a
                // document that fails to map does not shift the next page.
                lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
            }
            callback.onBidsLoaded(bids, lastVisible);
        }).addOnFailureListener(callback::onError);
    }

    // --- Starline Charts ---

    public interface StarlineChartCallback {
        void onDataLoaded(List<String> slotNames, List<StarlineDayModel> days);

        void onError(Exception e);
    }

    /**
     * Builds the Starline chart grid: slot columns sorted by open time, then one row per result
     * date, newest first, with a placeholder in every empty cell. It first lists the slots, then
     * reads each slot's winning_charts in parallel, and calls back only after all those reads have
     * completed.
     */
    public void fetchStarlineChartData(StarlineChartCallback callback) {
        db.collection("starline_markets")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<String> slotIds = new ArrayList<>();
                    List<String> slotNamesRaw = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        String time = doc.getString("open_time_formatted");
                        if (time == null)
                            time = "N/A";
                        slotIds.add(doc.getId());
                        slotNamesRaw.add(time);
                    }

                    // Sort slots by time
                    List<Integer> indices = new ArrayList<>();
                    for (int i = 0; i < slotIds.size(); i++)
                        indices.add(i);
                    java.util.Collections.sort(indices, (i1, i2) -> {
                        long t1 = getTimeMillis(slotNamesRaw.get(i1));
                        long t2 = getTimeMillis(slotNamesRaw.get(i2));
                        return Long.compare(t1, t2);
                    });

                    List<String> sortedSlotIds = new ArrayList<>();
                    List<String> sortedSlotNames = new ArrayList<>();
                    for (int i : indices) {
                        sortedSlotIds.add(slotIds.get(i));
                        sortedSlotNames.add(slotNamesRaw.get(i));
                    }

                    // Keys are date strings from document ids; reverse order on yyyy-MM-dd strings
                    // puts later dates first, because that text order matches calendar order.
                    Map<String, Map<String, StarlineDayModel.StarlineSlotModel>> dateResults = new java.util.TreeMap<>(
                            java.util.Collections.reverseOrder());

                    // Tasks are created in sortedSlotIds order, so index i in tasks always belongs
                    // to slot i.
                    List<Task<QuerySnapshot>> tasks = new ArrayList<>();
                    for (String slotId : sortedSlotIds) {
                        tasks.add(db.collection("starline_markets").document(slotId)
                                .collection("winning_charts").get());
                    }

                    // whenAllComplete waits for every read even when some fail; failed slots are
                    // skipped and their cells fall back to placeholders instead of losing the
                    // chart.
                    Tasks.whenAllComplete(tasks).addOnCompleteListener(t -> {
                        for (int i = 0; i < tasks.size(); i++) {
                            String slotId = sortedSlotIds.get(i);
                            Task<QuerySnapshot> task = tasks.get(i);
                            if (task.isSuccessful() && task.getResult() != null) {
                                for (DocumentSnapshot doc : task.getResult()) {
                                    String date = doc.getId();
                                    String digit = doc.getString("figure_open");
                                    String panna = doc.getString("aankdo_open");
                                    // Missing digit or panna fields become "*" and "***" so every
                                    // filled cell still has a value.
                                    if (digit == null)
                                        digit = "*";
                                    if (panna == null)
                                        panna = "***";

                                    // Groups results by date, then by slot id, so one date
                                    // collects the cells from every slot that has a result for it.
                                    if (!dateResults.containsKey(date)) {
                                        dateResults.put(date, new HashMap<>());
                                    }
                                    dateResults.get(date).put(slotId,
                                            new StarlineDayModel.StarlineSlotModel(digit, panna));
                                }
                            }
                        }

                        // Build final list
                        List<StarlineDayModel> resultList = new ArrayList<>();
                        for (String date : dateResults.keySet()) {
                            StarlineDayModel day = new StarlineDayModel(formatDate(date));
                            Map<String, StarlineDayModel.StarlineSlotModel> slots = dateResults.get(date);
                            // Walking sortedSlotIds keeps every row aligned with the headers; with
                            // three slots and results only for the first and third, the row is
                            // [r1, *-***, r3].
                            for (String slotId : sortedSlotIds) {
                                if (slots != null && slots.containsKey(slotId)) {
                                    day.addSlotResult(slots.get(slotId));
                                } else {
                                    day.addSlotResult(new StarlineDayModel.StarlineSlotModel("*", "***"));
                                }
                            }
                            resultList.add(day);
                        }

                        // Only the first slots query can trigger onError; failures in the per-slot
                        // reads appear as placeholders.
                        callback.onDataLoaded(sortedSlotNames, resultList);
                    });
                })
                .addOnFailureListener(callback::onError);
    }

    // --- Jackpot Charts ---

    public interface JackpotChartCallback {
        void onDataLoaded(List<String> slotNames, List<JackpotDayModel> days);

        void onError(Exception e);
    }

    /**
     * Same flow as the Starline chart, but each cell is a single jodi string with "**" as the
     * placeholder.
     */
    public void fetchJackpotChartData(JackpotChartCallback callback) {
        db.collection("jackpot_markets")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<String> slotIds = new ArrayList<>();
                    List<String> slotNamesRaw = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        String time = doc.getString("open_time_formatted");
                        if (time == null)
                            time = "N/A";
                        slotIds.add(doc.getId());
                        slotNamesRaw.add(time);
                    }

                    // Sort slots by time
                    List<Integer> indices = new ArrayList<>();
                    for (int i = 0; i < slotIds.size(); i++)
                        indices.add(i);
                    java.util.Collections.sort(indices, (i1, i2) -> {
                        long t1 = getTimeMillis(slotNamesRaw.get(i1));
                        long t2 = getTimeMillis(slotNamesRaw.get(i2));
                        return Long.compare(t1, t2);
                    });

                    List<String> sortedSlotIds = new ArrayList<>();
                    List<String> sortedSlotNames = new ArrayList<>();
                    for (int i : indices) {
                        sortedSlotIds.add(slotIds.get(i));
                        sortedSlotNames.add(slotNamesRaw.get(i));
                    }

                    Map<String, Map<String, String>> dateResults = new java.util.TreeMap<>(
                            java.util.Collections.reverseOrder());

                    List<Task<QuerySnapshot>> tasks = new ArrayList<>();
                    for (String slotId : sortedSlotIds) {
                        tasks.add(db.collection("jackpot_markets").document(slotId)
                                .collection("winning_charts").get());
                    }

                    Tasks.whenAllComplete(tasks).addOnCompleteListener(t -> {
                        for (int i = 0; i < tasks.size(); i++) {
                            String slotId = sortedSlotIds.get(i);
                            Task<QuerySnapshot> task = tasks.get(i);
                            if (task.isSuccessful() && task.getResult() != null) {
                                for (DocumentSnapshot doc : task.getResult()) {
                                    String date = doc.getId();
                                    String jodi = doc.getString("jodi");
                                    if (jodi == null)
                                        jodi = "**";

                                    if (!dateResults.containsKey(date)) {
                                        dateResults.put(date, new HashMap<>());
                                    }
                                    // Store jodi directly using the slot id as key for grouping
                                    dateResults.get(date).put(slotId, jodi);
                                }
                            }
                        }

                        // Build final list
                        List<JackpotDayModel> resultList = new ArrayList<>();
                        for (String date : dateResults.keySet()) {
                            JackpotDayModel day = new JackpotDayModel(formatDate(date));
                            Map<String, String> slots = dateResults.get(date);
                            for (String slotId : sortedSlotIds) {
                                // A date with no result for a slot gets "**", so each row has
                                // exactly one entry per slot header.
                                String val = (slots != null && slots.containsKey(slotId)) ? slots.get(slotId) : "**";
                                day.addResult(val);
                            }
                            resultList.add(day);
                        }

                        callback.onDataLoaded(sortedSlotNames, resultList);
                    });
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Parses an "hh:mm a" label in IST onto the epoch day and is used only to compare times;
     * "09:30 AM" sorts before "01:15 PM".
     */
    private long getTimeMillis(String timeStr) {
        if (timeStr == null || timeStr.isEmpty())
            return 0;
        try {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe, across sorting code.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            Date date = sdf.parse(timeStr);
            // 05:30 AM IST is exactly 0 ms because it is midnight UTC, and earlier times such as
            // 12:15 AM are negative, so unparseable labels, which also return 0, sort alongside
            // 05:30 AM.
            return date != null ? date.getTime() : 0;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /**
     * Turns a year-month-day id into day-month-year for display; any string that does not parse is
     * returned unchanged, so unusual document ids still show up.
     */
    private String formatDate(String dateStr) {
        try {
            java.text.SimpleDateFormat from = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            from.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            java.text.SimpleDateFormat to = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
            to.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            java.util.Date date = from.parse(dateStr);
            return date != null ? to.format(date) : dateStr;
        } catch (Exception e) {
            return dateStr;
        }
    }

    // --- Transactions ---

    public interface TransactionCallback {
        void onTransactionsLoaded(List<TransactionModel> transactions);

        void onError(Exception e);
    }

    public interface PaginatedTransactionCallback {
        void onTransactionsLoaded(List<TransactionModel> transactions, DocumentSnapshot lastVisible);

        void onError(Exception e);
    }

    /**
     * Reads every record for this mobile from all subcollections named records, including every
     * daily_transactions/{date}/records bucket, with no limit, then sorts newest first in memory.
     */
    public void fetchTransactions(String mobile, TransactionCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        db.collectionGroup("records")
                .whereEqualTo("mobile", cleanMobile)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<TransactionModel> transactions = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        TransactionModel model = doc.toObject(TransactionModel.class);
                        if (model != null) {
                            model.setId(doc.getId());
                            transactions.add(model);
                        }
                    }

                    // Sort by timestamp descending in memory
                    java.util.Collections.sort(transactions, (t1, t2) -> Long.compare(t2.getTimestamp(), t1.getTimestamp()));

                    callback.onTransactionsLoaded(transactions);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Unfiltered variant: a null modes list adds no transactionMode filter.
     */
    public void fetchTransactionsPaginated(String mobile, DocumentSnapshot lastDoc,
            PaginatedTransactionCallback callback) {
        fetchTransactionsPaginated(mobile, null, lastDoc, callback);
    }

    /**
     * Pages through records ten at a time, newest first, optionally restricted to a set of
     * transactionMode values such as WelcomeBonus or LuckySpinReward.
     */
    public void fetchTransactionsPaginated(String mobile, java.util.List<String> modes, DocumentSnapshot lastDoc,
            PaginatedTransactionCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Query query = db.collectionGroup("records")
                .whereEqualTo("mobile", cleanMobile);

        // An empty list is treated like null, so no whereIn is added and all modes are returned.
        if (modes != null && !modes.isEmpty()) {
            query = query.whereIn("transactionMode", modes);
        }

        query = query.orderBy("timestamp", Query.Direction.DESCENDING).limit(10);

        if (lastDoc != null) {
            query = query.startAfter(lastDoc);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            List<TransactionModel> transactions = new ArrayList<>();
            DocumentSnapshot lastVisible = null;
            if (!queryDocumentSnapshots.isEmpty()) {
                for (DocumentSnapshot doc : queryDocumentSnapshots) {
                    TransactionModel model = doc.toObject(TransactionModel.class);
                    if (model != null) {
                        model.setId(doc.getId());
                        transactions.add(model);
                    }
                }
                // The cursor is the last raw document on the page, so the next call resumes right
                // after it even if that document failed to map.
                lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
            }
            callback.onTransactionsLoaded(transactions, lastVisible);
        }).addOnFailureListener(callback::onError);
    }

    public interface PaginatedWithdrawCallback {
        void onWithdrawalsLoaded(List<WithdrawRequestModel> withdrawals, DocumentSnapshot lastVisible);

        void onError(Exception e);
    }

    /**
     * Pages through this user's withdraw_requests newest first, ten per page, using the same
     * cursor scheme as the bid and transaction pages.
     */
    public void fetchWithdrawalHistoryPaginated(String mobile, DocumentSnapshot lastDoc,
            PaginatedWithdrawCallback callback) {
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Query query = db.collection("withdraw_requests")
                .whereEqualTo("mobile", cleanMobile)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10);

        if (lastDoc != null) {
            query = query.startAfter(lastDoc);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            List<WithdrawRequestModel> list = new ArrayList<>();
            DocumentSnapshot lastVisible = null;
            if (!queryDocumentSnapshots.isEmpty()) {
                for (DocumentSnapshot doc : queryDocumentSnapshots) {
                    WithdrawRequestModel model = doc.toObject(WithdrawRequestModel.class);
                    if (model != null) {
                        model.setId(doc.getId());
                        list.add(model);
                    }
                }
                lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
            }
            callback.onWithdrawalsLoaded(list, lastVisible);
        }).addOnFailureListener(callback::onError);
    }

    // --- Jodi Charts ---

    public interface JodiChartCallback {
        void onDataLoaded(Map<String, String> jodiMap);

        void onError(Exception e);
    }

    /**
     * Produces a map from document id, in effect the date, to jodi for one main market; documents
     * without a jodi are left out, and the HashMap carries no order, so the caller must sort the
     * keys.
     */
    public void fetchJodiChartData(String marketId, JodiChartCallback callback) {
        db.collection("markets").document(marketId)
                .collection("winning_charts")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    Map<String, String> jodiMap = new HashMap<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        // Field 'jodi', keyed by document id
                        String jodi = doc.getString("jodi");
                        if (jodi != null) {
                            jodiMap.put(doc.getId(), jodi);
                        }
                    }
                    callback.onDataLoaded(jodiMap);
                })
                .addOnFailureListener(callback::onError);
    }

    // --- Panel Charts ---

    public interface PanelChartCallback {
        void onDataLoaded(Map<String, PanelResultModel> panelMap);

        void onError(Exception e);
    }

    /**
     * Builds one PanelResultModel per dated document that has a jodi; missing open or close panna
     * becomes an empty string, while a missing jodi drops the whole day.
     */
    public void fetchPanelChartData(String marketId, PanelChartCallback callback) {
        db.collection("markets").document(marketId)
                .collection("winning_charts")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    Map<String, PanelResultModel> panelMap = new HashMap<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        String jodi = doc.getString("jodi");
                        String openPanna = doc.getString("aankdo_open");
                        String closePanna = doc.getString("aankdo_close");

                        if (jodi != null) {
                            PanelResultModel model = new PanelResultModel();
                            model.setJodi(jodi);
                            model.setOpenPanna(openPanna != null ? openPanna : "");
                            model.setClosePanna(closePanna != null ? closePanna : "");
                            panelMap.put(doc.getId(), model);
                        }
                    }
                    callback.onDataLoaded(panelMap);
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * No error method: implementations always receive a displayable string, with placeholders
     * standing in for failures.
     */
    public interface ResultCallback {
        void onResultLoaded(String result);
    }

    /**
     * Formats one day's main-market result as open-jodi-close; open "123", no jodi and close "456"
     * give "123-**-456", and a missing document or a read failure gives "***-**-***".
     */
    public void fetchMarketResult(String marketId, String date, ResultCallback callback) {
        db.collection("markets").document(marketId)
                .collection("winning_charts")
                .document(date)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String open = documentSnapshot.getString("aankdo_open");
                        String jodi = documentSnapshot.getString("jodi");
                        String close = documentSnapshot.getString("aankdo_close");
                        String result = (open != null ? open : "***") + "-" +
                                (jodi != null ? jodi : "**") + "-" +
                                (close != null ? close : "***");
                        callback.onResultLoaded(result);
                    } else {
                        callback.onResultLoaded("***-**-***");
                    }
                })
                .addOnFailureListener(e -> callback.onResultLoaded("***-**-***"));
    }

    /**
     * Unlike fetchMarkets, a missing name falls back to the open-time label rather than the
     * document id, and the list is sorted by open time through getTimeMillis.
     */
    public void fetchStarlineMarkets(MarketCallback callback) {
        db.collection("starline_markets")
                .get()
                .addOnSuccessListener(value -> {
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getString("open_time_formatted"));
                                }
                                markets.add(model);
                            }
                        }
                        // Sort by time
                        java.util.Collections.sort(markets, (m1, m2) -> {
                            long t1 = getTimeMillis(m1.getOpen_time_formatted());
                            long t2 = getTimeMillis(m2.getOpen_time_formatted());
                            return Long.compare(t1, t2);
                        });
                        callback.onMarketsLoaded(markets);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Live version of fetchStarlineMarkets; every event re-sorts the full list before delivering
     * it.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToStarlineMarkets(MarketCallback callback) {
        return db.collection("starline_markets")
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getString("open_time_formatted"));
                                }
                                markets.add(model);
                            }
                        }
                        // Sort by time
                        java.util.Collections.sort(markets, (m1, m2) -> {
                            long t1 = getTimeMillis(m1.getOpen_time_formatted());
                            long t2 = getTimeMillis(m2.getOpen_time_formatted());
                            return Long.compare(t1, t2);
                        });
                        callback.onMarketsLoaded(markets);
                    }
                });
    }

    /**
     * Starline results are open panna then digit, such as "123-6"; missing parts fall back to
     * "***" and "*", and a missing document or failure gives "***-*".
     */
    public void fetchStarlineMarketResult(String marketId, String date, ResultCallback callback) {
        db.collection("starline_markets").document(marketId)
                .collection("winning_charts")
                .document(date)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String open = documentSnapshot.getString("aankdo_open");
                        String digit = documentSnapshot.getString("figure_open");
                        String result = (open != null ? open : "***") + "-" + (digit != null ? digit : "*");
                        callback.onResultLoaded(result);
                    } else {
                        callback.onResultLoaded("***-*");
                    }
                })
                .addOnFailureListener(e -> callback.onResultLoaded("***-*"));
    }

    /**
     * Same mapping and time sort as fetchStarlineMarkets, applied to jackpot_markets.
     */
    public void fetchJackpotMarkets(MarketCallback callback) {
        db.collection("jackpot_markets")
                .get()
                .addOnSuccessListener(value -> {
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getString("open_time_formatted"));
                                }
                                markets.add(model);
                            }
                        }
                        // Sort by time
                        java.util.Collections.sort(markets, (m1, m2) -> {
                            long t1 = getTimeMillis(m1.getOpen_time_formatted());
                            long t2 = getTimeMillis(m2.getOpen_time_formatted());
                            return Long.compare(t1, t2);
                        });
                        callback.onMarketsLoaded(markets);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    /**
     * Live jackpot market list with the same fallback name and time ordering as
     * fetchJackpotMarkets.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToJackpotMarkets(MarketCallback callback) {
        return db.collection("jackpot_markets")
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        callback.onError(error);
                        return;
                    }
                    if (value != null) {
                        List<MarketModel> markets = new ArrayList<>();
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null) {
                                model.setId(doc.getId());
                                if (model.getMarket_name() == null) {
                                    model.setMarket_name(doc.getString("open_time_formatted"));
                                }
                                markets.add(model);
                            }
                        }
                        // Sort by time
                        java.util.Collections.sort(markets, (m1, m2) -> {
                            long t1 = getTimeMillis(m1.getOpen_time_formatted());
                            long t2 = getTimeMillis(m2.getOpen_time_formatted());
                            return Long.compare(t1, t2);
                        });
                        callback.onMarketsLoaded(markets);
                    }
                });
    }

    /**
     * Jackpot results are only a jodi; a missing field, a missing document and a read failure all
     * yield "**".
     */
    public void fetchJackpotMarketResult(String marketId, String date, ResultCallback callback) {
        db.collection("jackpot_markets").document(marketId)
                .collection("winning_charts")
                .document(date)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String jodi = documentSnapshot.getString("jodi");
                        callback.onResultLoaded(jodi != null ? jodi : "**");
                    } else {
                        callback.onResultLoaded("**");
                    }
                })
                .addOnFailureListener(e -> callback.onResultLoaded("**"));
    }

    /**
     * The three enabled flags and testUsers are never null; the provider string, API key and URL
     * may be.
     */
    public interface LoginOptionsCallback {
        void onConfigLoaded(String otpProvider, String hanuApiKey, String hanuUrl, boolean whatsappEnabled,
                boolean telegramEnabled, boolean otpEnabled, List<String> testUsers);

        void onError(Exception e);
    }

    /**
     * Defaults differ by case: with no document everything is enabled and the provider is
     * "firebase", but when the document exists any missing flag counts as disabled.
     */
    public void fetchLoginOptions(LoginOptionsCallback callback) {
        db.collection("app_config").document("login_options")
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        // test_users is cast without checking element types, and a missing list is
                        // replaced by an empty one so callers can always iterate.
                        List<String> testUsers = (List<String>) doc.get("test_users");
                        if (testUsers == null)
                            testUsers = new java.util.ArrayList<>();
                        callback.onConfigLoaded(
                                doc.getString("otp_provider") != null ? doc.getString("otp_provider") : "firebase",
                                doc.getString("hanu_api_key"),
                                doc.getString("hanu_url"),
                                doc.getBoolean("whatsapp_enabled") != null && doc.getBoolean("whatsapp_enabled"),
                                doc.getBoolean("telegram_enabled") != null && doc.getBoolean("telegram_enabled"),
                                doc.getBoolean("otp_enabled") != null && doc.getBoolean("otp_enabled"),
                                testUsers);
                    } else {
                        callback.onConfigLoaded("firebase", null, null, true, true, true, new java.util.ArrayList<>());
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface LoginConfigCallback {
        void onConfigLoaded(boolean whatsapp, boolean telegram, boolean otp);

        void onError(Exception e);
    }

    /**
     * Same flags as fetchLoginOptions with the same split: a missing document enables all three,
     * while an existing document with a missing flag disables that one.
     */
    public void fetchLoginConfig(LoginConfigCallback callback) {
        db.collection("app_config").document("login_options")
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        callback.onConfigLoaded(
                                doc.getBoolean("whatsapp_enabled") != null && doc.getBoolean("whatsapp_enabled"),
                                doc.getBoolean("telegram_enabled") != null && doc.getBoolean("telegram_enabled"),
                                doc.getBoolean("otp_enabled") != null && doc.getBoolean("otp_enabled"));
                    } else {
                        callback.onConfigLoaded(true, true, true);
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    public interface UpiDetailsCallback {
        void onUpiDetailsLoaded(String upiId);

        void onError(Exception e);
    }

    /**
     * Returns the UPI_ID field, which may be null even when the document exists; only a missing
     * document is an error.
     */
    public void fetchUpiDetails(UpiDetailsCallback callback) {
        db.collection("app_config").document("upiDetails")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        String upiId = documentSnapshot.getString("UPI_ID");
                        callback.onUpiDetailsLoaded(upiId);
                    } else {
                        callback.onError(new Exception("UPI details not found"));
                    }
                })
                .addOnFailureListener(callback::onError);
    }

    // --- Authentication ---

    public FirebaseUser getCurrentUser() {
        // Returns null when nobody is signed in.
        return auth.getCurrentUser();
    }

    /**
     * Starts phone verification with a 60-second timeout; progress and the resulting credential
     * arrive through the caller's callbacks, and the activity is required by the builder for
     * verification steps that need UI.
     */
    public void verifyPhoneNumber(Activity activity, String phoneNumber,
            PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callbacks)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    public void signInWithCredential(PhoneAuthCredential credential,
            OnCompleteListener<AuthResult> listener) {
        // The listener receives the sign-in task, success or failure.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(listener);
    }

    /**
     * Clears isLoggedIn for phone-number users and then signs out; users without a phone number on
     * their auth account, such as custom-token logins, only get signed out.
     */
    public void signOut() {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            String cleanMobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            // The write is issued before auth.signOut so it goes out while the session is still
            // present, and afterwards getCurrentUser would no longer provide the number; it is
            // fire-and-forget and nothing waits for it.
            db.collection("users").document(cleanMobile).update("isLoggedIn", false);
        }
        auth.signOut();
    }

    // --- Telegram Auth ---

    public interface CustomTokenCallback {
        void onTokenGenerated(String customToken);

        void onError(Exception e);
    }

    /**
     * Watches sessions/login/active/{sessionId} and hands over customToken only when status is
     * SUCCESS and a token is present; it can fire again on later changes while that still holds,
     * so callers should remove the registration once signed in.
     */
    public com.google.firebase.firestore.ListenerRegistration listenToLoginSession(String sessionId,
            CustomTokenCallback callback) {
        return db.collection("sessions").document("login").collection("active").document(sessionId)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        callback.onError(e);
                        return;
                    }

                    // Missing documents and other statuses, including VERIFIED_BY_CLIENT, produce
                    // no callback, so the caller just keeps waiting.
                    if (snapshot != null && snapshot.exists()) {
                        String status = snapshot.getString("status");
                        String token = snapshot.getString("customToken");

                        if ("SUCCESS".equals(status) && token != null) {
                            callback.onTokenGenerated(token);
                        }
                    }
                });
    }

    public void signInWithCustomToken(String customToken, OnCompleteListener<AuthResult> listener) {
        // Completes sign-in with a token obtained from listenToLoginSession; the listener gets the
        // auth task directly.
        auth.signInWithCustomToken(customToken).addOnCompleteListener(listener);
    }

    public void deleteSession(String sessionId) {
        // Fire-and-forget delete of the session document; deleting a session that is already gone
        // is not an error in Firestore.
        db.collection("sessions").document("login").collection("active").document(sessionId).delete();
    }

    // --- HanuOTP ---

    public interface HanuCallback {
        void onSuccess();

        void onError(Exception e);
    }

    /**
     * Sends an OTP by an HTTP GET to the configured URL; an empty or missing URL or key fails
     * immediately without a request.
     */
    public void sendHanuOtp(String mobile, String otp, String apiKey, String url, HanuCallback callback) {
        if (url == null || url.isEmpty() || apiKey == null || apiKey.isEmpty()) {
            callback.onError(new Exception("HanuOTP configuration missing"));
            return;
        }

        // Strips "+" and spaces, then drops a leading "91" only when more than ten characters
        // remain: "+91 1234567890" becomes "1234567890", while the ten-digit "9123456789" is kept
        // as it is.
        String cleanMobile = mobile.replace("+", "").replace(" ", "");
        if (cleanMobile.startsWith("91") && cleanMobile.length() > 10) {
            cleanMobile = cleanMobile.substring(2);
        }

        okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("number", cleanMobile);
        urlBuilder.addQueryParameter("OTP", otp);
        urlBuilder.addQueryParameter("apikey", apiKey);
        // Every request asks for the "default" template; the OTP text itself comes from the
        // caller.
        urlBuilder.addQueryParameter("templatesid", "default");

        okhttp3.Request request = new okhttp3.Request.Builder().url(urlBuilder.build()).get().build();
        // A new client is built for every send, so no connection pool is shared between calls.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        // enqueue runs the request asynchronously, and OkHttp invokes both callback methods on its
        // own background thread, so UI work in the HanuCallback must be moved to the main thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // Success means only an HTTP 2xx status; the response body is not read or checked.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // The status code is included so callers can distinguish, for example, 401
                    // from 500.
                    callback.onError(new Exception("HanuOTP Error: " + response.code()));
                }
                // Closing the response releases its connection; it runs after either branch, since
                // neither throws.
                response.close();
            }
        });
    }

    /**
     * Marks the login session as verified by the client (HanuOTP method).
     * The callback is only used to report a failed write.
     */
    public void fetchCustomTokenForHanu(String mobile, String sessionId, CustomTokenCallback callback) {
        // Merging into the session document leaves any other fields in place; a caller waiting for
        // a token still needs listenToLoginSession on the same sessionId, which reacts only to
        // status SUCCESS with a customToken, so this VERIFIED_BY_CLIENT write alone does not
        // trigger it.
        String cleanMobile = mobile.replace("+91", "").replace(" ", "");
        Map<String, Object> data = new HashMap<>();
        data.put("phoneNumber", cleanMobile);
        data.put("status", "VERIFIED_BY_CLIENT");
        data.put("method", "HANU_OTP");
        // serverTimestamp is filled in by Firestore when the write lands, so updatedAt does not
        // depend on the device clock.
        data.put("updatedAt", FieldValue.serverTimestamp());
        db.collection("sessions").document("login").collection("active").document(sessionId)
                .set(data, SetOptions.merge())
                .addOnFailureListener(callback::onError);
    }
}
