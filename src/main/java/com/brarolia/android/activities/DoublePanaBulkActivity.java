/*
 * Builds bids from the double-pana list by line: tapping a digit key adds one bid for every entry
 * of GameData.getDoublePana whose digit sum ends in that digit, using the points typed in etPoints
 * and the current open or close session. Bids sit in a sorted list shown through BidAdapter with
 * running totals, and rows can be removed one at a time. Submitting checks each bid's session,
 * sums points per number and session, validates the sums with BetEngine, shows a confirmation
 * summary, and then places the bets in Firestore, storing the returned wallet balance.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class DoublePanaBulkActivity extends BaseActivity {

    private EditText etPoints;
    private TextView tvTotalBids, tvTotalPoints, tvWalletBalanceHeader, tvSelectedType;
    private GridLayout gridDigits;
    private RecyclerView rvBids;
    private Button btnSubmit;
    /**
     * selectedType holds "open" or "close" and is stamped on each bid when a digit key is tapped.
     */
    private String marketName, gameName, selectedType = "open";
    private int marketStatus;
    private String openTime, closeTime;
    private boolean closeNextDay;
    private String playedLimit;

    private List<BidModel> bidList;
    private BidAdapter bidAdapter;
    private SharedPreferences prefs;
    private ViewDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_pana_bulk);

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

        // initViews finds gridDigits and rvBids, which setupDigits and setupBidsTable need;
        // setupStarlineMode runs last so its session overrides the one set from market status.
        initViews();
        setupDigits();
        setupBidsTable();
        setupStarlineMode();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        gridDigits = findViewById(R.id.gridDigits);
        rvBids = findViewById(R.id.rvBids);

        // Initialize selected type from market status
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());
    }

    private void setupStarlineMode() {
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
        TextView tvDate = findViewById(R.id.tvDate);
        // Whenever the date label exists it is set to today's date in the Asia/Kolkata zone from
        // CommonUtils.getCurrentISTMillis.
        if (tvDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupDigits() {
        // Ten keys, 1 to 9 then 0; each key's digit is the line whose pannas it adds.
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        for (String digit : digits) {
            Button btn = (Button) LayoutInflater.from(this).inflate(R.layout.item_bulk_button, gridDigits, false);
            btn.setText(digit);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 lets the buttons in a row share the grid width equally;
            // the column count comes from the layout.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(8, 8, 8, 8);
            btn.setLayoutParams(params);
            btn.setOnClickListener(v -> addGroupBids(digit));
            gridDigits.addView(btn);
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // The row callback removes the bid at its position; notifyItemRangeChanged refreshes later
        // rows so their positions match the shortened list.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addGroupBids(String lineStr) {
        String pointsStr = etPoints.getText().toString().trim();
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            return;
        }
        // parsePoints returns null when the text cannot be used, and points below
        // CommonUtils.getMinBid are refused, so no bids are added in either case.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // lineStr is always one of the key labels, so parseInt gets 0 to 9.
        int targetLine = Integer.parseInt(lineStr);
        ArrayList<String> allPana = GameData.getDoublePana();
        for (String pana : allPana) {
            if (calculateLine(pana) == targetLine) {
                // Tapping the same key again appends the same pannas again; totals and the submit
                // sums count every copy.
                bidList.add(new BidModel(pana, points, selectedType));
            }
        }
        // The check is on the whole list, so the toast appears only when no bids exist after the
        // scan; a key with no matches while other bids are listed shows nothing.
        if (!bidList.isEmpty()) {
            // Sort entries ascending
            Collections.sort(bidList, new Comparator<BidModel>() {
                @Override
                public int compare(BidModel o1, BidModel o2) {
                    return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
                }
            });
            bidAdapter.notifyDataSetChanged();
            updateSummary();
        } else {
            Toast.makeText(this, "No Double Pana found for this line", Toast.LENGTH_SHORT).show();
        }
    }

    private int calculateLine(String patti) {
        int sum = 0;
        for (char c : patti.toCharArray()) sum += (c - '0');
        return sum % 10;
    }

    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel bid : bidList) totalPoints += bid.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // The first check uses the screen's session; the loop then checks each bid's own session,
        // and any refusal aborts the whole submit.
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Calculate total points per panna and type for validation; each bid's own type must
        // still be open for bets.
        Map<String, String> amountMap = new HashMap<>();
        for (BidModel bid : bidList) {
            if (!CommonUtils.canPlaceBet(this, bid.getType(), openTime, closeTime, closeNextDay)) return;
            // Keys join panna and session with a space, so the same panna in open and close is
            // summed apart. Example: two "355 close" bids of 10 give "20".
            String ank = bid.getAnk() + " " + bid.getType();
            int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
            amountMap.put(ank, String.valueOf(current + bid.getPoints()));
        }

        if (!BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }

        // Prepare BetItems
        ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            // split with limit 2 restores panna and session; HashMap gives no fixed order, so
            // betItems need not follow the list order.
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        // The wallet shown in the summary is the cached preference value, and placement runs only
        // from the dialog's confirm callback.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));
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
                BidDialogHelper.showSuccessDialog(DoublePanaBulkActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(DoublePanaBulkActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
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
