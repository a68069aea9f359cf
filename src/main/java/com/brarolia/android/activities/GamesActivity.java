/*
 * Shows a two-column grid of games for one market and, when a game is tapped, opens the bid screen
 * chosen by matching substrings in its lowercased name. onCreate reads the market's name, status,
 * open and close times, next-day flag and an optional category filter from the launch intent, then
 * attaches the adapter to a shared list and starts the fetch. The fetch callback rebuilds that
 * same list in place. It drops games outside the category filter and, for non-starline markets
 * whose status is open, games named with "jodi" or "sangam". The market extras go forward
 * unchanged to the chosen screen, together with the game's name and played limit.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.GameAdapter;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class GamesActivity extends BaseActivity {

    private RecyclerView rvGames;
    private ProgressBar progressBar;
    private List<GameModel> gameList;
    private GameAdapter adapter;
    private String marketName;
    private int marketStatus;
    private String openTime, closeTime;
    private boolean closeNextDay;

    /**
     * Null means no category filtering; when set, it is matched case-insensitively as a substring
     * of each game's category.
     */
    private String categoryFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        marketName = getIntent().getStringExtra("market_name");
        marketStatus = getIntent().getIntExtra("market_status", 0);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        categoryFilter = getIntent().getStringExtra("category_filter");

        TextView tvTitle = findViewById(R.id.tvMarketTitle);
        tvTitle.setText(marketName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvGames = findViewById(R.id.rvGames);
        progressBar = findViewById(R.id.progressBar);

        rvGames.setLayoutManager(new GridLayoutManager(this, 2));

        // The adapter holds this same list instance, so fetchGames must change it in place with
        // clear and add rather than assign a new list.
        gameList = new ArrayList<>();
        adapter = new GameAdapter(gameList, game -> {
            String gName = game.getName().toLowerCase();
            Intent intent = null;

            // The order of checks matters: bulk, family, motor and sangam variants are tested
            // before the generic "single digit", "jodi" and "pana" substrings, which those longer
            // names also contain; for example "Jodi Bulk" contains "jodi" and would otherwise open
            // JodiActivity.
            if (gName.contains("single digit bulk") || gName.contains("single ank bulk")) {
                intent = new Intent(this, SingleDigitBulkActivity.class);
            } else if (gName.contains("single pana bulk")) {
                intent = new Intent(this, SinglePanaBulkActivity.class);
            } else if (gName.contains("jodi bulk")) {
                intent = new Intent(this, JodiBulkActivity.class);
            } else if (gName.contains("jodi family")) {
                intent = new Intent(this, JodiFamilyActivity.class);
            } else if (gName.contains("pana family")) {
                intent = new Intent(this, PanaFamilyActivity.class);
            } else if (gName.contains("odd even")) {
                intent = new Intent(this, OddEvenActivity.class);
            } else if (gName.contains("two digit pana")) {
                intent = new Intent(this, TwoDigitPanaActivity.class);
            } else if (gName.contains("sp dp tp")) {
                intent = new Intent(this, SPDTPActivity.class);
            } else if (gName.contains("double pana bulk")) {
                intent = new Intent(this, DoublePanaBulkActivity.class);
            } else if (gName.contains("sp motor")) {
                intent = new Intent(this, SPMotorActivity.class);
            } else if (gName.contains("dp motor")) {
                intent = new Intent(this, DPMotorActivity.class);
            } else if (gName.contains("full sangam")) {
                intent = new Intent(this, FullSangamActivity.class);
            } else if (gName.contains("half sangam")) {
                intent = new Intent(this, HalfSangamActivity.class);
            } else if (gName.contains("single digit") || gName.contains("single ank")) {
                intent = new Intent(this, SingleDigitActivity.class);
            } else if (gName.contains("jodi") || gName.contains("red jodi")) {
                intent = new Intent(this, JodiActivity.class);
            } else if (gName.contains("single pana") || gName.contains("double pana")
                    || gName.contains("triple pana")) {
                intent = new Intent(this, SingleDigitActivity.class);
            }

            // A name that matches none of the substrings leaves intent null, so a toast naming the
            // game is shown instead of navigating.
            if (intent != null) {
                intent.putExtra("market_name", marketName);
                intent.putExtra("game_name", game.getName());
                intent.putExtra("market_status", marketStatus);
                intent.putExtra("open_time", openTime);
                intent.putExtra("close_time", closeTime);
                intent.putExtra("close_next_day", closeNextDay);
                intent.putExtra("played_limit", game.getPlayedLimit());
                startActivity(intent);
            } else {
                android.widget.Toast.makeText(this, "Clicked: " + game.getName(), android.widget.Toast.LENGTH_SHORT)
                        .show();
            }
        });
        rvGames.setAdapter(adapter);

        fetchGames();
    }

    private void fetchGames() {
        // The progress bar is shown before the asynchronous call, and both callbacks hide it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        FirebaseService.getInstance().fetchGames(new FirebaseService.GameCallback() {
            @Override
            public void onGamesLoaded(List<GameModel> games) {
                progressBar.setVisibility(View.GONE);
                // Clearing first keeps a repeated fetch from duplicating games.
                gameList.clear();
                for (GameModel game : games) {
                    String name = game.getName().toLowerCase();
                    String category = game.getGameCategory();

                    // 1. Filter by Category
                    if (categoryFilter != null) {
                        // With a filter set, a game with no category is skipped; for example,
                        // filter "Starline" keeps the category "starline games" but drops a null
                        // category.
                        if (category == null || !category.toLowerCase().contains(categoryFilter.toLowerCase())) {
                            continue;
                        }
                    }

                    // 2. Filter Jodi/Sangam only for MAIN markets
                    boolean isStarline = com.brarolia.android.utils.StarlineUtil.isStarline(marketName);
                    // For example, in a non-starline market whose status equals MARKET_OPEN, "Full
                    // Sangam" and "Jodi" are skipped; under any other status, or for a starline
                    // market, they are listed.
                    if (!isStarline && marketStatus == MarketModel.MARKET_OPEN && (name.contains("jodi") || name.contains("sangam"))) {
                        continue;
                    }

                    gameList.add(game);
                }
                // A full refresh is used because the whole list was rebuilt.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                // On error the list is not cleared, so any previously loaded games stay on screen.
                progressBar.setVisibility(View.GONE);
                android.widget.Toast.makeText(GamesActivity.this, "Error: " + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
