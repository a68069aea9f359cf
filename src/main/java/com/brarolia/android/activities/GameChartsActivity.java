/*
 * A charts menu with three option rows filled through setupOption. A click on a row opens the
 * market chart list, the starline chart or the jackpot chart, chosen by comparing the row's title
 * with the string resources.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.android.R;

public class GameChartsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_charts);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        setupOption(R.id.itemMatkaChart, getString(R.string.matka_chart_title), getString(R.string.matka_chart_desc), R.drawable.ic_show_chart);
        setupOption(R.id.itemStarlineChart, getString(R.string.starline_chart_title), getString(R.string.starline_chart_desc), R.drawable.ic_star);
        setupOption(R.id.itemJackpotChart, getString(R.string.jackpot_chart_title), getString(R.string.jackpot_chart_desc), R.drawable.ic_trophy);
    }

    /**
     * Follows the same pattern as the funds menu: the row layout must contain the three option
     * views, and routing matches on the title text.
     */
    private void setupOption(int viewId, String title, String subtitle, int iconRes) {
        View view = findViewById(viewId);
        TextView tvTitle = view.findViewById(R.id.tvOptionTitle);
        TextView tvSubtitle = view.findViewById(R.id.tvOptionSubtitle);
        ImageView ivIcon = view.findViewById(R.id.ivOptionIcon);

        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
        ivIcon.setImageResource(iconRes);

        // A title matching none of the branches only shows a "coming soon" toast.
        view.setOnClickListener(v -> {
            if (title.equals(getString(R.string.matka_chart_title))) {
                startActivity(new Intent(this, com.brarolia.android.activities.GameChartListActivity.class));
            } else if (title.equals(getString(R.string.starline_chart_title))) {
                startActivity(new Intent(this, com.brarolia.android.activities.StarlineChartActivity.class));
            } else if (title.equals(getString(R.string.jackpot_chart_title))) {
                startActivity(new Intent(this, com.brarolia.android.activities.JackpotChartActivity.class));
            } else {
                Toast.makeText(this, title + " coming soon", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
