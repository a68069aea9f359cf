/*
 * Collects full sangam bids, each an open pana and a close pana with a point amount, into a list
 * and submits them as one batch. onCreate reads the market details from intent extras and wires
 * the views. addSangamBid validates the inputs and puts a new BidModel at the top of bidList. The
 * adapter's delete callback removes entries, and updateSummary recounts the totals after each
 * change. On submit, handleBetSubmit checks the betting window, merges repeated sangams, validates
 * the amounts and shows a summary dialog. Only on confirmation does placeBetsWithEngine send the
 * bets through BetEngine and store the returned wallet balance in the "UserPrefs" preferences.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.SangamBidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.BetEngine;
import com.brarolia.android.utils.BidDialogHelper;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.GameData;
import com.brarolia.android.utils.ViewDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullSangamActivity extends BaseActivity {

    /**
     * Market details copied from the launching intent; playedLimit is not read here and is passed
     * unchanged to BetEngine.placeMultipleBets.
     */
    private String marketName, gameName, openTime, closeTime, playedLimit;
    private boolean closeNextDay;
    private TextView tvDate, tvTotalBids, tvTotalPoints, tvWalletBalanceHeader;
    private AutoCompleteTextView etOpenPana, etClosePana;
    private EditText etPoints;
    private RecyclerView rvBids;
    private Button btnSubmit;
    private SharedPreferences prefs;
    
    /**
     * bidList is handed to the adapter, so each change to it in this class is followed by a
     * matching notify call on bidAdapter.
     */
    private SangamBidAdapter bidAdapter;
    private List<BidModel> bidList;
    /**
     * Created anew on each submission in placeBetsWithEngine and hidden again by both result
     * callbacks.
     */
    private ViewDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_sangam);

        // The same preferences file supplies the cached wallet, mobile and adminMobile values used
        // later.
        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        marketName = getIntent().getStringExtra("market_name");
        gameName = getIntent().getStringExtra("game_name");
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        // A missing extra counts as false, meaning the market closes on the same day it opens.
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        playedLimit = getIntent().getStringExtra("played_limit");

        TextView tvScreenTitle = findViewById(R.id.tvScreenTitle);
        tvScreenTitle.setText(marketName + " - " + gameName);
        tvScreenTitle.setSelected(true); // Start marquee
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // initViews must run first because setupBidsTable uses rvBids and setupDate uses tvDate,
        // both of which initViews looks up.
        initViews();
        setupBidsTable();
        setupDate();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> 
            handleBetSubmit()
        );

        findViewById(R.id.btnAdd).setOnClickListener(v -> 
            addSangamBid()
        );
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            // Shows the cached wallet string as stored, or "0.0" when nothing has been saved yet.
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }

        tvDate = findViewById(R.id.tvDate);
        etOpenPana = findViewById(R.id.etOpenPana);
        etClosePana = findViewById(R.id.etClosePana);
        etPoints = findViewById(R.id.etPoints);
        rvBids = findViewById(R.id.rvBids);
        
        // Both pana fields share one suggestion adapter; the suggestions do not restrict typing,
        // so addSangamBid checks each value against the same list again.
        ArrayList<String> allPana = GameData.getAllPatti();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, allPana);
        etOpenPana.setAdapter(adapter);
        etClosePana.setAdapter(adapter);
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // On delete, notifyItemRangeChanged rebinds the rows from the removed position onward so
        // they pick up their new positions; for example, removing index 1 from three bids shifts
        // the old index 2 up to 1.
        bidAdapter = new SangamBidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void setupDate() {
        if (tvDate != null) {
            // Today's date is formatted in the Asia/Kolkata zone from
            // CommonUtils.getCurrentISTMillis, so it does not depend on the device's time zone.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new java.util.Date(CommonUtils.getCurrentISTMillis())));
            
            // Make it non-clickable
            View dateContainer = findViewById(R.id.dateContainer);
            // The date row is display-only here; bets always carry the date computed later by
            // CommonUtils.getMarketDate.
            if (dateContainer != null) {
                dateContainer.setClickable(false);
                dateContainer.setFocusable(false);
            }
        }
    }

    private void addSangamBid() {
        String open = etOpenPana.getText().toString().trim();
        String close = etClosePana.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        boolean hasError = false;
        // A pana must be exactly three characters long and appear in GameData.getAllPatti(). Each
        // field is checked on its own, so both errors can show at the same time.
        if (open.length() != 3 || !GameData.getAllPatti().contains(open)) {
            etOpenPana.setError("Invalid Open Pana");
            hasError = true;
        }
        if (close.length() != 3 || !GameData.getAllPatti().contains(close)) {
            etClosePana.setError("Invalid Close Pana");
            hasError = true;
        }
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            hasError = true;
        }

        // Returns only after every field check, so all errors are visible together.
        if (hasError) return;

        // A null result means the text could not be used as points, and no bid is added.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        // The amount must reach the minimum from CommonUtils.getMinBid; for example, with a
        // minimum of 10, entering 5 shows "Min points 10".
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // The key joins both panas with a hyphen, for example "123" and "456" become "123-456".
        // Inserting at index 0 keeps the newest bid on top, which matches notifyItemInserted(0)
        // and the scroll.
        String sangam = open + "-" + close;
        bidList.add(0, new BidModel(sangam, points, "full sangam"));

        bidAdapter.notifyItemInserted(0);
        rvBids.scrollToPosition(0);
        updateSummary();

        // Reset inputs
        etOpenPana.setText("");
        etClosePana.setText("");
        etPoints.setText("");
    }

    /**
     * Recomputed from the whole list on every add and delete, so the labels always match bidList.
     */
    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel bid : bidList) {
            totalPoints += bid.getPoints();
        }
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // 1. Check if bets are currently allowed
        if (!CommonUtils.canPlaceSangamBet(this, openTime, closeTime, "Full Sangam", closeNextDay)) {
            return;
        }

        // 2. Consolidate bets using a Map (accounting for multiple sangams)
        Map<String, String> consolidatedMap = new java.util.HashMap<>();
        for (BidModel bid : bidList) {
            String key = bid.getAnk();
            int currentPoints = consolidatedMap.containsKey(key) ? Integer.parseInt(consolidatedMap.get(key)) : 0;
            consolidatedMap.put(key, String.valueOf(currentPoints + bid.getPoints()));
        }

        // 3. Validate amounts using BetEngine
        if (!BetEngine.validateBetAmounts(this, consolidatedMap)) {
            return;
        }

        // Convert Map to ArrayList<BetItem>
        ArrayList<BetEngine.BetItem> items = new ArrayList<>();
        // HashMap iteration order is unspecified, so the items are not in the order the bids were
        // entered.
        for (String ank : consolidatedMap.keySet()) {
            items.add(new BetEngine.BetItem(ank, Integer.parseInt(consolidatedMap.get(ank))));
        }

        // The dialog receives the unmerged bidList for display, while the merged items are what
        // actually gets placed.
        double walletBalanceVal = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // placeBetsWithEngine runs only from the dialog's confirm callback.
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, walletBalanceVal, () -> {
            placeBetsWithEngine(items);
        });
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> items) {
        // The progress dialog and the disabled button prevent a second submission while the
        // request is in flight; the button is re-enabled only on failure, because success closes
        // the screen.
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        btnSubmit.setEnabled(false);

        com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        // The market date comes from the open and close times, with closeNextDay taken into
        // account.
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, "full sangam", items, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWalletBalance) {
                // The engine's integer balance replaces the cached wallet string, for example 450
                // is stored as "450", so other screens read the new value.
                prefs.edit().putString("wallet", String.valueOf(newWalletBalance)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWalletBalance));
                progressDialog.hideDialog();
                BidDialogHelper.showSuccessDialog(FullSangamActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String errorMessage) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(FullSangamActivity.this, "Sorry!", "Something went wrong: " + errorMessage, 0, 0);
            }
        });
    }
}
