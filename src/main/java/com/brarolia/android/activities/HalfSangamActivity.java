/*
 * Collects half sangam bids for one market, lists them and submits them as one batch; each bid
 * pairs a three-digit pana with a single ank, in an order set by the game name. Type A means open
 * pana with close ank, and type B means open ank with close pana. The type sets the labels, the
 * length limits and which field offers pana suggestions. Adding a bid checks both values against
 * GameData lists and the minimum points, then puts a BidModel at the top of the list, and the
 * totals are recomputed on every add and delete. Submitting checks timing, merges repeated pairs
 * by summing their points and validates the amounts. After the user confirms a summary dialog, it
 * places the bets through BetEngine and stores the new wallet balance in preferences.
 */
package com.brarolia.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

public class HalfSangamActivity extends BaseActivity {

    /**
     * sangamType is set once in onCreate to "A" or "B", and input setup and validation both branch
     * on it.
     */
    private String marketName, gameName, sangamType;
    private String openTime, closeTime;
    private boolean closeNextDay;
    private String playedLimit;

    private TextView tvTotalBids, tvTotalPoints, tvDate;
    private AutoCompleteTextView etInput1, etInput2;
    private EditText etPoints;
    private TextView lblInput1, lblInput2;
    private RecyclerView rvBids;
    private Button btnSubmit;
    private TextView tvWalletBalanceHeader;
    private ViewDialog progressDialog;

    private SangamBidAdapter bidAdapter;
    private List<BidModel> bidList;
    /**
     * The "UserPrefs" preferences supply the wallet balance, stored as a string, along with the
     * mobile and adminMobile values used when placing bets.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_half_sangam);

        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);

        marketName = getIntent().getStringExtra("market_name");
        gameName = getIntent().getStringExtra("game_name");
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        playedLimit = getIntent().getStringExtra("played_limit");

        // gameName is dereferenced here, so the launch intent must include it; for example "Half
        // Sangam (A)" gives type A, while "Half Sangam" or any name without these markers gives B.
        if (gameName.toLowerCase().contains("(a)") || gameName.toLowerCase().contains("type a")) {
            sangamType = "A";
        } else {
            sangamType = "B";
        }

        TextView tvTitle = findViewById(R.id.tvScreenTitle);
        tvTitle.setText(marketName + " - " + gameName);
        tvTitle.setSelected(true);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // initViews must run after sangamType is set, because it branches on it, and before
        // setupBidsTable and setupDate, which use the rvBids and tvDate it finds.
        initViews();
        setupBidsTable();
        setupDate();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());

        findViewById(R.id.btnAdd).setOnClickListener(v -> addSangamBid());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            // The header shows the cached balance, or "0.0" if none is stored.
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }
        tvDate = findViewById(R.id.tvDate);

        lblInput1 = findViewById(R.id.lblInput1);
        lblInput2 = findViewById(R.id.lblInput2);

        etInput1 = findViewById(R.id.etInput1);
        etInput2 = findViewById(R.id.etInput2);
        etPoints = findViewById(R.id.etPoints);
        rvBids = findViewById(R.id.rvBids);

        ArrayList<String> panaList = GameData.getAllPatti();
        ArrayList<String> digitList = GameData.getSingleAnk();

        if ("A".equals(sangamType)) {
            // Type A: Pana - Single Ank
            lblInput1.setText(R.string.label_enter_open_pana);
            etInput1.setHint(R.string.hint_pana);
            // LengthFilter only caps typing; addSangamBid still checks the exact length and
            // membership in the pana list.
            etInput1.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(3) });

            android.widget.ArrayAdapter<String> adapter1 = new android.widget.ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, panaList);
            etInput1.setAdapter(adapter1);

            lblInput2.setText(R.string.label_enter_close_ank);
            etInput2.setHint(R.string.hint_ank);
            // The ank field gets no suggestion adapter; only the pana field has one, in both
            // types.
            etInput2.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(1) });
        } else {
            // Type B: Single Ank - Pana
            lblInput1.setText(R.string.label_enter_open_ank);
            etInput1.setHint(R.string.hint_ank);
            etInput1.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(1) });

            lblInput2.setText(R.string.label_enter_close_pana);
            etInput2.setHint(R.string.hint_pana);
            etInput2.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(3) });

            android.widget.ArrayAdapter<String> adapter2 = new android.widget.ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, panaList);
            etInput2.setAdapter(adapter2);
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        bidAdapter = new SangamBidAdapter(bidList, position -> {
            // The callback removes by adapter position. notifyItemRangeChanged then rebinds the
            // rows that shifted up, so their delete callbacks report the correct index.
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
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
            // The date is formatted in Asia/Kolkata from CommonUtils' IST time and is
            // display-only.
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new java.util.Date(CommonUtils.getCurrentISTMillis())));

            // Disable date change completely
            View dateContainer = findViewById(R.id.dateContainer);
            if (dateContainer != null) {
                dateContainer.setClickable(false);
                dateContainer.setFocusable(false);
            }
        }
    }

    private void addSangamBid() {
        String val1 = etInput1.getText().toString().trim();
        String val2 = etInput2.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();
        // Errors accumulate instead of returning early, so every invalid field is flagged at once.
        boolean hasError = false;

        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            hasError = true;
        }

        if ("A".equals(sangamType)) {
            if (val1.length() != 3 || !GameData.getAllPatti().contains(val1)) {
                etInput1.setError("Invalid Open Pana");
                hasError = true;
            }
            if (val2.length() != 1 || !GameData.getSingleAnk().contains(val2)) {
                etInput2.setError("Invalid Close Ank");
                hasError = true;
            }
        } else {
            if (val1.length() != 1 || !GameData.getSingleAnk().contains(val1)) {
                etInput1.setError("Invalid Open Ank");
                hasError = true;
            }
            if (val2.length() != 3 || !GameData.getAllPatti().contains(val2)) {
                etInput2.setError("Invalid Close Pana");
                hasError = true;
            }
        }

        if (hasError) {
            return;
        }

        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        // A null result from parsePoints ends the add without checking the minimum.
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        // For example, type A with pana 123 and ank 6 gives "123-6", and type B with ank 6 and
        // pana 123 gives "6-123".
        String sangam = val1 + "-" + val2;
        // Inserting at index 0 keeps the newest bid on top, and the scroll makes it visible.
        bidList.add(0, new BidModel(sangam, points, "half sangam"));
        bidAdapter.notifyItemInserted(0);
        rvBids.scrollToPosition(0);
        updateSummary();

        // The inputs are cleared only after a bid has been added successfully.
        etInput1.setText("");
        etInput2.setText("");
        etPoints.setText("");
    }

    private void updateSummary() {
        // Totals are recomputed over the whole list each time, so adds and deletes share one path.
        int totalPoints = 0;
        for (BidModel b : bidList)
            totalPoints += b.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // Submission stops at once if CommonUtils rejects the timing for Half Sangam.
        if (!CommonUtils.canPlaceSangamBet(this, openTime, closeTime, "Half Sangam", closeNextDay))
            return;

        // Consolidation before submission
        java.util.Map<String, String> uniqueBetsMap = new java.util.HashMap<>();
        for (BidModel b : bidList) {
            String ank = b.getAnk();
            int currentPoints = uniqueBetsMap.containsKey(ank) ? Integer.parseInt(uniqueBetsMap.get(ank)) : 0;
            uniqueBetsMap.put(ank, String.valueOf(currentPoints + b.getPoints()));
        }

        if (!BetEngine.validateBetAmounts(this, uniqueBetsMap))
            return;

        ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        // HashMap iteration order is unspecified, so betItems does not follow the order of the bid
        // list.
        for (String key : uniqueBetsMap.keySet()) {
            betItems.add(new BetEngine.BetItem(key, Integer.parseInt(uniqueBetsMap.get(key))));
        }

        // The cached wallet string is parsed as a double; a non-numeric stored value would throw
        // NumberFormatException.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // The dialog shows the unmerged bidList, while only the merged betItems are placed, and
        // only when the user confirms.
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(betItems);
        });
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled while the request is running. Only a failure enables it again; on
        // success the activity finishes.
        btnSubmit.setEnabled(false);

        com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore
                .getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        // The market date comes from the open and close times and the next-day flag.
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, "half sangam", betItems,
                playedLimit, marketDate, new BetEngine.BetCallback() {
                    @Override
                    public void onSuccess(int newWallet) {
                        // The returned integer balance replaces the cached string, so later
                        // screens reading "wallet" see the new value.
                        prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                        if (tvWalletBalanceHeader != null) {
                            tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                        }
                        progressDialog.hideDialog();
                        BidDialogHelper.showSuccessDialog(HalfSangamActivity.this, v -> finish());
                    }

                    @Override
                    public void onFailure(String error) {
                        btnSubmit.setEnabled(true);
                        progressDialog.hideDialog();
                        AlertHelper.showCustomAlert(HalfSangamActivity.this, "Sorry!",
                                "Something went wrong: " + error, 0, 0);
                    }
                });
    }
}
