/*
 * Lets the user type a set of digits and a point amount, expands those digits through
 * GameData.generateMotorNumbers against the double-pana list, and adds one bid per generated
 * number to a sorted list shown in a RecyclerView with running totals. Submitting checks that each
 * bid's open or close session can still take bets, sums points per number and session, and
 * validates those sums with BetEngine. It then shows a summary dialog, and only after confirmation
 * sends the bets to Firestore through BetEngine.placeMultipleBets. The selected session lives in
 * selectedType, which the type dialog, the starline setup and each newly added bid all share.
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

public class DPMotorActivity extends BaseActivity {

    private EditText etDigits, etPoints;
    private TextView tvTotalBids, tvTotalPoints, tvDate, tvSelectedType;
    private RecyclerView rvBids;
    private Button btnSubmit;
    private TextView tvWalletBalanceHeader;
    /**
     * selectedType holds "open" or "close"; a bid takes the value current when it is added, so
     * changing it later leaves bids already in the list unchanged.
     */
    private String marketName, gameName, selectedType = "open";
    private int marketStatus;
    private String openTime, closeTime;
    private boolean closeNextDay;
    private String playedLimit;
    /**
     * Kept in a field so afterTextChanged can detach and reattach this same listener around its
     * own setText.
     */
    private TextWatcher numberWatcher;

    private List<BidModel> bidList;
    private BidAdapter bidAdapter;
    private SharedPreferences prefs;
    private ViewDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dp_motor);

        // Wallet, mobile and adminMobile are read from this store, and the wallet value is written
        // back after a successful placement.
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

        // initViews must run before setupBidsTable, which needs rvBids, and before
        // setupStarlineMode, which may replace the session picked from market status.
        initViews();
        setupBidsTable();
        setupStarlineMode();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());

        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            addMotorBids();
        });
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }
        tvDate = findViewById(R.id.tvDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));

        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        rvBids = findViewById(R.id.rvBids);

        // With market status MARKET_OPEN the session starts as close, and showTypeDialog hides the
        // open choice in that state.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        // Multi-digit Motor logic: deduplicate and sort typed digits
        numberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                String normalized = normalizeDigits(input);

                // The field is rewritten only when normalizing changes it; removing the listener
                // first stops setText from calling this method again. Example: typing "5215"
                // becomes "125" with the cursor moved to the end.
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
     * Keeps only the characters 0 to 9, uses the seen flags to drop each digit after its first
     * appearance, and returns the survivors sorted ascending. Example: "7a1371" keeps 7, 1 and 3
     * and returns "137"; input with no digits returns "".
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
        // Sort digits ascending
        char[] chars = sb.toString().toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    private void setupStarlineMode() {
        // StarlineUtil.setupStarlineLayout returns the session to use, which replaces the one
        // chosen in initViews.
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
        TextView tvDate = findViewById(R.id.tvDate);
        // The date label is rewritten only when it is empty or equals the literal compared here,
        // after the starline setup may have changed the layout.
        if (tvDate != null && (tvDate.getText().toString().equals("08-06-2026") || tvDate.getText().toString().isEmpty())) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // The row callback removes the bid at its position; notifyItemRangeChanged refreshes the
        // rows after it so their positions match the shortened list.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addMotorBids() {
        String inputDigits = etDigits.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        boolean hasError = false;
        // The length check counts the trimmed typed text, and the points check still runs, so both
        // errors can show at once before returning.
        if (inputDigits.length() < 4) {
            etDigits.setError("Min 4 digits required");
            hasError = true;
        }
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            hasError = true;
        }

        if (hasError) return;

        // parsePoints returns null when the text cannot be used and the method stops; a value
        // below CommonUtils.getMinBid is refused as well.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // Normalizing is idempotent, so this yields the same digits the watcher left in the field,
        // and they drive generateMotorNumbers.
        String normalized = normalizeDigits(inputDigits);
        ArrayList<String> motorNumbers = GameData.generateMotorNumbers(normalized, GameData.getDoublePana());

        // Each generated number becomes one bid with the same points and the current session;
        // pressing Add again with the same digits appends duplicate bids rather than merging them.
        for (String pana : motorNumbers) {
            bidList.add(new BidModel(pana, points, selectedType));
        }

        // Sort entries ascending
        Collections.sort(bidList, new Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
            }
        });

        bidAdapter.notifyDataSetChanged();
        updateSummary();

        // Clearing etDigits fires the watcher, which leaves "" unchanged.
        etDigits.setText("");
        etPoints.setText("");
    }

    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel bid : bidList) totalPoints += bid.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // The first check uses the screen's selected session; the loop then checks each bid's own
        // session, and any refusal aborts the whole submit.
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Calculate total points per number and type for validation; each bid's own type must
        // still be open for bets.
        Map<String, String> amountMap = new HashMap<>();
        for (BidModel bid : bidList) {
            if (!CommonUtils.canPlaceBet(this, bid.getType(), openTime, closeTime, closeNextDay)) return;
            // Keys join number and session with a space so the same number in open and close is
            // summed apart. Example: two "137 open" bids of 10 and 20 give "30".
            String ank = bid.getAnk() + " " + bid.getType();
            int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
            amountMap.put(ank, String.valueOf(current + bid.getPoints()));
        }

        // Validate the summed amounts
        if (!BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }

        // Prepare BetItems
        ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            // split with limit 2 restores number and session from each key; HashMap gives no fixed
            // order, so betItems need not follow the list order.
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        // The wallet shown in the summary is the cached preference value, not one read from the
        // server.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));
        // placeBetsWithEngine runs only from the confirm callback of the summary dialog.
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(betItems);
        });
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled while the request runs and is enabled again only on failure, since
        // success closes the screen.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        // selectedType is passed as well, while each BetItem carries its own session taken from
        // its key.
        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // newWallet replaces the cached wallet string that the header and later summaries
                // read.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) {
                    tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                }
                progressDialog.hideDialog();
                BidDialogHelper.showSuccessDialog(DPMotorActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(DPMotorActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // Starline markets keep the session set by StarlineUtil, so no dialog is shown.
        if (StarlineUtil.isStarline(marketName)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_type);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View btnOpen = dialog.findViewById(R.id.btnOpen);
        // While the market status is MARKET_OPEN only the close option remains, matching the
        // default set in initViews.
        if (marketStatus == MarketModel.MARKET_OPEN) { // Close market
            btnOpen.setVisibility(android.view.View.GONE);
            View divider = dialog.findViewById(R.id.viewDivider);
            if (divider != null) divider.setVisibility(android.view.View.GONE);
        }

        btnOpen.setOnClickListener(v -> {
            selectedType = "open";
            tvSelectedType.setText("OPEN");
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnCloseType).setOnClickListener(v -> {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
