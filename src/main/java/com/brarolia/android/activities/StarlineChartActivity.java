/*
 * Shows a starline chart: a header row of slot names above a list of day rows, both filled from
 * one FirebaseService chart fetch started in onCreate. On success the header is rebuilt and
 * dayList is refilled in place before the adapter is notified. On failure a toast shows the error
 * and the screen keeps what it had.
 */
package com.brarolia.android.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.StarlineChartAdapter;
import com.brarolia.android.models.StarlineDayModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class StarlineChartActivity extends BaseActivity {
    private RecyclerView rvStarlineChart;
    private StarlineChartAdapter adapter;
    /**
     * Row data for the chart; loadChartData clears and refills this same list in place rather than
     * replacing it, then notifies the adapter built over it in onCreate.
     */
    private List<StarlineDayModel> dayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_chart);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvStarlineChart = findViewById(R.id.rvStarlineChart);
        rvStarlineChart.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StarlineChartAdapter(dayList);
        rvStarlineChart.setAdapter(adapter);

        loadChartData();
    }

    private void loadChartData() {
        FirebaseService.getInstance().fetchStarlineChartData(new FirebaseService.StarlineChartCallback() {
            @Override
            public void onDataLoaded(List<String> slotNames, List<StarlineDayModel> data) {
                // Header columns and rows come from the same response, so the header is rebuilt on
                // every successful load before the rows change.
                updateHeader(slotNames);
                dayList.clear();
                dayList.addAll(data);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(StarlineChartActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateHeader(List<String> slotNames) {
        LinearLayout llHeader = findViewById(R.id.llHeader);
        // Clear dynamic headers (except the first child)
        while (llHeader.getChildCount() > 1) {
            // Each removal at index 1 shifts the next child down, so the loop ends with only the
            // fixed first child; with one child or none it does nothing.
            llHeader.removeViewAt(1);
        }

        for (String name : slotNames) {
            // A null name adds no column, so the header then has fewer columns than slotNames has
            // entries.
            if (name == null) continue;
            TextView tv = new TextView(this);
            // Replace spaces with newlines for better display
            tv.setText(name.replace(" ", "\n"));
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(12);
            tv.setTypeface(null, Typeface.BOLD);
            
            // Density turns 60 dp into pixels: at 2.0 the width is 120 px, and at 2.625 the cast
            // truncates 157.5 to 157.
            float density = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int)(60 * density), 
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            tv.setLayoutParams(params);
            tv.setBackgroundResource(R.drawable.bg_chart_cell);
            tv.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(this, R.color.maroon_dark)));
            
            llHeader.addView(tv);
        }
    }
}
