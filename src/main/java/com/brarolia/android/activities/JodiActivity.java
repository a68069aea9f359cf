/*
 * Builds a jodi betting screen with two entry modes that share one submit path. In easy mode the
 * user picks a two-digit jodi and points and adds it to a list. In special mode the user types
 * points into a grid cell for each jodi. switchMode toggles which layout is visible, and
 * updateSummary totals whichever one is shown. On submit, handleBetSubmit folds the active mode's
 * entries into one amount per jodi, validates them and shows a confirmation dialog;
 * placeBetsWithEngine then sends them to BetEngine with Firestore and stores the returned wallet
 * balance in the "UserPrefs" preferences.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brarolia.android.R;
import com.brarolia.android.adapters.BidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.utils.ViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class JodiActivity extends BaseActivity {

    private View layoutEasyMode, layoutSpecialMode;
    private Button btnEasyMode, btnSpecialMode, btnSubmit;
    private TextView tvTotalBids, tvTotalPoints, tvWalletBalanceHeader;
    /**
     * Drives which source handleBetSubmit reads from. updateSummary checks layoutEasyMode's
     * visibility instead, and switchMode keeps the two in step.
     */
    private boolean isEasyMode = true;

    // Easy Mode Views
    private AutoCompleteTextView etJodi;
    private EditText etPoints;
    private TextView tvSelectedType, tvSelectedTypeSpecial;
    private RecyclerView rvBids;
    private BidAdapter bidAdapter;
    /**
     * Easy-mode entries, newest first. The same list instance is handed to BidAdapter, so every
     * change here must be followed by the matching notify call.
     */
    private List<BidModel> bidList;

    // Special Mode Views
    private GridLayout gridSpecial;

    private ViewDialog progressDialog;
    private SharedPreferences prefs;
    private String marketName, gameName;
    private String openTime, closeTime, playedLimit;
    private int marketStatus;
    private boolean closeNextDay;

    /**
     * Bet type sent with every bid. setupEasyMode resets it to "open", and setupStarlineMode may
     * then replace it with the value StarlineUtil returns.
     */
    private String selectedType = "open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi);

        // Holds the wallet balance, mobile and adminMobile read by this screen; wallet is written
        // back after a successful bet.
        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        marketName = getIntent().getStringExtra("market_name");
        gameName = getIntent().getStringExtra("game_name");
        marketStatus = getIntent().getIntExtra("market_status", 0);
        
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        playedLimit = getIntent().getStringExtra("played_limit");

        TextView tvTitle = findViewById(R.id.tvScreenTitle);
        String localizedGameName = com.brarolia.android.utils.CommonUtils.getLocalizedGameName(this, gameName);
        tvTitle.setText(marketName + " - " + localizedGameName);
        tvTitle.setSelected(true);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Order matters here. initViews fills the view fields the setup methods use, and
        // setupEasyMode must create bidList before switchMode calls updateSummary.
        // setupStarlineMode runs after setupEasyMode so its bet type is not overwritten by the
        // "open" reset.
        initViews();
        setupModes();
        setupEasyMode();
        setupSpecialMode();
        setupStarlineMode();
        switchMode(isEasyMode);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
    }

    private void initViews() {
        layoutEasyMode = findViewById(R.id.layoutEasyMode);
        layoutSpecialMode = findViewById(R.id.layoutSpecialMode);
        btnEasyMode = findViewById(R.id.btnEasyMode);
        btnSpecialMode = findViewById(R.id.btnSpecialMode);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);

        if (tvWalletBalanceHeader != null) {
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }

        // Easy Mode
        etJodi = findViewById(R.id.etJodi);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        tvSelectedTypeSpecial = findViewById(R.id.tvSelectedTypeSpecial);
        rvBids = findViewById(R.id.rvBids);

        // Special Mode
        gridSpecial = findViewById(R.id.gridSpecial);
    }

    private void setupModes() {
        btnEasyMode.setOnClickListener(v -> switchMode(true));
        btnSpecialMode.setOnClickListener(v -> switchMode(false));
    }

    /**
     * Shows one layout and hides the other, colours the active button orange and the inactive one
     * white, then recomputes the totals for the newly visible mode. Entries in the hidden mode are
     * kept, not cleared.
     */
    private void switchMode(boolean easy) {
        this.isEasyMode = easy;
        if (easy) {
            layoutEasyMode.setVisibility(View.VISIBLE);
            layoutSpecialMode.setVisibility(View.GONE);
            btnEasyMode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_primary)));
            btnEasyMode.setTextColor(Color.WHITE);
            btnSpecialMode.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            btnSpecialMode.setTextColor(Color.BLACK);
        } else {
            layoutEasyMode.setVisibility(View.GONE);
            layoutSpecialMode.setVisibility(View.VISIBLE);
            btnSpecialMode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_primary)));
            btnSpecialMode.setTextColor(Color.WHITE);
            btnEasyMode.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            btnEasyMode.setTextColor(Color.BLACK);
        }
        updateSummary();
    }

    private void setupStarlineMode() {
        // Keeps whatever type StarlineUtil returns for this market and open time, passing the
        // current type in.
        selectedType = com.brarolia.android.utils.StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);

        TextView tvSpecialDate = findViewById(R.id.tvSpecialDate);
        if (tvSpecialDate != null) {
            // Shows today's date in India time with two-digit day and month and a four-digit year,
            // separated by dashes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvSpecialDate.setText(sdf.format(new Date(com.brarolia.android.utils.CommonUtils.getCurrentISTMillis())));
        }

        View lblSpecial = findViewById(R.id.lblTypeSpecial);
        if (lblSpecial != null) {
            lblSpecial.setClickable(false);
            lblSpecial.setFocusable(false);
        }

        // Only starline markets show the raw selected type in both labels; otherwise the easy
        // label keeps the "OPEN" text set by setupEasyMode.
        if (com.brarolia.android.utils.StarlineUtil.isStarline(marketName)) {
            if (tvSelectedType != null) tvSelectedType.setText(selectedType);
            if (tvSelectedTypeSpecial != null) tvSelectedTypeSpecial.setText(selectedType);
        }
    }

    private void setupEasyMode() {
        // Jodi bets default to OPEN
        selectedType = "open";
        tvSelectedType.setText("OPEN");

        ArrayList<String> jodiData;
        // Matching is case-insensitive and by substring, so any game name containing "red jodi"
        // gets the red list. A null game name falls back to the full jodi list.
        if (gameName != null && gameName.toLowerCase().contains("red jodi")) {
            jodiData = com.brarolia.android.utils.GameData.getRedJodi();
        } else {
            jodiData = com.brarolia.android.utils.GameData.getJodi();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, jodiData);
        etJodi.setAdapter(adapter);

        bidList = new ArrayList<>();
        // Delete callback from a row. After removing, notifyItemRangeChanged rebinds the rows
        // below, whose positions each dropped by one, so later deletes report the right index.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            String jodi = etJodi.getText().toString().trim();
            String pointsStr = etPoints.getText().toString().trim();

            // Every check runs before returning, so both fields can show their errors together.
            // The jodi must be exactly two characters and present in the same list the dropdown
            // offers.
            boolean hasError = false;
            if (jodi.isEmpty()) {
                etJodi.setError("Enter jodi");
                hasError = true;
            } else if (jodi.length() != 2) {
                etJodi.setError("Enter 2-digit jodi");
                hasError = true;
            } else if (!jodiData.contains(jodi)) {
                etJodi.setError("Invalid Jodi");
                hasError = true;
            }
            if (pointsStr.isEmpty()) {
                etPoints.setError("Enter points");
                hasError = true;
            }

            if (hasError) {
                return;
            }
            
            // parsePoints returns null when the text can't be used, and then nothing is added.
            Integer points = com.brarolia.android.utils.CommonUtils.parsePoints(pointsStr, etPoints);
            if (points == null) return;
            int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
            
            // For example, with a minimum of 10, entering 5 sets the error and leaves both fields
            // filled.
            if (points < minBid) {
                etPoints.setError("Min points " + minBid);
                return;
            }

            // New bids go to the top and the list scrolls there. The same jodi can be added more
            // than once, and handleBetSubmit later adds those points together.
            bidList.add(0, new BidModel(jodi, points, selectedType));
            bidAdapter.notifyItemInserted(0);
            rvBids.scrollToPosition(0);
            etJodi.setText("");
            etPoints.setText("");
            updateSummary();
        });
    }

    private void setupSpecialMode() {
        ArrayList<String> jodiList;
        if (gameName != null && gameName.toLowerCase().contains("red jodi")) {
            jodiList = com.brarolia.android.utils.GameData.getRedJodi();
        } else {
            jodiList = com.brarolia.android.utils.GameData.getJodi();
        }

        // One grid cell per jodi, in list order. Each cell's tvDigit holds the jodi that
        // handleBetSubmit later reads back.
        for (String jodi : jodiList) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_special_input, gridSpecial, false);
            TextView tvDigit = view.findViewById(R.id.tvDigit);
            tvDigit.setText(jodi);

            EditText etPoint = view.findViewById(R.id.etPoint);
            etPoint.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Recomputes the totals on every keystroke in any cell.
                    updateSummary();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Set default layout params for GridLayout
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            // Zero width with a column weight of 1 makes the columns share the grid width evenly;
            // the margins are in pixels.
            params.width = 0;
            params.height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
            params.setMargins(8, 8, 8, 8);
            view.setLayoutParams(params);

            gridSpecial.addView(view);
        }
    }

    private void handleBetSubmit() {
        // Stops here if CommonUtils.canPlaceBet rejects the type and market times.
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) return;

        Map<String, String> amountMap = new HashMap<>();
        if (isEasyMode) {
            // Only easy mode checks for an empty list here; an empty special-mode map goes
            // straight to validateBetAmounts.
            if (bidList.isEmpty()) {
                com.brarolia.android.utils.AlertHelper.showCustomAlert(this, "Info!", "Please enter at least one amount", R.drawable.ic_info, Color.TRANSPARENT);
                return;
            }
            // Merges repeated jodis into one total kept as a string. For example, two bids on 12
            // for 10 and 20 points become "12" -> "30".
            for (BidModel bid : bidList) {
                String ank = bid.getAnk();
                int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
                amountMap.put(ank, String.valueOf(bid.getPoints() + current));
            }
        } else {
            for (int i = 0; i < gridSpecial.getChildCount(); i++) {
                View v = gridSpecial.getChildAt(i);
                TextView tvDigit = v.findViewById(R.id.tvDigit);
                EditText etPoint = v.findViewById(R.id.etPoint);
                String amt = etPoint.getText().toString().trim();
                // Special-mode amounts are taken as typed text without parsing, and blank cells
                // are skipped.
                if (!amt.isEmpty()) {
                    amountMap.put(tvDigit.getText().toString(), amt);
                }
            }
        }

        // Amounts that fail BetEngine's checks stop the submit before any dialog appears.
        if (!com.brarolia.android.utils.BetEngine.validateBetAmounts(this, amountMap)) return;

        // Prepare bid list for confirmation dialog
        List<BidModel> finalBids = new ArrayList<>();
        // The confirmation lists one row per distinct jodi with its merged total. Because a
        // HashMap is used, the rows are not in jodi order.
        for (String num : amountMap.keySet()) {
            finalBids.add(new BidModel(num, Integer.parseInt(amountMap.get(num)), selectedType));
        }
        // The stored balance may be the "0.0" default or an integer string written after a bet,
        // and Double.parseDouble reads both.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // Nothing is sent until the user confirms in the summary dialog.
        com.brarolia.android.utils.BidDialogHelper.showBidSummaryDialog(this, marketName, finalBids, wallet, () -> {
            placeBetsWithEngine(amountMap);
        });
    }

    private void placeBetsWithEngine(Map<String, String> amountMap) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();

        // Disabled while the request is pending so another tap can't submit the same bets again.
        // Only onFailure enables it, since success finishes the screen.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");

        ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            betItems.add(new com.brarolia.android.utils.BetEngine.BetItem(num, Integer.parseInt(amountMap.get(num))));
        }

        // The market date is derived from the open and close times and the close-next-day flag,
        // and is sent with every bet item.
        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);
        com.brarolia.android.utils.BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate, new com.brarolia.android.utils.BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // Saves the balance returned by the engine under "wallet", the key this screen and
                // the bulk screen read on start.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                
                progressDialog.hideDialog();
                com.brarolia.android.utils.BidDialogHelper.showSuccessDialog(JodiActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();

                // When handleCommonError returns true it has already dealt with the error, so no
                // second alert is shown.
                if (com.brarolia.android.utils.UserStatusHelper.handleCommonError(JodiActivity.this, error)) {
                    return;
                }

                String message = "Something went wrong: " + error;
                // The "Admin Bet" error gets its own message; any other text is shown after
                // "Something went wrong: ".
                if ("Admin Bet".equals(error)) {
                    message = "Admin can not place bet.";
                }

                com.brarolia.android.utils.AlertHelper.showCustomAlert(JodiActivity.this, "Sorry!", message, 0, Color.TRANSPARENT);
            }
        });
    }

    private void showTypeDialog() {
        // Jodi is only available for OPEN
        if (com.brarolia.android.utils.StarlineUtil.isStarline(marketName)) return;
        Toast.makeText(this, "Jodi is only available for OPEN", Toast.LENGTH_SHORT).show();
    }

    private void updateSummary() {
        int totalPoints = 0;
        int totalBids = 0;

        // Picks the mode by the easy layout's visibility, which switchMode sets.
        if (layoutEasyMode.getVisibility() == View.VISIBLE) {
            for (BidModel bid : bidList) {
                totalPoints += bid.getPoints();
            }
            totalBids = bidList.size();
        } else {
            for (int i = 0; i < gridSpecial.getChildCount(); i++) {
                View v = gridSpecial.getChildAt(i);
                EditText etPoint = v.findViewById(R.id.etPoint);
                String amt = etPoint.getText().toString().trim();
                // Each non-empty cell counts as one bid; its points are added only when
                // parsePoints returns a value.
                if (!amt.isEmpty()) {
                    Integer points = com.brarolia.android.utils.CommonUtils.parsePoints(amt, etPoint);
                    if (points != null) totalPoints += points;
                    totalBids++;
                }
            }
        }

        tvTotalBids.setText(String.valueOf(totalBids));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }
}
