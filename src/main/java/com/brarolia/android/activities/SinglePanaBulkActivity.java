/*
 * Lets the user stake the same points on a whole group of pana numbers at once. Each digit button
 * adds every number from getNumbers whose digit sum ends in that digit, tagged with the current
 * open or close type. Rows live in bidList, which a BidAdapter shows; both adding and removing
 * rows refresh the totals through updateSummary. On submit, the rows are checked against market
 * timing, merged into one total per number and type, and validated. They are then shown in a
 * summary dialog and, once confirmed, sent through BetEngine.placeMultipleBets, which stores the
 * new wallet on success.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.BidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.utils.BetEngine;
import com.brarolia.android.utils.BidDialogHelper;
import com.brarolia.android.utils.GameData;
import com.brarolia.android.utils.StarlineUtil;
import com.brarolia.android.utils.UserStatusHelper;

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

public class SinglePanaBulkActivity extends BaseActivity {
    private GridLayout gridDigits;

    private RecyclerView rvBids;
    private BidAdapter bidAdapter;
    private List<BidModel> bidList;
    private TextView tvTotalBids, tvTotalPoints, tvWalletBalanceHeader;

    private EditText etPoints;
    private TextView tvSelectedType;
    private Button btnSubmit;
    private SharedPreferences prefs;
    /**
     * Either "open" or "close" in this class. It is copied into each row when the row is added, so
     * changing it later leaves existing rows untouched.
     */
    private String selectedType = "open";
    /**
     * These come straight from intent extras and are null when an extra is absent; playedLimit is
     * passed to BetEngine unparsed.
     */
    private String marketName, gameName, openTime, closeTime, playedLimit;
    private int marketStatus;
    private boolean closeNextDay;
    private com.brarolia.android.utils.ViewDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_single_pana_bulk);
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

        // Order matters: initViews must run first, since setupDigits and setupBidsTable use
        // gridDigits and rvBids. setupStarlineMode runs after it so StarlineUtil sees the type
        // already adjusted for market status.
        initViews();
        setupDigits();
        setupBidsTable();
        setupStarlineMode();

        // Button Submit
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        // The wallet is kept in preferences as a string, defaulting to "0.0"; handleBetSubmit
        // parses the same value.
        if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        gridDigits = findViewById(R.id.gridDigits);
        rvBids = findViewById(R.id.rvBids);

        // Local Initial rules
        if (marketStatus == MarketModel.MARKET_OPEN) {
            // When the market is already open, bets default to close, and showTypeDialog hides the
            // open choice to match.
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());
    }

    private void setupStarlineMode() {
        // StarlineUtil returns the type to use, and its result replaces selectedType.
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);

        TextView tvDate = findViewById(R.id.tvDate);
        if (tvDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            // The date is formatted in the Asia/Kolkata zone, so it shows the same day whatever
            // the device's own zone is.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(com.brarolia.android.utils.CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupDigits() {
        // Array order sets the button order in the grid, with 0 last.
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        for (String d : digits) {
            Button btn = (Button) LayoutInflater.from(this).inflate(R.layout.item_bulk_button, gridDigits, false);
            btn.setText(d);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width plus a column weight of 1 makes the buttons share each row's width
            // equally.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(8, 8, 8, 8);
            btn.setLayoutParams(params);
            // Each lambda captures its own d, so a button adds the group for its own label.
            btn.setOnClickListener(v -> addGroupBids(d));
            gridDigits.addView(btn);
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        bidAdapter = new BidAdapter(bidList, pos -> {
            bidList.remove(pos);
            bidAdapter.notifyItemRemoved(pos);
            // Rows after the removed one shift down by one, so they are rebound from pos onward to
            // keep each row's position current for later deletes.
            bidAdapter.notifyItemRangeChanged(pos, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addGroupBids(String lineStr) {
        String pts = etPoints.getText().toString().trim();
        if (pts.isEmpty()) { etPoints.setError("Enter points"); return; }
        // A null from parsePoints ends the call with nothing added.
        Integer points = com.brarolia.android.utils.CommonUtils.parsePoints(pts, etPoints);
        if (points == null) return;
        int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
        if (points < minBid) { etPoints.setError("Min points " + minBid); return; }

        // lineStr is always one of the digit labels, so parsing cannot fail.
        int targetLine = Integer.parseInt(lineStr);
        ArrayList<String> numbers = getNumbers();

        // Nothing is deduplicated here: pressing the same digit twice appends every matching
        // number again, and handleBetSubmit later sums the copies.
        for (String p : numbers) {
            if (calculateLine(p) == targetLine) {
                bidList.add(new BidModel(p, points, selectedType));
            }
        }

        if (!bidList.isEmpty()) {
            // The whole list is re-sorted by numeric value, old rows included, so a new group
            // interleaves with earlier ones; for example "128" sorts before "137".
            Collections.sort(bidList, new Comparator<BidModel>() {
                @Override
                public int compare(BidModel o1, BidModel o2) {
                    return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
                }
            });
            bidAdapter.notifyDataSetChanged();
            updateSummary();
        }
    }

    /**
     * The numbers the digit buttons group by line.
     */
    protected ArrayList<String> getNumbers() {
        return GameData.getSinglePana();
    }

    private int calculateLine(String patti) {
        int sum = 0;
        for (char c : patti.toCharArray()) sum += (c - '0');
        return sum % 10;
    }

    private void updateSummary() {
        int pts = 0;
        for (BidModel b : bidList) pts += b.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(pts));
    }

    private void handleBetSubmit() {
        // This first check uses the type currently selected; the loop below rechecks the type
        // stored on each row.
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Collapses duplicate rows into one total per number and type. For example, two open rows
        // for "128" at 10 points become "128 open" -> "20". Amounts are validated on these totals.
        // Each row keeps its own type, which must still be open for bets.
        Map<String, String> betMap = new HashMap<>();
        for (BidModel b : bidList) {
            if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, b.getType(), openTime, closeTime, closeNextDay)) return;
            String num = b.getAnk() + " " + b.getType();
            int existing = betMap.containsKey(num) ? Integer.parseInt(betMap.get(num)) : 0;
            betMap.put(num, String.valueOf(existing + b.getPoints()));
        }

        // If validation fails, nothing is placed and the user stays on the screen.
        if (!BetEngine.validateBetAmounts(this, betMap)) return;

        ArrayList<BetEngine.BetItem> finalItems = new ArrayList<>();
        // HashMap iteration order is unspecified, so finalItems need not follow the sorted order
        // of bidList.
        for (String num : betMap.keySet()) {
            // A limit of 2 splits "128 open" into "128" and "open".
            String[] bet = num.split(" ", 2);
            finalItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(betMap.get(num)), bet[1]));
        }

        double walletBal = Double.parseDouble(prefs.getString("wallet", "0.0"));
        // Bets are only placed from the dialog's confirm action; finalItems is fixed at this
        // point.
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, walletBal, () -> placeBetsWithEngine(finalItems));
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> items) {
        progressDialog = new com.brarolia.android.utils.ViewDialog(this);
        progressDialog.showDialog();
        // Disabling submit blocks a second submission while the request is in flight. It is
        // re-enabled only on failure, because success finishes the activity.
        btnSubmit.setEnabled(false);

        com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, items, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // The new wallet is stored back as a string so later reads can parse it the same
                // way.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null)
                    tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                progressDialog.hideDialog();

                BidDialogHelper.showSuccessDialog(SinglePanaBulkActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                // A true result means the helper has already handled the error, so the generic
                // alert is skipped.
                if (UserStatusHelper.handleCommonError(SinglePanaBulkActivity.this, error)) {
                    return;
                }
                com.brarolia.android.utils.AlertHelper.showCustomAlert(SinglePanaBulkActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // Starline markets offer no open or close choice, so the dialog never opens for them.
        if (StarlineUtil.isStarline(marketName)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_type);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View btnOpen = dialog.findViewById(R.id.btnOpen);
        if (marketStatus == MarketModel.MARKET_OPEN) {
            btnOpen.setVisibility(View.GONE);
            View divider = dialog.findViewById(R.id.viewDivider);
            if (divider != null) divider.setVisibility(View.GONE);
        }

        btnOpen.setOnClickListener(v -> {
            selectedType = "open"; tvSelectedType.setText("OPEN"); dialog.dismiss();
        });
        dialog.findViewById(R.id.btnCloseType).setOnClickListener(v -> {
            selectedType = "close"; tvSelectedType.setText("CLOSE"); dialog.dismiss();
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

}
