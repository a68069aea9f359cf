/*
 * Builds the home screen from several independent Firebase reads and listeners, all started in
 * onCreate. The four listener registrations are removed in onDestroy. Two lists drive the market
 * view: allMarkets holds the latest live snapshot and blockedMarkets the user's blocked names.
 * filterAndDisplayMarkets rebuilds marketList from both whenever either callback fires, so the two
 * may arrive in any order. The wallet is cached in the "UserPrefs" preferences: onResume shows the
 * cached value at once, then refreshes it from the user document. Settings callbacks store their
 * values in CommonUtils rather than in this activity's fields.
 */
package com.brarolia.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.MarketAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen, reached after every sign-in. Shows the wallet, the ticker and notice, the live main
 * markets minus the ones blocked for the user, and one button per screen. It also applies the app
 * settings (betting hours, maintain balance, game switch) that the other screens read.
 */
public class MainActivity extends BaseActivity {

    // The server-time listener stays attached for the whole process, so it is added only once.
    private static boolean timeSyncStarted = false;

    private TextView tvWallet, tvTicker, tvNotice;
    private MarketAdapter adapter;
    /**
     * What the adapter shows: allMarkets minus the blocked names, rebuilt in place by
     * filterAndDisplayMarkets.
     */
    private final List<MarketModel> marketList = new ArrayList<>();
    /**
     * Latest unfiltered snapshot from listenToMarkets, kept so a change to the blocked list can
     * refilter without a new read.
     */
    private final List<MarketModel> allMarkets = new ArrayList<>();
    // Null until the user's document has been read, so the dashboards fetch it themselves.
    private ArrayList<String> blockedMarkets;
    /**
     * Phone number with "+91" and spaces removed. It stays null when no user with a phone number
     * is signed in, and then onResume skips the wallet refresh.
     */
    private String mobile;
    private ListenerRegistration marketListener, blockedListener, starlineListener, gameStatusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A recreated MainActivity, after rotation or a new sign-in in the same process, finds the
        // flag already true and skips the call.
        if (!timeSyncStarted) {
            timeSyncStarted = true;
            FirebaseService.getInstance().syncServerTime();
        }

        tvWallet = findViewById(R.id.tvWallet);
        tvTicker = findViewById(R.id.tvTicker);
        tvNotice = findViewById(R.id.tvNotice);
        // Selected so the ticker can scroll if its layout uses marquee ellipsizing; its text is
        // set later by fetchTickerData.
        tvTicker.setSelected(true);

        RecyclerView rvMarkets = findViewById(R.id.rvMarkets);
        rvMarkets.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MarketAdapter(marketList);
        rvMarkets.setAdapter(adapter);

        // Buttons are wired before any data arrives; the starline and jackpot handlers read
        // blockedMarkets when tapped, not now.
        setupButtons();

        FirebaseUser user = FirebaseService.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // Example: "+91 12345 67890" becomes "1234567890", and that stripped form is what is
            // saved under "mobile".
            mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("mobile", mobile).apply();
            // Both calls need mobile, so they run only inside this branch.
            loadUser();
            sendLocation();
        }

        // Settings and markets load whether or not a phone user is signed in.
        loadSettings();
        listenToMarkets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens change the wallet too (funds, withdrawals, the spin), so it is read again on return.
        showWallet();
        // showWallet has already displayed the cached value, so the screen shows something while
        // loadWallet waits; the fresh value replaces it when it arrives.
        if (mobile != null) loadWallet();
    }

    private void showWallet() {
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Falls back to "0.0" when no wallet has been cached yet, for example on the first launch.
        tvWallet.setText(getString(R.string.home_wallet, prefs.getString("wallet", "0.0")));
    }

    private void loadWallet() {
        FirebaseService.getInstance().fetchUserData(mobile, new FirebaseService.UserCallback() {
            @Override
            public void onUserLoaded(UserModel user) {
                // A missing user document leaves the cached wallet and name untouched.
                if (user == null) return;
                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                        .putString("wallet", String.valueOf(user.getWallet())).apply();
                // Also refreshes the name stored through CommonUtils.saveUserName, the same call
                // SetMpinActivity makes after registration.
                CommonUtils.saveUserName(user.getName());
                showWallet();
            }

            @Override
            public void onError(Exception e) {
                Log.e("MainActivity", "Error fetching user data", e);
            }
        });
    }

    /**
     * Reads the admin's number once and attaches the live blocked-markets listener for this user.
     */
    private void loadUser() {
        FirebaseService.getInstance().fetchAdminMobile(new FirebaseService.AdminCallback() {
            @Override
            public void onAdminLoaded(String adminMobile) {
                // A null admin number leaves any previously stored value in place.
                if (adminMobile == null) return;
                getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                        .putString("adminMobile", adminMobile.replace("+91", "").replace(" ", "")).apply();
            }

            @Override
            public void onError(Exception e) {
                Log.e("MainActivity", "Error fetching admin mobile", e);
            }
        });

        blockedListener = FirebaseService.getInstance().listenToUserBlockedMarkets(mobile,
                new FirebaseService.BlockedMarketCallback() {
                    @Override
                    public void onBlockedMarketsLoaded(List<String> blocked) {
                        // The callback's list is copied into a new ArrayList, so later changes to
                        // it don't affect filtering. It can also then be passed as an ArrayList
                        // extra. Once it is non-null, filtering takes effect.
                        blockedMarkets = new ArrayList<>(blocked);
                        filterAndDisplayMarkets();
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("MainActivity", "Error fetching blocked markets", e);
                    }
                });
    }

    /** Sends the last known position when LoginActivity's location request was granted. */
    private void sendLocation() {
        // Returns unless fine or coarse location has been granted; this screen never requests
        // either.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are tried, in the order returned. The first non-null last known
        // fix is sent and the rest are skipped; if none has a cached fix, nothing is sent.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                FirebaseService.getInstance().updateLocation(mobile, location.getLatitude(), location.getLongitude());
                return;
            }
        }
    }

    private void loadSettings() {
        FirebaseService.getInstance().fetchBettingConfig(new FirebaseService.BettingConfigCallback() {
            @Override
            public void onConfigLoaded(int startHour, long maintainBalance) {
                CommonUtils.setBettingStartHour(startHour);
                CommonUtils.setMaintainBalance(maintainBalance);
                // Rebinds every market row after the new hour and balance are stored, so rows
                // bound before the config arrived are redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
            }
        });

        gameStatusListener = FirebaseService.getInstance().listenToGlobalGameStatus(
                new FirebaseService.GlobalGameStatusCallback() {
                    @Override
                    public void onStatusChanged(boolean gameStatus) {
                        // Only stored; nothing on this screen changes when the switch flips.
                        CommonUtils.setGameActive(gameStatus);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

        starlineListener = FirebaseService.getInstance().listenToStarlineStatus(
                new FirebaseService.StarlineStatusCallback() {
                    @Override
                    public void onStatusChanged(boolean starline, boolean jackpot) {
                        // Each flag shows or hides its own button; GONE also frees the button's
                        // space in the layout.
                        findViewById(R.id.btnStarline).setVisibility(starline ? View.VISIBLE : View.GONE);
                        findViewById(R.id.btnJackpot).setVisibility(jackpot ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

        FirebaseService.getInstance().fetchTickerData(new FirebaseService.TickerCallback() {
            @Override
            public void onTickerLoaded(String content) {
                tvTicker.setText(content);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        FirebaseService.getInstance().fetchNotice(new FirebaseService.NoticeCallback() {
            @Override
            public void onNoticeLoaded(String content) {
                tvNotice.setText(content);
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void listenToMarkets() {
        marketListener = FirebaseService.getInstance().listenToMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                // Each snapshot replaces allMarkets entirely, then the blocked filter is applied
                // again.
                allMarkets.clear();
                allMarkets.addAll(markets);
                filterAndDisplayMarkets();
            }

            @Override
            public void onError(Exception e) {
                // On error the toast shows the exception text, and the list already on screen
                // stays as it was.
                Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Same rule as TimeTableActivity: a blocked name hides the market whose name equals it, ignoring case. */
    private void filterAndDisplayMarkets() {
        // Cleared and refilled in place, so the adapter keeps working on the same list object.
        marketList.clear();
        for (MarketModel market : allMarkets) {
            boolean isBlocked = false;
            // While blockedMarkets is null every market is shown, and a market with no name is
            // never hidden. Example: blocked ["alpha"] hides a market named "ALPHA" but not "Alpha
            // Night".
            if (blockedMarkets != null && market.getMarket_name() != null) {
                for (String blocked : blockedMarkets) {
                    if (market.getMarket_name().equalsIgnoreCase(blocked)) {
                        isBlocked = true;
                        break;
                    }
                }
            }
            if (!isBlocked) {
                marketList.add(market);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupButtons() {
        link(R.id.btnFunds, FundsActivity.class);
        link(R.id.btnBidHistory, BidHistoryActivity.class);
        link(R.id.btnStarlineBidHistory, StarlineBidHistoryActivity.class);
        link(R.id.btnJackpotBidHistory, JackpotBidHistoryActivity.class);
        link(R.id.btnTransactions, TransactionHistoryActivity.class);
        link(R.id.btnCharts, GameChartsActivity.class);
        link(R.id.btnGameRates, GameRateActivity.class);
        link(R.id.btnTimeTable, TimeTableActivity.class);
        link(R.id.btnChangePassword, ChangePasswordActivity.class);
        link(R.id.btnLuckySpin, LuckySpinActivity.class);
        link(R.id.btnChat, ChatActivity.class);

        // The lambda reads blockedMarkets at tap time, so a tap after the listener has fired
        // passes the loaded list.
        findViewById(R.id.btnStarline).setOnClickListener(v -> startActivity(
                new Intent(this, StarlineDashboardActivity.class).putStringArrayListExtra("blocked_markets", blockedMarkets)));
        findViewById(R.id.btnJackpot).setOnClickListener(v -> startActivity(
                new Intent(this, JackpotDashboardActivity.class).putStringArrayListExtra("blocked_markets", blockedMarkets)));

        // The share config is fetched on each tap, and its message is offered through the system
        // chooser as plain text.
        findViewById(R.id.btnShare).setOnClickListener(v -> FirebaseService.getInstance().fetchShareConfig(
                new FirebaseService.ShareCallback() {
                    @Override
                    public void onShareLoaded(String phone, String shareMessage) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(intent, getString(R.string.home_share)));
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }));

        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            // Signs out first, then clears the whole task so Back cannot return to any signed-in
            // screen.
            FirebaseService.getInstance().signOut();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Wires a button to open a screen with no extras.
     */
    private void link(int viewId, Class<?> screen) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    @Override
    protected void onDestroy() {
        // A registration is null if its listener was never started, for example blockedListener
        // when no phone user was signed in.
        if (marketListener != null) marketListener.remove();
        if (blockedListener != null) blockedListener.remove();
        if (starlineListener != null) starlineListener.remove();
        if (gameStatusListener != null) gameStatusListener.remove();
        super.onDestroy();
    }
}
