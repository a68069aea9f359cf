/*
 * Builds the starline dashboard: wallet text from local preferences, per-game rates from the games
 * list, a notification switch backed by a stored setting and a messaging topic, and a live list of
 * starline markets. Markets come from a Firestore snapshot listener, and blocked names come from
 * the intent or the user record. Both arrive asynchronously and each calls
 * filterAndDisplayMarkets, so the shown list reflects whichever arrives last. A main-thread
 * handler re-binds the list every 30 seconds while resumed, and the listener is removed in
 * onDestroy.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.brarolia.android.R;
import com.brarolia.android.adapters.StarlineMarketAdapter;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.services.FirebaseService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StarlineDashboardActivity extends BaseActivity {
    private RecyclerView rvMarkets;
    private StarlineMarketAdapter adapter;
    /**
     * List the adapter displays; filterAndDisplayMarkets refills it in place from
     * allFetchedMarkets minus blockedMarkets, sorted by open time.
     */
    private List<MarketModel> marketList = new ArrayList<>();
    /**
     * Markets from the last snapshot before filtering, kept so a later blocked-list load can
     * refilter without a new fetch.
     */
    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    /**
     * Market names hidden from this user, compared without regard to case.
     */
    private List<String> blockedMarkets = new ArrayList<>();
    private ListenerRegistration marketListener;
    private SwipeRefreshLayout swipeRefresh;

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, so once posted it repeats every 30 seconds until onPause
     * removes it; each run only re-binds the visible rows and fetches nothing.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) adapter.notifyDataSetChanged();
            refreshHandler.postDelayed(this, 30000); // 30 seconds
        }
    };

    private TextView tvWallet, tvRateSingleDigit, tvRateDoublePana, tvRateSinglePana, tvRateTriplePana;
    private SwitchCompat switchNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_dashboard);

        initViews();
        setupRecyclerView();
        setupSwipeRefresh();
        
        fetchWalletBalance();
        fetchRates();
        fetchUserBlockedMarkets();
        fetchStarlineMarkets();
    }

    private void setupSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Markets are not refetched here because the snapshot listener already keeps them current;
        // the timer is restarted so the next automatic re-bind is a full 30 seconds away.
        swipeRefresh.setOnRefreshListener(() -> {
            // Unified refresh logic
            fetchWalletBalance();
            fetchRates();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 30000);
            
            // The spinner is hidden after a fixed second, not when fetchRates replies.
            new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 1000);
        });
    }

    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnHistory).setOnClickListener(v -> 
            startActivity(new Intent(this, StarlineResultHistoryActivity.class)));

        tvWallet = findViewById(R.id.tvWalletBalance);
        tvRateSingleDigit = findViewById(R.id.tvRateSingleDigit);
        tvRateDoublePana = findViewById(R.id.tvRateDoublePana);
        tvRateSinglePana = findViewById(R.id.tvRateSinglePana);
        tvRateTriplePana = findViewById(R.id.tvRateTriplePana);
        
        switchNotification = findViewById(R.id.switchNotification);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in phone number the switch is neither loaded nor wired, so toggling it
        // saves nothing.
        if (user != null && user.getPhoneNumber() != null) {
            FirebaseService.getInstance().fetchNotificationSettings(user.getPhoneNumber(), new FirebaseService.NotificationSettingCallback() {
                @Override
                public void onSettingsLoaded(Map<String, Boolean> settings) {
                    // If the stored settings have no starline key, the switch keeps its layout
                    // default.
                    if (settings.containsKey("starline")) {
                        boolean isChecked = Boolean.TRUE.equals(settings.get("starline"));
                        // If the change listener is already set, this programmatic setChecked
                        // fires it, but the button is not pressed, so only the colour updates and
                        // nothing is written back.
                        switchNotification.setChecked(isChecked);
                        updateSwitchColor(isChecked);
                    }
                }
                @Override
                public void onError(Exception e) {}
            });

            switchNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateSwitchColor(isChecked);
                
                // isPressed separates a user tap from a programmatic change, so loading the
                // setting or reverting it never triggers a write.
                if (buttonView.isPressed()) {
                    FirebaseService.getInstance().updateNotificationSetting(user.getPhoneNumber(), "starline", isChecked, task -> {
                        if (task.isSuccessful()) {
                            // --- SUBSCRIBE / UNSUBSCRIBE FROM TOPIC ---
                            if (isChecked) {
                                // The topic changes only after the setting is saved, keeping the
                                // subscription in step with the stored value.
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("starline_market");
                            } else {
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("starline_market");
                            }
                            
                            Toast.makeText(StarlineDashboardActivity.this, "Notification " + (isChecked ? "Enabled" : "Disabled"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Not saved: the switch goes back, unpressed so that nothing is written.
                            buttonView.setPressed(false);
                            switchNotification.setChecked(!isChecked);
                            Toast.makeText(StarlineDashboardActivity.this, "Notification setting not saved", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void updateSwitchColor(boolean isChecked) {
        int trackColor;
        if (isChecked) {
            trackColor = androidx.core.content.ContextCompat.getColor(this, R.color.orange_primary);
        } else {
            trackColor = android.graphics.Color.LTGRAY;
        }
        switchNotification.setTrackTintList(android.content.res.ColorStateList.valueOf(trackColor));
    }

    private void setupRecyclerView() {
        rvMarkets = findViewById(R.id.rvStarlineMarkets);
        rvMarkets.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StarlineMarketAdapter(marketList);
        rvMarkets.setAdapter(adapter);
    }

    private void fetchWalletBalance() {
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // The balance is read only from local preferences, never from the server; with nothing
        // stored it shows 0.0.
        tvWallet.setText(prefs.getString("wallet", "0.0"));
    }

    private void fetchRates() {
        FirebaseService.getInstance().fetchGames(new FirebaseService.GameCallback() {
            @Override
            public void onGamesLoaded(List<GameModel> games) {
                for (GameModel game : games) {
                    String category = game.getGameCategory();
                    // Only games whose category contains starline, in any case, are read; every
                    // other game is skipped.
                    if (category != null && category.toLowerCase().contains("starline")) {
                        String name = game.getName().toLowerCase();
                        String rate = game.getRate();
                        // Lower-cases the rate and turns each ka into a dash, so 10 KA 100 shows
                        // as 10 - 100.
                        if (rate != null) rate = rate.toLowerCase().replace("ka", "-");

                        // Names are matched by substring in this order and the first match wins; a
                        // later game matching the same branch overwrites the earlier text, and a
                        // name matching none is ignored.
                        if (name.contains("single ank")) {
                            tvRateSingleDigit.setText(rate);
                        } else if (name.contains("double pana")) {
                            tvRateDoublePana.setText(rate);
                        } else if (name.contains("single pana")) {
                            tvRateSinglePana.setText(rate);
                        } else if (name.contains("triple pana")) {
                            tvRateTriplePana.setText(rate);
                        }
                    }
                }
            }
            @Override public void onError(Exception e) {}
        });
    }

    private void fetchStarlineMarkets() {
        marketListener = FirebaseFirestore.getInstance()
                .collection("starline_markets")
                .addSnapshotListener((value, error) -> {
                    // On a listener error the previous list stays on screen.
                    if (error != null) return;
                    if (value != null) {
                        // Each snapshot replaces the whole list, so removed documents disappear
                        // from the display.
                        allFetchedMarkets.clear();
                        for (com.google.firebase.firestore.DocumentSnapshot doc : value.getDocuments()) {
                            MarketModel model = doc.toObject(MarketModel.class);
                            // Documents that do not map, or that have no formatted open time, are
                            // left out, since the sort orders by that time.
                            if (model != null && model.getOpen_time_formatted() != null) {
                                // Copies the Firestore document id onto the model.
                                model.setId(doc.getId());
                                allFetchedMarkets.add(model);
                            }
                        }
                        filterAndDisplayMarkets();
                    }
                });
    }

    private void fetchUserBlockedMarkets() {
        // Use the list passed in the intent if available
        java.util.ArrayList<String> passedBlockedMarkets = getIntent().getStringArrayListExtra("blocked_markets");
        // A list passed by the caller avoids the user-record fetch; even an empty list counts as
        // passed.
        if (passedBlockedMarkets != null) {
            blockedMarkets.clear();
            blockedMarkets.addAll(passedBlockedMarkets);
            filterAndDisplayMarkets();
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getPhoneNumber() != null) {
                // Strips the +91 prefix and spaces to get the key passed to fetchUserData.
                String mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
                com.brarolia.android.services.FirebaseService.getInstance().fetchUserData(mobile, false, new com.brarolia.android.services.FirebaseService.UserCallback() {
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
                        // On failure blockedMarkets keeps its contents and the list is not
                        // refiltered.
                        android.util.Log.e("StarlineDashboard", "Error fetching user data", e);
                    }
                });
            }
        }
    }

    private void filterAndDisplayMarkets() {
        if (allFetchedMarkets == null) return;
        List<MarketModel> filteredMarkets = new ArrayList<>();
        for (MarketModel market : allFetchedMarkets) {
            boolean isBlocked = false;
            // A market with no name is never treated as blocked.
            if (blockedMarkets != null && market.getMarket_name() != null) {
                for (String blocked : blockedMarkets) {
                    if (market.getMarket_name().equalsIgnoreCase(blocked)) {
                        isBlocked = true;
                        break;
                    }
                }
            }
            if (!isBlocked) filteredMarkets.add(market);
        }

        // Orders by time of day; Collections.sort is stable, so markets with equal times keep
        // snapshot order, and an unparseable time counts as 0, which places it where 05:30 AM
        // would sort.
        Collections.sort(filteredMarkets, (m1, m2) -> {
            long t1 = getTimeMillis(m1.getOpen_time_formatted());
            long t2 = getTimeMillis(m2.getOpen_time_formatted());
            return Long.compare(t1, t2);
        });
        marketList.clear();
        marketList.addAll(filteredMarkets);

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchWalletBalance();
        if (adapter != null) adapter.notifyDataSetChanged();
        // Started here and removed in onPause, so the periodic re-bind runs only while the screen
        // is in the foreground.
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
        // Detaching the snapshot listener stops further callbacks into this finished activity.
        if (marketListener != null) marketListener.remove();
    }

    /**
     * Parses an h:mm AM/PM string on the epoch day in IST, so only the time of day counts: 09:00
     * AM gives 12600000 and 01:30 PM gives 28800000. Times before 05:30 AM come out negative, and
     * null, empty or unparseable input returns 0, the value for 05:30 AM.
     */
    private long getTimeMillis(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            java.util.Date date = sdf.parse(timeStr);
            return date != null ? date.getTime() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }
}
