/*
 * Shows the jackpot result chart: one row per day from FirebaseService and a header row whose slot
 * columns are built at runtime from the slot names returned by the same call. The header is
 * rebuilt before the day list is replaced, so columns and rows come from one response.
 */
package com.brarolia.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.JackpotChartAdapter;
import com.brarolia.android.models.JackpotDayModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class JackpotChartActivity extends BaseActivity {
    private RecyclerView rvJackpotChart;
    private JackpotChartAdapter adapter;
    /**
     * Handed to the adapter and refilled in place on each load, followed by notifyDataSetChanged.
     */
    private List<JackpotDayModel> dayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_chart);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvJackpotChart = findViewById(R.id.rvJackpotChart);
        rvJackpotChart.setLayoutManager(new LinearLayoutManager(this));
        adapter = new JackpotChartAdapter(dayList);
        rvJackpotChart.setAdapter(adapter);

        loadChartData();
    }

    private void loadChartData() {
        FirebaseService.getInstance().fetchJackpotChartData(new FirebaseService.JackpotChartCallback() {
            @Override
            public void onDataLoaded(List<String> slotNames, List<JackpotDayModel> data) {
                updateHeader(slotNames);
                dayList.clear();
                dayList.addAll(data);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                // Shows the exception message; the rows and header already on screen are left as
                // they were.
                Toast.makeText(JackpotChartActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps child 0 and appends one 60dp cell per slot name. Null names are skipped, so the header
     * can have fewer columns than slotNames has entries.
     */
    private void updateHeader(List<String> slotNames) {
        LinearLayout llHeader = findViewById(R.id.llHeader);

        // Remove previous dynamic headers if any, keeping the first fixed column
        while (llHeader.getChildCount() > 1) {
            llHeader.removeViewAt(1);
        }

        for (String name : slotNames) {
            if (name == null)
                continue;

            TextView tv = new TextView(this);
            // Format "01:00 PM" -> "01:00\nPM" by replacing spaces with newlines
            tv.setText(name.replace(" ", "\n"));

            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            // The value is in sp, the unit setTextSize(float) uses.
            tv.setTextSize(12);
            tv.setTypeface(null, Typeface.BOLD);

            // Fixed column width of 60dp
            float density = getResources().getDisplayMetrics().density;
            // Converts dp to pixels: at density 2.75, 60 * 2.75 = 165.0, cast to 165; the cast
            // drops any fraction.
            int width = (int) (60 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(params);
            tv.setBackgroundResource(R.drawable.bg_chart_cell);
            // The tint recolors the shared cell background with the dark maroon color for header
            // cells.
            tv.setBackgroundTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(this, R.color.maroon_dark)));

            llHeader.addView(tv);
        }
    }
}
