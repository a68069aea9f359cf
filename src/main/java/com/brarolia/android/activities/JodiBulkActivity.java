/*
 * Provides a fast jodi entry screen. The user sets points once, then each two-character jodi typed
 * is added as a bid with those points, and the input is cleared for the next one. Bids are kept in
 * a list sorted by jodi number and shown through BidAdapter, with updateSummary keeping the count
 * and total in step. Submitting merges repeated jodis, validates the amounts, asks for
 * confirmation and sends the merged items to BetEngine with Firestore, saving the returned wallet
 * balance to the "UserPrefs" preferences.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class JodiBulkActivity extends BaseActivity {

    private EditText etPoints, etJodi;
    private RecyclerView rvBids;
    private BidAdapter bidAdapter;
    private List<BidModel> bidList;
    private TextView tvTotalBids, tvTotalPoints, tvWalletBalanceHeader;
    private Button btnSubmit;

    private SharedPreferences prefs;
    private ViewDialog progressDialog;
    private String marketName, gameName;
    private String openTime, closeTime, playedLimit;
    private int marketStatus;
    private boolean closeNextDay;
    
    /**
     * Bet type for every bid. It starts as "open" and is replaced in onCreate by whatever
     * StarlineUtil.setupStarlineLayout returns.
     */
    private String selectedType = "open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_bulk);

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

        // initViews has to run first because setupBidsTable and setupAutoAdd use the view fields
        // it fills.
        initViews();
        setupBidsTable();
        setupStarlineMode();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());

        // The add button never adds a bid; entries are added only by setupAutoAdd's watcher.
        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            Toast.makeText(this, "Jodi is not correct", Toast.LENGTH_SHORT).show();
        });
        
        setupAutoAdd();
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }

        etPoints = findViewById(R.id.etPoints);
        etJodi = findViewById(R.id.etJodi);
        rvBids = findViewById(R.id.rvBids);
    }

    private void setupStarlineMode() {
        selectedType = com.brarolia.android.utils.StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);

        TextView tvDate = findViewById(R.id.tvDate);
        if (tvDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(com.brarolia.android.utils.CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // Delete callback. It rebinds the rows below the removed one, because their positions
        // moved up by one, then refreshes the totals.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void setupAutoAdd() {
        etJodi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires as soon as the field holds two characters. Clearing the text calls this
                // watcher again with length 0, which doesn't match, so there is no loop. The field
                // is cleared even when addJodiBid rejects the entry.
                if (s.length() == 2) {
                    addJodiBid(s.toString());
                    etJodi.setText("");
                }
            }
        });
    }

    /**
     * Adds one bid using the points field's current value; the jodi itself isn't checked against a
     * jodi list here.
     */
    private void addJodiBid(String jodi) {
        String pointsStr = etPoints.getText().toString().trim();
        // Points must be entered before the jodi; otherwise the jodi is dropped and this error is
        // shown.
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points first");
            return;
        }
        Integer points = com.brarolia.android.utils.CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // Repeated jodis are kept as separate rows.
        bidList.add(new BidModel(jodi, points, selectedType));

        // Sorting ascending based on Jodi
        Collections.sort(bidList, new Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                // Compares jodis as numbers, so "05" sorts as 5 before "10". With two-digit values
                // the subtraction stays between -99 and 99.
                return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
            }
        });

        // Sorting can move any row, so the whole list is refreshed rather than notifying a single
        // insert.
        bidAdapter.notifyDataSetChanged();
        updateSummary();
    }

    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel bid : bidList) {
            totalPoints += bid.getPoints();
        }
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) return;

        Map<String, String> amountMap = new HashMap<>();
        // Repeated jodis are summed. For example, 12 for 10 and 12 for 20 become "12" -> "30".
        for (BidModel bid : bidList) {
            String ank = bid.getAnk();
            int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
            amountMap.put(ank, String.valueOf(bid.getPoints() + current));
        }

        if (!com.brarolia.android.utils.BetEngine.validateBetAmounts(this, amountMap)) return;

        // Bet items are built from the merged map before the dialog, so the engine gets one item
        // per jodi.
        ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            betItems.add(new com.brarolia.android.utils.BetEngine.BetItem(num, Integer.parseInt(amountMap.get(num))));
        }
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // The dialog shows bidList row by row, before merging. In the example above it shows two
        // rows of 10 and 20, while one item of 30 is sent.
        com.brarolia.android.utils.BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(betItems);
        });
    }

    private void placeBetsWithEngine(ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();

        // Blocks a second submit while the request runs. It is re-enabled only on failure, since
        // success ends the screen.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");

        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);
        com.brarolia.android.utils.BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate, new com.brarolia.android.utils.BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // Stores the new balance as an integer string, which the Double.parseDouble in
                // handleBetSubmit still reads.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                
                progressDialog.hideDialog();
                com.brarolia.android.utils.BidDialogHelper.showSuccessDialog(JodiBulkActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                // Every failure shows the engine's error text in the alert.
                com.brarolia.android.utils.AlertHelper.showCustomAlert(JodiBulkActivity.this, "Sorry!", "Something went wrong: " + error, 0, Color.TRANSPARENT);
            }
        });
    }
}
