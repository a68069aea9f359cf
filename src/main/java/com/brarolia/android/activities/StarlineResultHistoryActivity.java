/*
 * Shows one starline result per market for a chosen IST date, defaulting to today. Markets and the
 * user's blocked names load in parallel, and either reply calls filterAndRefreshResults. That call
 * recomputes unblockedMarkets and restarts the per-market result requests for the selected date.
 * Picking a date in the dialog restarts those requests too.
 */
package com.brarolia.android.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.MarketResultAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.MarketResultModel;
import com.brarolia.android.models.UserModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StarlineResultHistoryActivity extends BaseActivity {
    private TextView tvSelectedDate;
    private RecyclerView rvResults;
    private MarketResultAdapter adapter;
    private List<MarketResultModel> resultList = new ArrayList<>();
    /**
     * Markets left after removing blocked names, in fetch order; fetchResultsForDate makes one row
     * per entry at the same index.
     */
    private List<MarketModel> unblockedMarkets = new ArrayList<>();

    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    private List<String> blockedMarkets = new ArrayList<>();
    /**
     * Both formatters use IST: displayFormat gives the day/month/year text on screen, and dbFormat
     * gives the year-month-day key sent with each result request.
     */
    private SimpleDateFormat dbFormat, displayFormat;

    private Calendar selectedCalendar;
    /** Counts result loads, so a reply from an earlier load (another date or market list) is dropped. */
    private int resultLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_result_history);

        selectedCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // The calendar's time zone and starting instant are both IST-based, so its day fields read
        // as the current IST day.
        selectedCalendar.setTimeInMillis(CommonUtils.getCurrentISTMillis());

        displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        displayFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dbFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));

        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        rvResults = findViewById(R.id.rvResults);

        rvResults.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MarketResultAdapter(resultList);
        rvResults.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvSelectedDate.setText(displayFormat.format(selectedCalendar.getTime()));
        tvSelectedDate.setOnClickListener(v -> showDatePicker());

        fetchUserBlockedMarkets();
        loadAllMarkets();
    }

    private void fetchUserBlockedMarkets() {
        // The stored mobile is preferred; the signed-in phone number, stripped of +91 and spaces,
        // is used only as a fallback.
        String mobile = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("mobile", "");
        if (mobile.isEmpty()) {
            com.google.firebase.auth.FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getPhoneNumber() != null) {
                mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            }
        }
        
        // With no number from either source nothing is fetched and blockedMarkets stays empty, so
        // every market is shown.
        if (!mobile.isEmpty()) {
            FirebaseService.getInstance().fetchUserData(mobile, false, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(UserModel userModel) {
                    blockedMarkets.clear();
                    if (userModel != null && userModel.getBlockedMarket() != null) {
                        blockedMarkets.addAll(userModel.getBlockedMarket());
                    }
                    filterAndRefreshResults();
                }

                @Override
                public void onError(Exception e) {
                    android.util.Log.e("StarlineResultHistory", "Error fetching user data", e);
                }
            });
        }
    }

    private void showDatePicker() {
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePickerDialog and Calendar both count months from 0, so the month passes through
            // unchanged; the time of day held in the calendar is kept.
            selectedCalendar.set(Calendar.YEAR, year);
            selectedCalendar.set(Calendar.MONTH, month);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            tvSelectedDate.setText(displayFormat.format(selectedCalendar.getTime()));
            fetchResultsForDate();
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
                selectedCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void loadAllMarkets() {
        FirebaseService.getInstance().fetchStarlineMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                // The returned list replaces the field by reference; a null list makes
                // filterAndRefreshResults return without changing rows.
                allFetchedMarkets = markets;
                filterAndRefreshResults();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(StarlineResultHistoryActivity.this, "Error loading markets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs after either load. If markets have not arrived yet, unblockedMarkets ends up empty and no
     * result requests go out.
     */
    private void filterAndRefreshResults() {
        if (allFetchedMarkets == null) return;
        
        // Blocked names match without regard to case, and a market with no name is never blocked.
        unblockedMarkets = new ArrayList<>();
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
            if (!isBlocked) unblockedMarkets.add(market);
        }
        
        // Refresh current date results
        fetchResultsForDate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each market first gets a "..." placeholder, then one request each. A reply writes at its
     * captured index, so rows keep unblockedMarkets order whatever order replies arrive in. A reply
     * belonging to an earlier load is skipped.
     */
    private void fetchResultsForDate() {
        resultList.clear();
        // Bumps the counter before any request goes out, and each reply compares its captured
        // value: after a second date pick moves resultLoad from 1 to 2, replies still carrying 1
        // are ignored.
        final int load = ++resultLoad;
        // The selected day in its yyyy-MM-dd IST form is the key for every market's request in
        // this load.
        String dateStr = dbFormat.format(selectedCalendar.getTime());
        // Initialize list with placeholder items
        for (MarketModel market : unblockedMarkets) {
            // Rows are labelled by open time, falling back to the market name when that is missing
            // or empty.
            String displayName = market.getOpen_time_formatted();
            if (displayName == null || displayName.isEmpty()) displayName = market.getMarket_name();
            resultList.add(new MarketResultModel(displayName, "..."));
        }
        adapter.notifyDataSetChanged();

        for (int i = 0; i < unblockedMarkets.size(); i++) {
            final int index = i;
            MarketModel market = unblockedMarkets.get(i);
            // Requests are keyed by each market's id, and the lambda captures market and index for
            // the write-back.
            FirebaseService.getInstance().fetchStarlineMarketResult(market.getId(), dateStr, result -> {
                // The size check keeps set from throwing if resultList has become shorter than
                // this index.
                if (load == resultLoad && index < resultList.size()) {
                    String displayName = market.getOpen_time_formatted();
                    if (displayName == null || displayName.isEmpty()) displayName = market.getMarket_name();
                    resultList.set(index, new MarketResultModel(displayName, result));
                    // Every reply re-binds the whole list, so N markets cause N+1 full refreshes
                    // per load, counting the placeholder pass.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
