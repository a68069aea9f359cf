/*
 * Shows game rates grouped under category headers. fetchGameRates loads the games through
 * FirebaseService and passes them to displayGameRates. That method keeps only the games marked for
 * the rate list that have a non-blank rate, groups them by category, orders the categories with
 * getCategoryPriority, and inflates a header followed by one row per game into the container.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.android.R;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.services.FirebaseService;

import java.util.List;

public class GameRateActivity extends BaseActivity {

    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rate);

        container = findViewById(R.id.containerGameRates);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        fetchGameRates();
    }

    private void fetchGameRates() {
        FirebaseService.getInstance().fetchGames(new FirebaseService.GameCallback() {
            @Override
            public void onGamesLoaded(List<GameModel> games) {
                displayGameRates(games);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(GameRateActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayGameRates(List<GameModel> games) {
        // Clears the container so a repeated load does not stack duplicate rows.
        container.removeAllViews();
        
        // 1. Group games by category
        java.util.Map<String, java.util.List<GameModel>> groupedGames = new java.util.LinkedHashMap<>();
        for (GameModel game : games) {
            if (game.isShowInGameRate() && game.getRate() != null && !game.getRate().trim().isEmpty()) {
                String category = game.getGameCategory();
                // A null or empty category is grouped under "Other Bids", which also keeps
                // getCategoryPriority from receiving null.
                if (category == null || category.isEmpty()) {
                    category = "Other Bids";
                }
                if (!groupedGames.containsKey(category)) {
                    groupedGames.put(category, new java.util.ArrayList<>());
                }
                groupedGames.get(category).add(game);
            }
        }
        
        // 2. Sort categories: "Game Win Ratio" first, "Starline" second, "Jackpot" third
        java.util.List<String> sortedCategories = new java.util.ArrayList<>(groupedGames.keySet());
        // Sorted by ascending priority: 1 for game win ratio, 2 for starline, 3 for jackpot and 4
        // for everything else, including "Other Bids".
        java.util.Collections.sort(sortedCategories, (c1, c2) -> {
            int p1 = getCategoryPriority(c1);
            int p2 = getCategoryPriority(c2);
            return Integer.compare(p1, p2);
        });
        
        // 3. Display sorted and grouped games
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String category : sortedCategories) {
            java.util.List<GameModel> categoryGames = groupedGames.get(category);
            if (categoryGames != null && !categoryGames.isEmpty()) {
                // Inflate header
                View headerView = inflater.inflate(R.layout.item_game_rate_header, container, false);
                TextView tvHeader = headerView.findViewById(R.id.tvHeader);
                tvHeader.setText(category);
                container.addView(headerView);
                
                // Inflate each game in this category
                for (GameModel game : categoryGames) {
                    View itemView = inflater.inflate(R.layout.item_game_rate, container, false);
                    TextView tvRate = itemView.findViewById(R.id.tvGameRate);
                    // Each row reads "name: rate", with the rate text shown exactly as stored.
                    tvRate.setText(game.getName() + ": " + game.getRate());
                    container.addView(itemView);
                }
            }
        }
    }

    /**
     * Uses case-insensitive substring checks tested in the order starline, jackpot, game win
     * ratio, so the first match decides; for example, "Starline Game Win Ratio" gets 2, not 1.
     */
    private int getCategoryPriority(String category) {
        String cat = category.toLowerCase();
        if (cat.contains("starline")) {
            return 2;
        } else if (cat.contains("jackpot")) {
            return 3;
        } else if (cat.contains("game win ratio")) {
            return 1;
        } else {
            return 4;
        }
    }
}
