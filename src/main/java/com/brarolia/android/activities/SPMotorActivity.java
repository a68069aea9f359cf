/*
 * Builds motor bids. The user enters at least four distinct digits and a points value, and each
 * Add appends the panna that GameData.generateMotorNumbers finds for those digits in the single
 * pana list. A TextWatcher keeps the digit field normalized as the user types. Bids pile up across
 * adds until they are removed one by one or submitted. Submitting follows the same path as the
 * SP/DP/TP screen: a timing check, merging per panna and type, validation, a summary dialog, then
 * BetEngine.placeMultipleBets on confirm, whose success saves the new wallet and closes the
 * screen.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SPMotorActivity extends BaseActivity {

    private TextView tvSelectedType, tvTotalBids, tvTotalPoints, tvWalletBalanceHeader, tvDate;
    private EditText etDigits, etPoints;
    private RecyclerView rvBids;
    private Button btnSubmit;
    private BidAdapter bidAdapter;
    private List<BidModel> bidList;
    /**
     * selectedType is copied into each BidModel when a motor add creates it. Changing it later
     * does not retag earlier rows.
     */
    private String selectedType = "open", marketName, gameName, openTime, closeTime, playedLimit;
    private int marketStatus;
    private SharedPreferences prefs;
    private ViewDialog progressDialog;
    private boolean closeNextDay;
    /**
     * Kept as a field so afterTextChanged can detach and reattach this same instance around its
     * own setText.
     */
    private TextWatcher numberWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp_motor);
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

        // initViews assigns rvBids and the watcher before setupBidsTable uses rvBids.
        // setupStarlineMode runs last so its type wins.
        initViews();
        setupBidsTable();
        setupStarlineMode();

        // btnSubmit must be set before any submit, because placeBetsWithEngine toggles it.
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
        findViewById(R.id.btnAdd).setOnClickListener(v -> addMotorBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        
        tvDate = findViewById(R.id.tvDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));

        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        rvBids = findViewById(R.id.rvBids);

        // On a MarketModel.MARKET_OPEN status the default type becomes close, and showTypeDialog
        // hides the open option.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }
        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        // Keeps the digit field as sorted unique digits
        numberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                String normalized = normalizeDigits(input);
                if (!normalized.equals(input)) {
                    etDigits.removeTextChangedListener(numberWatcher);
                    etDigits.setText(normalized);
                    etDigits.setSelection(normalized.length());
                    etDigits.addTextChangedListener(numberWatcher);
                }
            }
        };
        etDigits.addTextChangedListener(numberWatcher);
    }

    /**
     * Drops non-digit characters, keeps the first copy of each digit and sorts the rest. "9a31"
     * becomes "139". The result has at most 10 characters and is empty when no digits are present.
     */
    private String normalizeDigits(String input) {
        boolean[] seen = new boolean[10];
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c >= '0' && c <= '9') {
                int d = c - '0';
                if (!seen[d]) {
                    seen[d] = true;
                    sb.append(c);
                }
            }
        }
        char[] chars = sb.toString().toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    private void setupStarlineMode() {
        // StarlineUtil returns the type to use, and that value replaces whatever initViews set.
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
        
        // Only overwrite a placeholder or empty date
        TextView tvDate = findViewById(R.id.tvDate);
        if (tvDate != null && (tvDate.getText().toString().equals("08-06-2026") || tvDate.getText().toString().isEmpty())) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // The delete callback removes the row, reports the removal and the shifted rows after it,
        // then recomputes the totals.
        bidAdapter = new BidAdapter(bidList, pos -> {
            bidList.remove(pos);
            bidAdapter.notifyItemRemoved(pos);
            bidAdapter.notifyItemRangeChanged(pos, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addMotorBids() {
        String inputDigits = etDigits.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        boolean hasError = false;
        // The watcher has already normalized the field, so this length counts distinct digits.
        // Both fields are checked before returning, so both errors can show at once.
        if (inputDigits.length() < 4) {
            etDigits.setError("Min 4 digits required");
            hasError = true;
        }
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            hasError = true;
        }
        if (hasError) return;

        // parsePoints returns null when it rejects the text, and the add stops there.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // Normalizing again gives generateMotorNumbers sorted, unique digits even if the field was
        // not rewritten.
        String normalized = normalizeDigits(inputDigits);
        ArrayList<String> motorNumbers = GameData.generateMotorNumbers(normalized, GameData.getSinglePana());
        
        // New bids are appended to the existing list, so adding the same digits twice gives
        // duplicate rows. They are merged into one amount only at submit.
        for (String pana : motorNumbers) {
            bidList.add(new BidModel(pana, points, selectedType));
        }
        
        // Sorts the whole list by the numeric value of each panna. Every ank must parse as an int.
        Collections.sort(bidList, new Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
            }
        });

        bidAdapter.notifyDataSetChanged();
        updateSummary();

        // Clearing the field runs the watcher too. An empty string normalizes to itself, so
        // nothing is rewritten.
        etDigits.setText("");
        etPoints.setText("");
    }

    /**
     * Totals are recounted from bidList on every change instead of being kept as running sums.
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
        // Checks the current selectedType first. The loop then checks the type stored on each bid.
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }
        
        // Sums the points per panna and type, so 10 and 20 on "123" open become "123 open" → "30".
        // This is where repeated motor adds are combined. Each bid keeps its own type, which must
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
        // Each key splits at its first space, so "123 open" gives "123" and "open". HashMap order
        // is unspecified.
        for (String num : amountMap.keySet()) {
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }
        
        // The stored wallet string must parse as a double. The summary dialog shows the unmerged
        // list.
        double walletBalance = Double.parseDouble(prefs.getString("wallet", "0.0"));
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, walletBalance,
                () -> placeBetsWithEngine(betItems));
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled during the request and is enabled again only on failure.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        // The market date comes from the open and close times and closeNextDay.
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType,
                betItems, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWalletBalance) {
                // The balance is stored as an integer string, replacing the earlier value read by
                // the header and by the next submit.
                prefs.edit().putString("wallet", String.valueOf(newWalletBalance)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWalletBalance));
                progressDialog.hideDialog();
                BidDialogHelper.showSuccessDialog(SPMotorActivity.this, v -> finish());
            }
            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(SPMotorActivity.this, "Sorry!",
                        "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // On starline markets no dialog opens, and the type StarlineUtil returned stays in force.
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
        
        // A choice made here applies only to bids added afterwards.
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
