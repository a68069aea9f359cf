/*
 * Shows a market's past two-digit results as a seven-column, Monday-first calendar grid with the
 * newest week on top. onCreate reads the market id and name from the launching intent, builds the
 * grid and starts a load; loadJodiData asks FirebaseService for a date-to-result map and hands it
 * to processJodiData. processJodiData rebuilds the shared jodiDisplayList in place, which the
 * adapter also holds, so it only needs to notify the adapter afterwards. Empty calendar days are
 * null entries, and isRedJodi flags which results are highlighted.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.JodiChartAdapter;
import com.brarolia.android.models.JodiCellModel;
import com.brarolia.android.services.FirebaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class JodiChartActivity extends BaseActivity {

    /**
     * Backing list shared with the adapter; it is cleared and refilled, never replaced, so the
     * adapter keeps seeing the same instance.
     */
    private RecyclerView rvJodiChart;
    private List<JodiCellModel> jodiDisplayList = new ArrayList<>();
    private JodiChartAdapter adapter;
    private String marketId;
    private String marketName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_chart);

        marketId = getIntent().getStringExtra("market_id");
        marketName = getIntent().getStringExtra("market_name");

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(marketName != null ? marketName.toUpperCase() + " CHART" : "JODI CHART");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvJodiChart = findViewById(R.id.rvJodiChart);
        // Seven columns so that each row of jodiDisplayList is one Monday-to-Sunday week.
        rvJodiChart.setLayoutManager(new GridLayoutManager(this, 7));
        adapter = new JodiChartAdapter(jodiDisplayList);
        rvJodiChart.setAdapter(adapter);

        // Without a market id nothing is fetched and the grid stays empty.
        if (marketId != null) {
            loadJodiData();
        }
    }

    private void loadJodiData() {
        // Use a callback to get data from FirebaseService
        FirebaseService.getInstance().fetchJodiChartData(marketId, new FirebaseService.JodiChartCallback() {
            @Override
            public void onDataLoaded(Map<String, String> jodiMap) {
                processJodiData(jodiMap);
            }

            @Override
            public void onError(Exception e) {
                // A failed fetch only shows a toast; any grid already on screen is left as it was.
                Toast.makeText(JodiChartActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void processJodiData(Map<String, String> jodiMap) {
        // An empty result returns early without clearing the list, so earlier cells stay
        // displayed.
        if (jodiMap.isEmpty()) return;

        List<String> sortedDates = new ArrayList<>(jodiMap.keySet());
        // Keys in yyyy-MM-dd form sort lexicographically in calendar order, so index 0 is the
        // earliest date.
        Collections.sort(sortedDates);

        jodiDisplayList.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        try {
            // 1. Calculate the initial offset to align the first date with the correct weekday
            Date firstDate = sdf.parse(sortedDates.get(0));
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            cal.setTime(firstDate);
            
            // Monday is 0 ... Sunday is 6
            // Calendar.MONDAY is 2, TUESDAY 3, ..., SUNDAY 1
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // Worked values: Monday (2) gives (2+5)%7 = 0 and Sunday (1) gives (1+5)%7 = 6, so a
            // first date on Sunday is preceded by six null cells.
            int offset = (dayOfWeek + 5) % 7; // Map Calendar days to index 0-6 (Mon-Sun)

            for (int i = 0; i < offset; i++) {
                jodiDisplayList.add(null);
            }

            // 2. Fill gaps between missing dates with nulls
            Date lastDate = firstDate;

            for (String dateStr : sortedDates) {
                Date currentDate = sdf.parse(dateStr);
                
                // Check if there's a gap of more than 1 day
                while (currentDate.getTime() - lastDate.getTime() > 24 * 60 * 60 * 1000) {
                    lastDate = new Date(lastDate.getTime() + 24 * 60 * 60 * 1000);
                    jodiDisplayList.add(null); // Missing days are nulls
                }

                String jodi = jodiMap.get(dateStr);
                jodiDisplayList.add(new JodiCellModel(jodi, isRedJodi(jodi)));
                lastDate = currentDate;
            }

            // 3. Pad the end to complete the final week row
            while (jodiDisplayList.size() % 7 != 0) {
                jodiDisplayList.add(null);
            }

            // 4. Reverse rows to show latest weeks first
            List<List<JodiCellModel>> weeks = new ArrayList<>();
            for (int i = 0; i < jodiDisplayList.size(); i += 7) {
                weeks.add(new ArrayList<>(jodiDisplayList.subList(i, i + 7)));
            }
            // Only whole weeks are reversed; days inside each row stay in Monday-to-Sunday order.
            Collections.reverse(weeks);
            
            jodiDisplayList.clear();
            for (List<JodiCellModel> week : weeks) {
                jodiDisplayList.addAll(week);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("JodiChart", "Error processing data", e);
        }
    }

    /**
     * True for a pair of equal digits or digits five apart modulo 10: "33" is true, "16" is true
     * since (1+5)%10 = 6, "61" is true since (6+5)%10 = 1, and "34" is false.
     */
    private boolean isRedJodi(String jodi) {
        if (jodi == null || jodi.length() != 2) return false;
        char d1 = jodi.charAt(0);
        char d2 = jodi.charAt(1);
        if (d1 == d2) return true;
        int n1 = Character.getNumericValue(d1);
        int n2 = Character.getNumericValue(d2);
        return (n1 + 5) % 10 == n2 || (n2 + 5) % 10 == n1;
    }
}
