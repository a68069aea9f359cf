/*
 * Lets the user generate a batch of pana bids whose digit sum ends in a chosen digit, review and
 * prune them in a list, and submit them as bets. onCreate reads the market details from the
 * intent, builds the views, the bid list and the starline layout, then wires Generate to
 * generateBids and Submit to handleBetSubmit. generateBids replaces bidList with the matches from
 * each checked list, and the adapter's remove callback and updateSummary keep the totals in step
 * with it. Submitting checks the timing, merges bids per panna and type, validates the amounts and
 * shows a summary dialog. Only that dialog's confirm calls BetEngine.placeMultipleBets, whose
 * callback updates the stored wallet.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brarolia.android.R;
import com.brarolia.android.adapters.BidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.BetEngine;
import com.brarolia.android.utils.BidDialogHelper;
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.GameData;
import com.brarolia.android.utils.StarlineUtil;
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

public class SPDTPActivity extends BaseActivity {

    private TextView tvSelectedType, tvTotalBids, tvTotalPoints, tvWalletBalanceHeader, tvDate;
    private EditText etDigit, etPoints;
    private CheckBox cbSP, cbDP, cbTP;
    private RecyclerView rvBids;
    private Button btnSubmit;
    private BidAdapter bidAdapter;
    private List<BidModel> bidList;
    /**
     * selectedType starts as "open" and can be replaced by initViews, StarlineUtil and the type
     * dialog. It is copied into each BidModel when that bid is created, so a later change does not
     * alter rows already in the list.
     */
    private String selectedType = "open", marketName, gameName, openTime, closeTime, playedLimit;
    private int marketStatus;
    private SharedPreferences prefs;
    private ViewDialog progressDialog;
    /**
     * Passed together with openTime and closeTime to CommonUtils.canPlaceBet and
     * CommonUtils.getMarketDate.
     */
    private boolean closeNextDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spdptp);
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

        // initViews must run first because it assigns rvBids, which setupBidsTable uses.
        // setupStarlineMode comes after it so that its result can replace the type chosen there.
        initViews();
        setupBidsTable();
        setupStarlineMode();

        // btnSubmit is assigned only here. placeBetsWithEngine disables and re-enables it, so it
        // must be set before any submit can happen.
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
        findViewById(R.id.btnGenerate).setOnClickListener(v -> generateBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        // The wallet is stored as a string and shown as it stands, so with nothing stored the
        // header reads "0.0".
        if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        
        tvDate = findViewById(R.id.tvDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // The date is formatted in the Asia/Kolkata zone from CommonUtils.getCurrentISTMillis.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));

        cbSP = findViewById(R.id.cbSP);
        cbDP = findViewById(R.id.cbDP);
        cbTP = findViewById(R.id.cbTP);
        etDigit = findViewById(R.id.etDigit);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        rvBids = findViewById(R.id.rvBids);

        // When market_status equals MarketModel.MARKET_OPEN, the default switches to close.
        // showTypeDialog also hides its open button in that case, so open cannot be chosen again.
        if (marketStatus == MarketModel.MARKET_OPEN) { 
            selectedType = "close"; 
            tvSelectedType.setText("CLOSE"); 
        }
        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());
    }

    private void setupStarlineMode() {
        // StarlineUtil returns the type to use, and that value replaces selectedType whatever
        // initViews set.
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
        
        // This local shadows the tvDate field and writes the date again after the starline layout
        // has been set up.
        TextView tvDate = findViewById(R.id.tvDate);
        if (tvDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // The delete callback removes the row at pos and reports the removal. It then reports that
        // every later row changed, so they rebind with their new positions, and recomputes the
        // totals.
        bidAdapter = new BidAdapter(bidList, pos -> {
            bidList.remove(pos);
            bidAdapter.notifyItemRemoved(pos);
            bidAdapter.notifyItemRangeChanged(pos, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void generateBids() {
        String digitStr = etDigit.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();
        
        // The checks run in order: a list must be checked, both fields must be filled, the digit
        // must parse, then the points must parse and reach the minimum. Any failure returns before
        // bidList is touched, so the current list stays on screen.
        if (!cbSP.isChecked() && !cbDP.isChecked() && !cbTP.isChecked()) { 
            Toast.makeText(this, "Select at least one (SP, DP, TP)", Toast.LENGTH_SHORT).show(); 
            return; 
        }
        
        if (digitStr.isEmpty()) { 
            etDigit.setError("Enter digit"); 
            return; 
        }
        
        if (pointsStr.isEmpty()) { 
            etPoints.setError("Enter points"); 
            return; 
        }
        
        // The target is compared with a line value in 0 to 9, so any larger digit that fits an int
        // matches nothing and ends in the "No numbers found" toast.
        int targetDigit;
        try {
            targetDigit = Integer.parseInt(digitStr);
        } catch (NumberFormatException e) {
            etDigit.setError("Invalid digit");
            return;
        }
        // parsePoints returns null when it rejects the text, and generation then stops without a
        // message of its own.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        
        if (points < minBid) { 
            etPoints.setError("Min points " + minBid); 
            return; 
        }
        
        // Each Generate replaces the whole list rather than adding to it. The checked lists are
        // then scanned in the order SP, DP, TP.
        bidList.clear();
        if (cbSP.isChecked()) processList(GameData.getSinglePana(), targetDigit, points);
        if (cbDP.isChecked()) processList(GameData.getDoublePana(), targetDigit, points);
        if (cbTP.isChecked()) processList(GameData.getTriplePana(), targetDigit, points);
        
        // After the toast, the method goes on to notify and update the summary, so an earlier list
        // disappears from the screen and both totals show 0.
        if (bidList.isEmpty()) {
            Toast.makeText(this, "No numbers found", Toast.LENGTH_SHORT).show();
        }

        // Sorts by the numeric value of each panna, so "128" comes before "137". Every ank must
        // parse as an int here. For three-digit values the subtraction stays far from overflow.
        Collections.sort(bidList, new Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
            }
        });

        bidAdapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Appends every panna in list whose line equals target, using the given points and the current
     * selectedType.
     */
    private void processList(ArrayList<String> list, int target, int points) {
        for (String panna : list) { 
            int line = calculateLine(panna); 
            if (line == target) {
                bidList.add(new BidModel(panna, points, selectedType)); 
            }
        }
    }

    /**
     * Sums the digits and keeps the last digit of the sum: "128" gives 1+2+8 = 11, so the line is
     * 1. Every character is treated as a digit, so the result lies in 0 to 9 only for digit
     * strings.
     */
    private int calculateLine(String patti) {
        int sum = 0;
        for (char c : patti.toCharArray()) {
            sum += (c - '0');
        }
        return sum % 10;
    }

    /**
     * Recounts from bidList on every call rather than keeping running totals, so it can follow any
     * change to the list.
     */
    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel b : bidList) {
            totalPoints += b.getPoints();
        }
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // The current selectedType is checked first. The loop below then checks the type stored on
        // each bid, which can differ if the type was changed after generating.
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }
        
        // Sums the points per panna and type so repeated entries become one bet. For example, 10
        // and 20 on "128" open become "128 open" → "30". Values are strings because the validator
        // takes a string map. Each bid is placed with the type it was generated with, which must
        // still be open for bets.
        Map<String, String> amountMap = new HashMap<>();
        for (BidModel bid : bidList) {
            if (!CommonUtils.canPlaceBet(this, bid.getType(), openTime, closeTime, closeNextDay)) return;
            String ank = bid.getAnk() + " " + bid.getType();
            int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
            amountMap.put(ank, String.valueOf(current + bid.getPoints()));
        }
        
        if (!BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }
        
        ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        // Splits each key at its first space back into panna and type, so "128 open" gives "128"
        // and "open". HashMap iteration order is unspecified, so betItems need not follow the
        // order of bidList.
        for (String num : amountMap.keySet()) {
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }
        
        // The wallet string must parse as a double. The summary dialog is given the unmerged
        // bidList, while placement uses the merged betItems.
        double walletBalance = Double.parseDouble(prefs.getString("wallet", "0.0"));
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, walletBalance, 
                () -> placeBetsWithEngine(betItems));
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled while the request runs. Only onFailure enables it again, because
        // success leads to finish().
        btnSubmit.setEnabled(false);
        
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        // The market date is worked out from the open and close times and closeNextDay, not from
        // the date shown on screen.
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        // The current selectedType is passed here as well as the type carried by each BetItem.
        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, 
                betItems, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWalletBalance) {
                // The new balance is saved as an integer string, so 150 is stored as "150" and
                // replaces the earlier value, which the next screen reads.
                prefs.edit().putString("wallet", String.valueOf(newWalletBalance)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWalletBalance));
                progressDialog.hideDialog();
                BidDialogHelper.showSuccessDialog(SPDTPActivity.this, v -> finish());
            }
            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(SPDTPActivity.this, "Sorry!", 
                        "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // On starline markets no dialog is shown, and the type stays the one StarlineUtil
        // returned.
        if (StarlineUtil.isStarline(marketName)) return;
        
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_select_type);
        if (d.getWindow() != null) { 
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
        }
        
        View btnOpen = d.findViewById(R.id.btnOpen);
        if (marketStatus == MarketModel.MARKET_OPEN) { 
            btnOpen.setVisibility(View.GONE); 
            View divider = d.findViewById(R.id.viewDivider); 
            if (divider != null) divider.setVisibility(View.GONE); 
        }
        
        // A choice made here affects only bids generated afterwards. Bids already in the list keep
        // their type.
        btnOpen.setOnClickListener(v -> { 
            selectedType = "open"; 
            tvSelectedType.setText("OPEN"); 
            d.dismiss(); 
        });
        
        d.findViewById(R.id.btnCloseType).setOnClickListener(v -> { 
            selectedType = "close"; 
            tvSelectedType.setText("CLOSE"); 
            d.dismiss(); 
        });
        
        d.findViewById(R.id.btnClose).setOnClickListener(v -> d.dismiss());
        d.show();
    }
}
