/*
 * Shows the jackpot markets as a list sorted by opening time, with any market the user has blocked
 * left out, plus the cached wallet balance, the jodi rate and a switch for jackpot notifications.
 * Markets arrive through a live Firestore listener. Blocked names arrive either from the launching
 * intent or from a user-data fetch. Both are kept in fields and each arrival reruns the same
 * filter, so the list is correct whichever comes last. A main-thread timer rebinds the rows every
 * 30 seconds while the screen is resumed, and swipe-to-refresh reloads the wallet and rates and
 * restarts that timer.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.brarolia.android.R;
import com.brarolia.android.adapters.JackpotMarketAdapter;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.services.FirebaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JackpotDashboardActivity extends BaseActivity {

    private RecyclerView rvMarkets;
    private JackpotMarketAdapter adapter;
    /**
     * Backing list handed to the adapter; it is refilled in place rather than reassigned, so the
     * adapter keeps seeing the same instance.
     */
    private List<MarketModel> marketList = new ArrayList<>();
    /**
     * Every market from the latest snapshot that has an opening time, before blocked names are
     * removed; kept so the filter can be rerun when the blocked list changes without waiting for a
     * new snapshot.
     */
    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    private List<String> blockedMarkets = new ArrayList<>();
    private TextView tvWallet, tvRateJodi;
    private SwipeRefreshLayout swipeRefresh;
    private SwitchCompat switchNotification;
    private ListenerRegistration marketListener;

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run re-posts itself 30000 ms later, so once started it keeps ticking until
     * removeCallbacks in onPause or in the swipe handler; each tick rebinds every row without new
     * data.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refreshHandler.postDelayed(this, 30000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_dashboard);

        // initViews must run before fetchWalletBalance and fetchRates, because both write into the
        // TextViews it looks up.
        initViews();
        setupRecyclerView();
        setupSwipeRefresh();

        fetchWalletBalance();
        fetchRates();
        fetchUserBlockedMarkets();
        fetchJackpotMarkets();
    }

    private void setupSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(() -> {
            fetchWalletBalance();
            fetchRates();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Removing before posting restarts the 30-second countdown from the swipe instead of
            // leaving a second copy ticking.
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 30000);
            // The spinner is cleared after a fixed second, not when the rate fetch returns.
            new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 1000);
        });
    }

    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnHistory).setOnClickListener(v -> startActivity(new Intent(this, JackpotResultHistoryActivity.class)));

        tvWallet = findViewById(R.id.tvWalletBalance);
        tvRateJodi = findViewById(R.id.tvRateJodi);
        switchNotification = findViewById(R.id.switchNotification);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user that has a phone number, the switch keeps its layout state and
        // gets no listener, so toggling it saves nothing.
        if (user == null || user.getPhoneNumber() == null)
            return;

        // Fetch initial state
        FirebaseService.getInstance().fetchNotificationSettings(user.getPhoneNumber(), new FirebaseService.NotificationSettingCallback() {
            @Override
            public void onSettingsLoaded(Map<String, Boolean> settings) {
                // The switch is set only when the stored settings have a "jackpot" key; a stored
                // null counts as off through Boolean.TRUE.equals.
                if (settings.containsKey("jackpot")) {
                    boolean isChecked = Boolean.TRUE.equals(settings.get("jackpot"));
                    switchNotification.setChecked(isChecked);
                    updateSwitchColor(isChecked);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });

        // Listen to changes and update Firebase + Topic
        switchNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateSwitchColor(isChecked);
            // Only a user's touch leaves the switch pressed, so programmatic setChecked calls,
            // from the loaded settings or from the failure revert, update the colour but skip the
            // save.
            if (buttonView.isPressed()) {
                FirebaseService.getInstance().updateNotificationSetting(user.getPhoneNumber(), "jackpot", isChecked, task -> {
                    // The FCM topic only changes once the setting is saved. On failure the switch
                    // goes back, unpressed so that nothing is written, and a toast says so.
                    if (task.isSuccessful()) {
                        // Manage FCM Topic
                        if (isChecked) {
                            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("jackpot_market");
                        } else {
                            com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("jackpot_market");
                        }

                        Toast.makeText(this, "Notification " + (isChecked ? "Enabled" : "Disabled"), Toast.LENGTH_SHORT).show();
                    } else {
                        buttonView.setPressed(false);
                        switchNotification.setChecked(!isChecked);
                        Toast.makeText(this, "Notification setting not saved", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void updateSwitchColor(boolean isChecked) {
        int trackColor = isChecked ? ContextCompat.getColor(this, R.color.orange_primary) : Color.LTGRAY;
        switchNotification.setTrackTintList(ColorStateList.valueOf(trackColor));
    }

    private void setupRecyclerView() {
        rvMarkets = findViewById(R.id.rvJackpotMarkets);
        rvMarkets.setLayoutManager(new LinearLayoutManager(this));
        adapter = new JackpotMarketAdapter(marketList);
        rvMarkets.setAdapter(adapter);
    }

    private void fetchWalletBalance() {
        // Reads the balance cached under "wallet" in UserPrefs, showing "0.0" when none is stored;
        // no network call is made here.
        String wallet = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("wallet", "0.0");
        tvWallet.setText(wallet);
    }

    private void fetchRates() {
        FirebaseService.getInstance().fetchGames(new FirebaseService.GameCallback() {
            @Override
            public void onGamesLoaded(List<GameModel> games) {
                // Only games whose category contains "jackpot" in any case are considered, and any
                // of them whose name contains "jodi" sets the text, so the last such game in the
                // list wins.
                for (GameModel game : games) {
                    String cat = game.getGameCategory();
                    if (cat != null && cat.toLowerCase().contains("jackpot")) {
                        String name = game.getName().toLowerCase();
                        String rate = game.getRate();
                        if (rate != null)
                            rate = rate.toLowerCase().replace("ka", "-");
                        if (name.contains("jodi"))
                            tvRateJodi.setText(rate);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void fetchJackpotMarkets() {
        marketListener = FirebaseFirestore.getInstance()
                .collection("jackpot_markets")
                .addSnapshotListener((value, error) -> {
                    // Listener errors are ignored, so the last shown list stays in place.
                    if (error != null)
                        return;
                    if (value != null) {
                        // Each snapshot carries the whole collection, so the cache is rebuilt from
                        // scratch; documents that do not map or lack open_time_formatted are
                        // dropped, and the document ID is copied into the model.
                        allFetchedMarkets.clear();
                        for (com.google.firebase.firestore.DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            if (model != null && model.getOpen_time_formatted() != null) {
                                model.setId(doc.getId());
                                allFetchedMarkets.add(model);
                            }
                        }
                        filterAndDisplayMarkets();
                    }
                });
    }

    private void fetchUserBlockedMarkets() {
        // Use blocked markets passed in the intent to avoid an extra fetch
        java.util.ArrayList<String> passedBlocked = getIntent().getStringArrayListExtra("blocked_markets");
        // When the caller supplies the extra, even an empty one, it is used as is and no user
        // fetch is made; the user record is loaded only when the extra is absent.
        if (passedBlocked != null) {
            blockedMarkets.clear();
            blockedMarkets.addAll(passedBlocked);
            filterAndDisplayMarkets();
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // The user record is looked up by the phone number with the "+91" prefix and all
            // spaces removed.
            String mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            FirebaseService.getInstance().fetchUserData(mobile, false, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(com.brarolia.android.models.UserModel userModel) {
                    blockedMarkets.clear();
                    if (userModel != null && userModel.getBlockedMarket() != null) {
                        blockedMarkets.addAll(userModel.getBlockedMarket());
                    }
                    filterAndDisplayMarkets();
                }

                @Override
                public void onError(Exception e) {
                    // On failure the blocked list keeps its earlier contents and no refilter
                    // happens.
                    android.util.Log.e("JackpotDashboard", "Error fetching user data", e);
                }
            });
        }
    }

    private void filterAndDisplayMarkets() {
        if (allFetchedMarkets == null)
            return;
        List<MarketModel> filtered = new ArrayList<>();
        for (MarketModel m : allFetchedMarkets) {
            boolean blocked = false;
            // Matching is by market name, ignoring case; a market with no name is never hidden.
            if (blockedMarkets != null && m.getMarket_name() != null) {
                for (String blockedName : blockedMarkets) {
                    if (m.getMarket_name().equalsIgnoreCase(blockedName)) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (!blocked)
                filtered.add(m);
        }

        // Sort Ascending by open_time_formatted
        Collections.sort(filtered, (m1, m2) -> {
            // getTimeMillis keeps only the time of day, so "11:00 AM" sorts before "09:30 PM", and
            // missing or unparseable times (0) sort first.
            long t1 = getTimeMillis(m1.getOpen_time_formatted());
            long t2 = getTimeMillis(m2.getOpen_time_formatted());
            return Long.compare(t1, t2);
        });

        marketList.clear();
        marketList.addAll(filtered);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchWalletBalance();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Paired with onPause, so the timer runs only while the screen is in the foreground; the
        // wallet text is reread on every return to the screen.
        refreshHandler.postDelayed(refreshRunnable, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshots from reaching this activity after it is
        // destroyed.
        if (marketListener != null)
            marketListener.remove();
    }

    /**
     * Parses text such as "09:30 PM" as that clock time on the epoch day in Asia/Kolkata, so
     * results compare by time of day only; null, empty or unparseable text gives 0.
     */
    private long getTimeMillis(String time) {
        if (time == null || time.isEmpty())
            return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            java.util.Date date = sdf.parse(time);
            return date != null ? date.getTime() : 0;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
