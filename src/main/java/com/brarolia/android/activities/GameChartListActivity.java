/*
 * Lists markets for the chart screens while hiding markets blocked for the current user. Two
 * asynchronous loads start together: the user's blocked market names and the full market list.
 * Each one calls filterAndDisplayMarkets when it finishes, and that method rebuilds marketList
 * from whatever both lists hold at that moment, so the result is correct whichever load finishes
 * last. Tapping a row opens the jodi or panel chart, passing the market id and name.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.GameChartListAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class GameChartListActivity extends BaseActivity {
    private RecyclerView rvGameCharts;
    private GameChartListAdapter adapter;
    /**
     * marketList holds what the adapter shows, allFetchedMarkets holds the raw fetch result, and
     * blockedMarkets holds the names to hide.
     */
    private List<MarketModel> marketList = new ArrayList<>();
    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    private List<String> blockedMarkets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_chart_list);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvGameCharts = findViewById(R.id.rvGameCharts);
        rvGameCharts.setLayoutManager(new LinearLayoutManager(this));

        adapter = new GameChartListAdapter(marketList, new GameChartListAdapter.OnItemClickListener() {
            @Override
            public void onJodiClick(MarketModel market) {
                android.content.Intent intent = new android.content.Intent(GameChartListActivity.this, com.brarolia.android.activities.JodiChartActivity.class);
                intent.putExtra("market_id", market.getId());
                intent.putExtra("market_name", market.getMarket_name());
                startActivity(intent);
            }

            @Override
            public void onPanelClick(MarketModel market) {
                android.content.Intent intent = new android.content.Intent(GameChartListActivity.this, com.brarolia.android.activities.PanelChartActivity.class);
                intent.putExtra("market_id", market.getId());
                intent.putExtra("market_name", market.getMarket_name());
                startActivity(intent);
            }
        });
        rvGameCharts.setAdapter(adapter);

        // Neither load waits for the other; if the markets arrive first they are shown unfiltered
        // until the blocked list arrives and triggers a re-filter.
        fetchUserBlockedMarkets();
        loadMarkets();
    }

    private void fetchUserBlockedMarkets() {
        android.content.SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String mobile = prefs.getString("mobile", "");
        // With no cached mobile, the signed-in user's phone number is used after removing "+91"
        // and spaces, for example "+91 12345 67890" becomes "1234567890".
        if (mobile.isEmpty()) {
            com.google.firebase.auth.FirebaseUser firebaseUser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null && firebaseUser.getPhoneNumber() != null) {
                mobile = firebaseUser.getPhoneNumber().replace("+91", "").replace(" ", "");
            }
        }

        // With no mobile at all, the blocked list stays empty and every fetched market is shown.
        if (!mobile.isEmpty()) {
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
                    // The error is only logged, so the markets stay unfiltered.
                    Log.e("GameChartList", "Error fetching user data", e);
                }
            });
        }
    }

    private void loadMarkets() {
        FirebaseService.getInstance().fetchMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                allFetchedMarkets.clear();
                allFetchedMarkets.addAll(markets);
                filterAndDisplayMarkets();
            }

            @Override
            public void onError(Exception e) {
                // The error is only logged, and the previously displayed list stays unchanged.
                Log.e("GameChartList", "Error loading markets", e);
            }
        });
    }

    private void filterAndDisplayMarkets() {
        if (allFetchedMarkets == null) return;
        List<MarketModel> filtered = new ArrayList<>();
        for (MarketModel market : allFetchedMarkets) {
            boolean isBlocked = false;
            // Names are compared ignoring case; a market with a null name is never hidden.
            if (blockedMarkets != null && market.getMarket_name() != null) {
                for (String blocked : blockedMarkets) {
                    if (market.getMarket_name().equalsIgnoreCase(blocked)) {
                        isBlocked = true;
                        break;
                    }
                }
            }
            if (!isBlocked) {
                filtered.add(market);
            }
        }
        // Updates the same list instance that was passed to the adapter, rather than assigning a
        // new list, and then notifies the adapter.
        marketList.clear();
        marketList.addAll(filtered);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
