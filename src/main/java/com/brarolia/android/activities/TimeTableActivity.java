/*
 * Shows the list of markets with the user's blocked markets removed. Two independent Firebase
 * requests fill two buffers: the full market list and the user's blocked market names.
 * filterAndDisplayMarkets rebuilds the displayed list from both buffers each time, so the order in
 * which the requests finish does not matter. Until the blocked names arrive, every fetched market
 * is shown. If no mobile number can be found, the blocked list stays empty and nothing is filtered
 * out.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.brarolia.android.R;
import com.brarolia.android.adapters.TimeTableAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class TimeTableActivity extends BaseActivity {

    private RecyclerView rvTimeTable;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same instance.
     */
    private List<MarketModel> marketList = new ArrayList<>();
    /**
     * Unfiltered result of the latest market fetch, kept so the filter can run again when the
     * blocked names arrive later.
     */
    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    private List<String> blockedMarkets = new ArrayList<>();
    private TimeTableAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvTimeTable = findViewById(R.id.rvTimeTable);
        rvTimeTable.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimeTableAdapter(marketList);
        rvTimeTable.setAdapter(adapter);

        // Both requests re-run the filter when they complete
        fetchUserBlockedMarkets();
        loadMarkets();
    }

    /**
     * Looks for the mobile number in saved preferences first. If none is stored, it uses the
     * signed-in phone number with the "+91" prefix and spaces removed. It then loads that user's
     * record to obtain the blocked market names.
     */
    private void fetchUserBlockedMarkets() {
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String mobile = prefs.getString("mobile", "");
        if (mobile.isEmpty()) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getPhoneNumber() != null) {
                mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            }
        }

        // With no number from either source the request is skipped, blockedMarkets stays empty and
        // every market remains visible.
        if (!mobile.isEmpty()) {
            FirebaseService.getInstance().fetchUserData(mobile, false, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel user) {
                    // Cleared before refilling, so a user record without a blocked list leaves an
                    // empty list rather than names from an earlier load.
                    blockedMarkets.clear();
                    if (user != null && user.getBlockedMarket() != null) {
                        blockedMarkets.addAll(user.getBlockedMarket());
                    }
                    filterAndDisplayMarkets();
                }

                @Override
                public void onError(Exception e) {
                    Log.e("TimeTable", "Error fetching user data", e);
                }
            });
        }
    }

    private void loadMarkets() {
        com.brarolia.android.services.FirebaseService.getInstance().fetchMarkets(new com.brarolia.android.services.FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                allFetchedMarkets.clear();
                allFetchedMarkets.addAll(markets);
                filterAndDisplayMarkets();
            }

            @Override
            public void onError(Exception e) {
                android.util.Log.e("TimeTable", "Error loading markets", e);
                android.widget.Toast.makeText(TimeTableActivity.this, "Error: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void filterAndDisplayMarkets() {
        if (allFetchedMarkets == null) return;

        List<MarketModel> filteredMarkets = new java.util.ArrayList<>();
        // A market is dropped when its name equals any blocked name ignoring case, so a blocked
        // entry "abc" also hides "ABC". A market with a null name is never dropped.
        for (MarketModel market : allFetchedMarkets) {
            boolean isBlocked = false;
            if (blockedMarkets != null && market.getMarket_name() != null) {
                for (String blocked : blockedMarkets) {
                    if (market.getMarket_name().equalsIgnoreCase(blocked)) {
                        isBlocked = true;
                        break;
                    }
                }
            }
            if (!isBlocked) {
                filteredMarkets.add(market);
            }
        }

        // The filtered result is copied into the adapter's own list and the whole adapter is
        // refreshed, since rows may have been both added and removed.
        marketList.clear();
        marketList.addAll(filteredMarkets);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
