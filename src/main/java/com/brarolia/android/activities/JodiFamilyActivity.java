/*
 * Lets the user bet on a whole "family" of two-digit numbers built from one entered pair, review
 * the generated bids in a list and submit them together. Entering a pair and points through
 * addJodiFamilyBids replaces bidList with the family, sorted numerically, and the totals row
 * follows via updateSummary. Submitting first checks the betting window with CommonUtils, merges
 * points per number, validates them with BetEngine, shows a confirmation dialog, and only after
 * confirmation calls placeBetsWithEngine. A successful placement writes the new wallet balance
 * into the "UserPrefs" preferences and closes the screen; a failure re-enables submission.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brarolia.android.R;
import com.brarolia.android.adapters.BidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.GameData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class JodiFamilyActivity extends BaseActivity {

    private TextView tvDate, tvTotalBids, tvTotalPoints, tvWalletBalanceHeader;

    private AutoCompleteTextView etDigit;
    private EditText etPoints;
    private Button btnSubmit;
    private RecyclerView rvBids;
    private BidAdapter bidAdapter;

    private List<BidModel> bidList;
    private String marketName;
    private String gameName;
    /**
     * Open/close session stamped on each bid; starts as "open" and may be replaced by
     * setupStarlineMode.
     */
    private String selectedType = "open";

    private int marketStatus;
    private String openTime;
    private String closeTime;
    private boolean closeNextDay;
    private SharedPreferences prefs;
    private com.brarolia.android.utils.ViewDialog progressDialog;
    /**
     * Passed through unchanged to BetEngine.placeMultipleBets.
     */
    private String playedLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_family);

        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);

        marketName = getIntent().getStringExtra("market_name");
        gameName = getIntent().getStringExtra("game_name");
        marketStatus = getIntent().getIntExtra("market_status", 0);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        playedLimit = getIntent().getStringExtra("played_limit");

        TextView tvTitle = findViewById(R.id.tvScreenTitle);
        tvTitle.setText(marketName + " - " + gameName);
        tvTitle.setSelected(true);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        initViews();
        setupBidsTable();
        // Runs after setupBidsTable, and its returned session is used for every bid added
        // afterwards.
        setupStarlineMode();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());

        findViewById(R.id.btnAdd).setOnClickListener(v -> addJodiFamilyBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        // Shows the cached wallet string from preferences, not a freshly fetched balance.
        if (tvWalletBalanceHeader != null)
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        tvDate = findViewById(R.id.tvDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // The date label is formatted in India time from CommonUtils' IST clock, independent of
        // the device's zone.
        tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        etDigit = findViewById(R.id.etDigit);
        etPoints = findViewById(R.id.etPoints);
        rvBids = findViewById(R.id.rvBids);

        // Suggestion list for the Jodi field; typing is still free-form, so length is checked
        // again in addJodiFamilyBids.
        ArrayList<String> jodiData = GameData.getJodi();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                jodiData);
        etDigit.setAdapter(adapter);
    }

    private void setupStarlineMode() {
        selectedType = com.brarolia.android.utils.StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();

        bidAdapter = new BidAdapter(bidList, position -> {
            // Removing a row shifts every later row up, so the range-changed call refreshes their
            // positions before the totals are recomputed.
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });

        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addJodiFamilyBids() {

        String inputJodi = etDigit.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        if (inputJodi.length() != 2) {
            etDigit.setError("Enter 2-digit Jodi");
            return;
        }

        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            return;
        }

        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
        // Points are checked once and then applied to every number in the family, so each
        // generated bid carries the same amount.
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // Each add replaces the previous family rather than appending to it.
        bidList.clear();

        Set<String> family = generateJodiFamily(inputJodi);
        for (String jodi : family) {
            bidList.add(new BidModel(jodi, points, selectedType));
        }

        Collections.sort(bidList, new Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                // Comparing parsed values orders "07" as 7, ahead of "12", regardless of the
                // leading zero.
                return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
            }
        });

        bidAdapter.notifyDataSetChanged();
        updateSummary();

        etDigit.setText("");
        etPoints.setText("");
    }

    /**
     * Each digit is paired with itself plus five modulo 10, then every pair is also added
     * reversed. For "12": {1,6} by {2,7} gives 12, 17, 62, 67, and reversing adds 21, 71, 26, 76,
     * eight numbers in all. For "16" or "11" the reversed pairs already exist, so the set holds
     * only four. The HashSet drops duplicates but gives no order, hence the sort in the caller.
     */
    private Set<String> generateJodiFamily(String jodi) {

        int d1 = jodi.charAt(0) - '0';
        int d2 = jodi.charAt(1) - '0';

        int[] firstSet = {d1, (d1 + 5) % 10};
        int[] secondSet = {d2, (d2 + 5) % 10};

        Set<String> family = new HashSet<>();

        for (int a : firstSet)
            for (int b : secondSet)
                family.add("" + a + b);

        Set<String> reversed = new HashSet<>();
        for (String s : family)
            reversed.add("" + s.charAt(1) + s.charAt(0));

        family.addAll(reversed);
        return family;
    }

    private void updateSummary() {

        int totalPoints = 0;
        for (BidModel bid : bidList)
            totalPoints += bid.getPoints();

        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Points are summed per number, so the same number appearing twice would become one bet
        // with the combined amount; the map stores amounts as strings and reparses them on each
        // addition.
        java.util.Map<String, String> amountMap = new java.util.HashMap<>();
        for (BidModel bid : bidList) {
            String ank = bid.getAnk();
            int current = 0;
            if (amountMap.containsKey(ank)) {
                current = Integer.parseInt(amountMap.get(ank));
            }
            amountMap.put(ank, String.valueOf(current + bid.getPoints()));
        }

        if (!com.brarolia.android.utils.BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }

        java.util.ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems = new java.util.ArrayList<>();
        // The bet items are built here, before the dialog, and the confirm callback places exactly
        // these.
        for (String num : amountMap.keySet()) {
            betItems.add(new com.brarolia.android.utils.BetEngine.BetItem(num, Integer.parseInt(amountMap.get(num))));
        }

        // The wallet value shown in the summary comes from the cached preference string,
        // defaulting to "0.0".
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        com.brarolia.android.utils.BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(betItems);
        });
    }

    private void placeBetsWithEngine(java.util.ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems) {
        progressDialog = new com.brarolia.android.utils.ViewDialog(this);
        progressDialog.showDialog();
        // Submission stays disabled while the request runs so a second tap cannot place the bets
        // twice; only onFailure turns it back on.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        // The market date is derived from the market's open and close times and whether closing
        // falls on the next day, so bets are filed against the session's date rather than the raw
        // calendar day.
        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        com.brarolia.android.utils.BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate,
            new com.brarolia.android.utils.BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // The balance returned by BetEngine overwrites the cached wallet so later screens
                // read the post-bet amount.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                progressDialog.hideDialog();
                com.brarolia.android.utils.BidDialogHelper.showSuccessDialog(JodiFamilyActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                com.brarolia.android.utils.AlertHelper.showCustomAlert(JodiFamilyActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
            }
        });
    }
}
