/*
 * Shows a market's panel chart as a list of Monday-to-Sunday weeks, newest first. onCreate binds
 * the list to an adapter over weekList and, when a market id was passed, asks FirebaseService for
 * a map of date strings to results. The callback groups those results into week models, marks red
 * jodis and refreshes the adapter in place.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.PanelChartAdapter;
import com.brarolia.android.models.PanelResultModel;
import com.brarolia.android.models.PanelWeekModel;
import com.brarolia.android.services.FirebaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PanelChartActivity extends BaseActivity {

    private RecyclerView rvPanelChart;
    private PanelChartAdapter adapter;
    private List<PanelWeekModel> weekList = new ArrayList<>();
    private String marketId, marketName;
    /**
     * Both formatters use the Asia/Kolkata zone. sdf parses the "yyyy-MM-dd" map keys and builds
     * the week keys, while displayDate formats the range labels.
     */
    private SimpleDateFormat sdf, displayDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_chart);

        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        displayDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        displayDate.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        marketId = getIntent().getStringExtra("market_id");
        marketName = getIntent().getStringExtra("market_name");

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(marketName != null ? marketName.toUpperCase() + " CHART" : "PANEL CHART");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvPanelChart = findViewById(R.id.rvPanelChart);
        rvPanelChart.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PanelChartAdapter(weekList);
        rvPanelChart.setAdapter(adapter);

        // Without a market id nothing is fetched and the list stays empty.
        if (marketId != null) {
            loadPanelData();
        }
    }

    private void loadPanelData() {
        FirebaseService.getInstance().fetchPanelChartData(marketId, new FirebaseService.PanelChartCallback() {
            @Override
            public void onDataLoaded(Map<String, PanelResultModel> panelMap) {
                processPanelData(panelMap);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(PanelChartActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void processPanelData(Map<String, PanelResultModel> panelMap) {
        // An empty map leaves any weeks already shown untouched.
        if (panelMap.isEmpty()) return;

        List<String> sortedDates = new ArrayList<>(panelMap.keySet());
        // Keys in "yyyy-MM-dd" form sort chronologically as plain strings.
        Collections.sort(sortedDates);

        Map<String, PanelWeekModel> weekGroups = new HashMap<>();
        List<String> weekKeys = new ArrayList<>();

        for (String dateStr : sortedDates) {
            try {
                Date date = sdf.parse(dateStr);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                cal.setTime(date);

                // Index is 0 for Mon, 6 for Sun
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1 (Sun) to 7 (Sat)
                // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6. Monday (2) gives
                // 7%7=0, Saturday (7) gives 12%7=5, and Sunday (1) gives 6.
                int index = (dayOfWeek + 5) % 7;

                Calendar startOfWeek = (Calendar) cal.clone();
                // Stepping back index days lands on that week's Monday, whose formatted date
                // becomes the group key.
                startOfWeek.add(Calendar.DAY_OF_YEAR, -index);
                String weekKey = sdf.format(startOfWeek.getTime());

                PanelWeekModel weekModel = weekGroups.get(weekKey);
                if (weekModel == null) {
                    weekModel = new PanelWeekModel();
                    Calendar endOfWeek = (Calendar) startOfWeek.clone();
                    endOfWeek.add(Calendar.DAY_OF_YEAR, 6);
                    
                    String range = displayDate.format(startOfWeek.getTime()) + "\nTO\n" + displayDate.format(endOfWeek.getTime());
                    weekModel.setDateRange(range);
                    weekGroups.put(weekKey, weekModel);
                    // weekKeys records each Monday once, because the map lookup above finds any
                    // week already created.
                    weekKeys.add(weekKey);
                }

                PanelResultModel res = panelMap.get(dateStr);
                if (res != null) {
                    res.setRed(isRedJodi(res.getJodi()));
                    weekModel.setDayResult(index, res);
                }
            } catch (Exception e) {
                // A key that fails to parse is logged and skipped, and the remaining dates still
                // load.
                Log.e("PanelChart", "Error parsing date: " + dateStr, e);
            }
        }

        // Reverse string order of the Monday keys puts the newest week first.
        Collections.sort(weekKeys, Collections.reverseOrder());
        // weekList is the adapter's own list, so it is refilled in place before notifying.
        weekList.clear();
        for (String wk : weekKeys) {
            weekList.add(weekGroups.get(wk));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A jodi is red when both digits match or one is the other's +5 counterpart mod 10. For
     * example "55" and "16" are red and "12" is not; null and values that are not two characters
     * long are never red.
     */
    private boolean isRedJodi(String jodi) {
        if (jodi == null || jodi.length() != 2) return false;
        char d1 = jodi.charAt(0);
        char d2 = jodi.charAt(1);
        if (d1 == d2) return true;  // Same digits: 55, 00, 44
        int n1 = Character.getNumericValue(d1);
        int n2 = Character.getNumericValue(d2);
        // Digits that are each other's +5 counterpart
        return (n1 + 5) % 10 == n2 || (n2 + 5) % 10 == n1;
    }
}
