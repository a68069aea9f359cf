/*
 * Builds an odd-or-even bet for one market: the player picks a parity and a points value, and the
 * screen fills its bid table with every ank from `GameData.getSingleAnk()` of that parity, each at
 * those points. `bidList` is shared by the table adapter, the totals summary and submission. On
 * submit, every bid is checked against the market times and merged into one amount per ank and
 * type. The merged amounts are validated, shown in a confirmation dialog, and then sent through
 * `BetEngine`. The cached wallet balance in `UserPrefs` is read for display and for the summary,
 * and it is rewritten from the new balance after a successful placement.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class OddEvenActivity extends BaseActivity {
    private SharedPreferences prefs;
    /**
     * Market and game details come from intent extras; `openTime`, `closeTime` and `closeNextDay`
     * drive every bet-time check and the market date, and `playedLimit` is passed straight through
     * to `BetEngine`.
     */
    private String marketName, gameName, openTime, closeTime, playedLimit;
    /**
     * Session, either "open" or "close", stamped on each `BidModel` when it is created; it can be
     * changed by market status, Starline setup or the type dialog.
     */
    private String selectedType = "open";
    private boolean closeNextDay;
    /**
     * Compared with `MarketModel.MARKET_OPEN`; if the extra is missing, it defaults to 0.
     */
    private int marketStatus;

    private TextView tvTotalBids, tvTotalPoints, tvWalletBalanceHeader, tvDate, tvSelectedType;
    private RadioButton rbOdd;
    private EditText etPoints;
    private RecyclerView rvBids;
    private BidAdapter bidAdapter;
    private List<BidModel> bidList;

    private ViewDialog progressDialog;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odd_even);

        // The wallet is cached here as a string, which is shown on screen, parsed at submit, and
        // overwritten after a successful placement.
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

        // `initViews` must run before `setupBidsTable`, because the table needs `rvBids`; the
        // parity listener that clears `bidList` only fires on user input, which comes after the
        // list exists.
        initViews();
        setupBidsTable();
        // Runs after `initViews`, so the type returned by `StarlineUtil` overrides the "close"
        // default set for open markets.
        setupStarlineMode();
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
        findViewById(R.id.btnAdd).setOnClickListener(v -> addOddEvenBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);

        if (tvWalletBalanceHeader != null) {
            // If no balance is cached, "0.0" is shown.
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }

        tvDate = findViewById(R.id.tvDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // The date is formatted in Asia/Kolkata, matching the IST clock from `CommonUtils`.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));

        rbOdd = findViewById(R.id.rbOdd);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        rvBids = findViewById(R.id.rvBids);

        // Once a market is open, the default session switches to close; `showTypeDialog` also
        // hides the open option in this state.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        RadioGroup rg = findViewById(R.id.rgOddEven);
        // Any change of parity discards the generated bids, since they all belong to the parity
        // that was previously selected.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            bidList.clear();
            bidAdapter.notifyDataSetChanged();
            updateSummary();
        });
    }

    /**
     * Handle Starline market specific UI
     */
    private void setupStarlineMode() {
        // The current type is passed in, and the returned value replaces it, so Starline markets
        // may force a particular session.
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);

        // The date label is rewritten after the Starline layout setup, using the same format and
        // time zone as `initViews`.
        TextView tvDate = findViewById(R.id.tvDate);
        if (tvDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // Delete callback from a row; `notifyItemRangeChanged` rebinds the rows after the removed
        // one so that their stored positions shift down by one.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    /**
     * Regenerates the whole bid list for the chosen parity; each press replaces the list rather
     * than appending to it, so pressing Add twice never doubles the bids.
     */
    private void addOddEvenBids() {
        String pointsStr = etPoints.getText().toString().trim();
        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            return;
        }

        // A null result means the text was rejected, so the method returns and leaves the list
        // untouched.
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        boolean isOdd = rbOdd.isChecked();
        // For example, if the ank list held "0" to "9" with Odd checked and 10 points, the table
        // would show 5 bids (1, 3, 5, 7, 9) and 50 total points.
        bidList.clear();
        ArrayList<String> allAnks = GameData.getSingleAnk();
        int addedCount = 0;

        for (String ank : allAnks) {
            // Each ank is parsed as an integer to test its parity; a non-numeric entry would throw
            // here.
            int val = Integer.parseInt(ank);
            if (isOdd && (val % 2 != 0)) {
                bidList.add(new BidModel(ank, points, selectedType));
                addedCount++;
            } else if (!isOdd && (val % 2 == 0)) {
                bidList.add(new BidModel(ank, points, selectedType));
                addedCount++;
            }
        }

        bidAdapter.notifyDataSetChanged();
        updateSummary();
        etPoints.setText("");
    }

    /**
     * Totals are recomputed from scratch after each add, delete or clear, so they cannot drift
     * from `bidList`.
     */
    private void updateSummary() {
        int totalPoints = 0;
        for (BidModel bid : bidList) {
            totalPoints += bid.getPoints();
        }
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    /**
     * Handle bet submission with validation and custom dialog
     */
    private void handleBetSubmit() {
        // Pre-validate: Check time
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Build bet amounts map per number and type for validation; each bid's own type must
        // still be open for bets.
        final Map<String, String> amountMap = new HashMap<>();
        // The method returns at the first bid whose session is closed, so nothing is submitted.
        for (BidModel bid : bidList) {
            if (!CommonUtils.canPlaceBet(this, bid.getType(), openTime, closeTime, closeNextDay)) return;
            // The map key joins the ank and the type with a space, for example "3 close", so the
            // same ank can appear once per session.
            String ank = bid.getAnk() + " " + bid.getType();
            int current;
            if (amountMap.containsKey(ank)) {
                current = Integer.parseInt(amountMap.get(ank));
            } else {
                current = 0;
            }
            // Duplicate keys are summed: bids of 10 and 20 on "3 close" store "30". Values are
            // kept as strings because `validateBetAmounts` takes a string map.
            amountMap.put(ank, String.valueOf(bid.getPoints() + current));
        }

        // Pre-validate bet amounts
        if (!BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }

        // Convert to bet items
        final ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            // The split stops at the first space, giving the ank in `bet[0]` and the rest of the
            // key as the type in `bet[1]`.
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // The dialog lists the individual `bidList` rows, while confirming it places the merged
        // `betItems`.
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet,
                () -> placeBetsWithEngine(betItems));
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled while the request is in flight; it is re-enabled only on failure,
        // because success finishes the activity.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        String marketDate = CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        // `selectedType` is passed for the whole batch, while each `BetItem` also carries the type
        // taken from its own bid.
        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName,
                selectedType, betItems, playedLimit, marketDate, new BetEngine.BetCallback() {
                    @Override
                    public void onSuccess(int newWallet) {
                        // The new balance is cached as an integer string, replacing whatever
                        // format was stored before.
                        prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                        if (tvWalletBalanceHeader != null) {
                            tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                        }
                        progressDialog.hideDialog();
                        BidDialogHelper.showSuccessDialog(OddEvenActivity.this, v -> finish());
                    }

                    @Override
                    public void onFailure(String error) {
                        btnSubmit.setEnabled(true);
                        progressDialog.hideDialog();
                        AlertHelper.showCustomAlert(OddEvenActivity.this, "Sorry!",
                                "Something went wrong: " + error, 0, 0);
                    }
                });
    }

    /**
     * Opens a dialog for choosing the open or close session; the choice only affects bids added
     * afterwards, because existing `BidModel` rows keep their type.
     */
    private void showTypeDialog() {
        // Skip type dialog for Starline markets
        if (StarlineUtil.isStarline(marketName)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_type);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View btnOpen = dialog.findViewById(R.id.btnOpen);

        // Mirrors the default chosen in `initViews`: in an open market, only the close session can
        // be picked.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            btnOpen.setVisibility(View.GONE);
            View divider = dialog.findViewById(R.id.viewDivider);
            if (divider != null) divider.setVisibility(View.GONE);
        }

        btnOpen.setOnClickListener(v -> { selectedType = "open"; tvSelectedType.setText("OPEN"); dialog.dismiss(); });
        dialog.findViewById(R.id.btnCloseType).setOnClickListener(v -> { selectedType = "close"; tvSelectedType.setText("CLOSE"); dialog.dismiss(); });
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
