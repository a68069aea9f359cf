/*
 * Lists, for a chosen day, the jackpot result of every market the user has not blocked. The market
 * list and the blocked names load separately. Each arrival refilters into unblockedMarkets and
 * starts a new result load, which first fills one "..." row per market and then requests every
 * market's result, putting each reply in its own row. Picking a date starts a new load over the
 * same markets, and the resultLoad counter makes replies from a superseded load be ignored.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.MarketResultAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.MarketResultModel;
import com.brarolia.android.services.FirebaseService;
import com.brarolia.android.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class JackpotResultHistoryActivity extends BaseActivity {

    private RecyclerView rvResults;
    private TextView tvSelectedDate;
    private MarketResultAdapter adapter;
    private List<MarketResultModel> resultList = new ArrayList<>();
    private List<MarketModel> unblockedMarkets = new ArrayList<>();
    private List<MarketModel> allFetchedMarkets = new ArrayList<>();
    private List<String> blockedMarkets = new ArrayList<>();
    
    private Calendar selectedCalendar;
    /**
     * All three are pinned to Asia/Kolkata so the shown label (dd/MM/yyyy) and the lookup key
     * (yyyy-MM-dd) name the same calendar day.
     */
    private SimpleDateFormat displayFormat, dbFormat;
    /** Counts result loads, so a reply from an earlier load (another date or market list) is dropped. */
    private int resultLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_result_history);

        selectedCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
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

        // Both loads run at once and each triggers a result load when it returns. Until markets
        // arrive, allFetchedMarkets is the empty initial list, so an early blocked-list reply just
        // shows no rows.
        fetchUserBlockedMarkets();
        loadAllMarkets();
    }

    private void fetchUserBlockedMarkets() {
        // Prefers the number saved under "mobile" in UserPrefs and falls back to the signed-in
        // phone number without "+91" and spaces only when that is empty; with neither, no fetch
        // happens and nothing is hidden.
        String mobile = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("mobile", "");
        if (mobile.isEmpty()) {
            com.google.firebase.auth.FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getPhoneNumber() != null) {
                mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
            }
        }

        if (!mobile.isEmpty()) {
            FirebaseService.getInstance().fetchUserData(mobile, false, new FirebaseService.UserCallback() {
                @Override
                public void onUserLoaded(com.brarolia.android.models.UserModel user) {
                    blockedMarkets.clear();
                    if (user != null && user.getBlockedMarket() != null) {
                        blockedMarkets.addAll(user.getBlockedMarket());
                    }
                    filterAndRefreshResults();
                }

                @Override
                public void onError(Exception e) {
                    // The error is only logged; results still load through loadAllMarkets with
                    // nothing hidden.
                    android.util.Log.e("JackpotResultHistory", "Error fetching user data", e);
                }
            });
        }
    }

    private void showDatePicker() {
        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePicker months are zero-based like Calendar.MONTH, so they pass straight through;
            // the time fields are left as they were, and the date-only formats ignore them.
            selectedCalendar.set(Calendar.YEAR, year);
            selectedCalendar.set(Calendar.MONTH, month);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            tvSelectedDate.setText(displayFormat.format(selectedCalendar.getTime()));
            fetchResultsForDate();
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void loadAllMarkets() {
        com.brarolia.android.services.FirebaseService.getInstance().fetchJackpotMarkets(new com.brarolia.android.services.FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                // The reference is replaced, not copied; a null list makes filterAndRefreshResults
                // return early, and on error only the toast appears and no rows load.
                allFetchedMarkets = markets;
                filterAndRefreshResults();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(JackpotResultHistoryActivity.this, "Error loading markets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void filterAndRefreshResults() {
        if (allFetchedMarkets == null) return;
        
        unblockedMarkets = new ArrayList<>();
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
            if (!blocked) unblockedMarkets.add(m);
        }
        fetchResultsForDate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void fetchResultsForDate() {
        // "..." placeholder rows reserve one slot per market, in unblockedMarkets order, so each result
        // can replace its own row by index.
        resultList.clear();
        // The counter is raised before any request is sent, so each callback compares its captured
        // value with the current one and drops replies from a load that a later date pick or
        // refilter has replaced.
        final int load = ++resultLoad;
        String dateStr = dbFormat.format(selectedCalendar.getTime());

        // 1. Initial State: Show all markets with "Loading" (...)
        for (MarketModel market : unblockedMarkets) {
            // The row label is the opening time, or the market name when that is missing or empty;
            // the reply handler repeats this so the replaced row keeps the same label.
            String timeDisplay = market.getOpen_time_formatted();
            if (timeDisplay == null || timeDisplay.isEmpty()) {
                timeDisplay = market.getMarket_name();
            }
            resultList.add(new MarketResultModel(timeDisplay, "..."));
        }
        adapter.notifyDataSetChanged();

        // 2. Fetch the result for each market
        for (int i = 0; i < unblockedMarkets.size(); i++) {
            final int index = i;
            MarketModel market = unblockedMarkets.get(i);

            // Requests are keyed by market ID and the yyyy-MM-dd string, and replies may arrive in
            // any order, which is why each one writes to its captured index rather than appending.
            com.brarolia.android.services.FirebaseService.getInstance().fetchJackpotMarketResult(market.getId(), dateStr, result -> {
                // Writes only if this is still the latest load and the list has a row at this index.
                if (load == resultLoad && index < resultList.size()) {
                    String timeDisplay = market.getOpen_time_formatted();
                    if (timeDisplay == null || timeDisplay.isEmpty()) {
                        timeDisplay = market.getMarket_name();
                    }
                    // Replace the placeholder row for this market
                    resultList.set(index, new MarketResultModel(timeDisplay, result));
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
