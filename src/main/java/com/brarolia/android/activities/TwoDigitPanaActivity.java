/*
 * Lets the user enter a two-digit sequence and a points value, expands the sequence into one bid
 * on every pana from GameData that contains it, and submits those bids. The session for bids
 * ("open" or "close") is held in selectedType. It is set from the market status, may be replaced
 * by StarlineUtil, and can be changed through showTypeDialog. bidList feeds both the adapter and
 * the totals. On submit, the timing is checked, points are merged per pana and session and
 * validated, and a summary dialog is shown. Confirming that dialog places the bids through
 * BetEngine and stores the returned wallet balance in preferences.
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
import android.view.Window;
import android.view.WindowManager;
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
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.utils.AlertHelper;
import com.brarolia.android.utils.BetEngine;
import com.brarolia.android.utils.BidDialogHelper;
import com.brarolia.android.utils.GameData;
import com.brarolia.android.utils.ViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwoDigitPanaActivity extends BaseActivity {

    private TextView tvTotalBids, tvTotalPoints, tvSelectedType, tvWalletBalanceHeader, tvDate;
    private AutoCompleteTextView etDigits;
    private EditText etPoints;
    private RecyclerView rvBids;
    private Button btnSubmit;
    
    private ViewDialog progressDialog;

    private List<BidModel> bidList;
    private BidAdapter bidAdapter;

    /**
     * Read once from the launching intent. openTime, closeTime and closeNextDay feed every timing
     * check and the market date.
     */
    private String gameName, marketName, closeTime, openTime, playedLimit;
    private int marketStatus;
    private boolean closeNextDay;
    /**
     * Session given to new bids. It defaults to "open" and becomes "close" when the market is
     * already open.
     */
    private String selectedType = "open";
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_digit_pana);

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

        // Order matters here. initViews may switch selectedType to "close" from the market status,
        // and setupStarlineMode then receives that value and may replace it.
        initViews();
        setupBidsTable();
        setupStarlineMode();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());

        findViewById(R.id.btnAdd).setOnClickListener(v -> addPanaBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        // The header shows the cached wallet string from preferences, defaulting to "0.0".
        if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));

        tvDate = findViewById(R.id.tvDate);
        setupDate();

        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);
        rvBids = findViewById(R.id.rvBids);

        // Once the market is open, only close bids are offered; this matches the hidden open
        // button in showTypeDialog.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        setupSuggestions();

        etDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete two-character entry is checked. It is valid when some pana
                // contains it; for example, "12" passes if a pana such as "128" is listed. Shorter
                // or longer text clears the error here and is rejected later by addPanaBids.
                String input = s.toString().trim();
                if (input.length() == 2) {
                    boolean isValid = false;
                    for (String pana : GameData.getAllPatti()) {
                        if (pana.contains(input)) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        etDigits.setError("Not Valid Pana");
                    } else {
                        etDigits.setError(null);
                    }
                } else {
                    etDigits.setError(null);
                }
            }
        });
    }

    /**
     * Suggests every two-character run inside a three-character pana, taking its first two and
     * last two characters; "128" adds "12" and "28". The set removes duplicates, and the list is
     * sorted for the dropdown. For three-character pana these are exactly the inputs the text
     * watcher accepts.
     */
    private void setupSuggestions() {
        ArrayList<String> allPana = GameData.getAllPatti();
        java.util.Set<String> twoDigitSequences = new java.util.HashSet<>();
        for (String pana : allPana) {
            if (pana.length() == 3) {
                twoDigitSequences.add(pana.substring(0, 2));
                twoDigitSequences.add(pana.substring(1, 3));
            }
        }
        ArrayList<String> suggestions = new ArrayList<>(twoDigitSequences);
        java.util.Collections.sort(suggestions);
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
        etDigits.setAdapter(adapter);
    }

    private void setupDate() {
        if (tvDate != null) {
            // The date is formatted in Asia/Kolkata time from CommonUtils.getCurrentISTMillis, so
            // the shown day does not depend on the device's time zone.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            tvDate.setText(sdf.format(new java.util.Date(com.brarolia.android.utils.CommonUtils.getCurrentISTMillis())));

            // Disable date picker
            View dateContainer = findViewById(R.id.dateContainer);
            if (dateContainer != null) {
                dateContainer.setClickable(false);
                dateContainer.setFocusable(false);
            }
        }
    }

    private void setupStarlineMode() {
        // StarlineUtil receives the current selectedType, and its return value becomes the new
        // one. The date text is then written again.
        selectedType = com.brarolia.android.utils.StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
        setupDate();
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        // Removal callback. After a row is deleted, notifyItemRangeChanged rebinds the rows that
        // moved up so their positions stay correct, and the totals are recomputed.
        bidAdapter = new BidAdapter(bidList, pos -> {
            bidList.remove(pos);
            bidAdapter.notifyItemRemoved(pos);
            bidAdapter.notifyItemRangeChanged(pos, bidList.size());
            updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);
    }

    private void addPanaBids() {
        String inputDigits = etDigits.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        // Errors on both fields are set before returning, so both can show at once.
        boolean hasError = false;
        if (inputDigits.length() != 2) {
            etDigits.setError("Exactly 2 digits required");
            hasError = true;
        }

        if (pointsStr.isEmpty()) {
            etPoints.setError("Enter points");
            hasError = true;
        }

        if (hasError) return;

        // A null from parsePoints ends the method with the current bids left as they are.
        Integer points = com.brarolia.android.utils.CommonUtils.parsePoints(pointsStr, etPoints);
        if (points == null) return;
        int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
        if (points < minBid) {
            etPoints.setError("Min points " + minBid);
            return;
        }

        ArrayList<BidModel> newBids = new ArrayList<>();
        ArrayList<String> allPana = GameData.getAllPatti();
        // Every pana containing the two digits anywhere becomes one bid with the same points and
        // session. With "28", both a "128" and a "289" would match.
        for (String pana : allPana) {
            if (pana.contains(inputDigits)) {
                newBids.add(new BidModel(pana, points, selectedType));
            }
        }

        if (newBids.isEmpty()) {
            etDigits.setError("Not Valid Pana");
            return;
        }

        // The new expansion replaces any earlier bids rather than adding to them, so only the last
        // entered sequence is submitted.
        bidList.clear();
        bidList.addAll(newBids);
        
        // Sort the list by numeric value of the panna
        java.util.Collections.sort(bidList, new java.util.Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                // Comparing parsed integers orders pana by value, so "128" comes before "137".
                int ank1 = Integer.parseInt(o1.getAnk());
                int ank2 = Integer.parseInt(o2.getAnk());
                return ank1 - ank2;
            }
        });

        bidAdapter.notifyDataSetChanged();
        updateSummary();

        // Inputs are cleared only after a successful expansion, so a rejected entry stays on
        // screen for correction.
        etDigits.setText("");
        etPoints.setText("");
    }

    private void updateSummary() {
        int totalPoints = 0;
        // Totals are recomputed from the whole list after every add or removal.
        for (BidModel b : bidList) totalPoints += b.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void handleBetSubmit() {
        // This first check uses the session currently selected. If it fails, the method stops
        // before building any bets.
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Points are summed per pana and type, so two open bids on "128" of 10 and 20 become one
        // entry "128 open" -> "30". Values stay strings because validateBetAmounts takes this map.
        // Each bid keeps the type it was added with, which must still be open for bets.
        Map<String, String> amountMap = new HashMap<>();
        for (BidModel b : bidList) {
            // A single bid whose own session no longer takes bets stops the whole submit, not just
            // that bid.
            if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, b.getType(), openTime, closeTime, closeNextDay)) return;
            String ank = b.getAnk() + " " + b.getType();
            int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
            amountMap.put(ank, String.valueOf(current + b.getPoints()));
        }

        if (!BetEngine.validateBetAmounts(this, amountMap)) return;

        ArrayList<BetEngine.BetItem> betItems = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            // Splitting on the first space with a limit of 2 restores pana and session; "128 open"
            // gives "128" and "open", with the merged 30 points from the map.
            String[] bet = num.split(" ", 2);
            betItems.add(new BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        // The summary dialog receives the individual bids and the cached wallet balance. Only its
        // confirm action places the merged betItems.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));
        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(betItems);
        });
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> betItems) {
        progressDialog = new ViewDialog(this);
        progressDialog.showDialog();
        // Submit stays disabled while the request runs. It is enabled again only on failure; on
        // success the screen finishes instead.
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");
        
        // The market date is derived from the same open and close times and closeNextDay used by
        // the timing checks.
        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        // selectedType is passed alongside the per-item session that each BetItem carries.
        BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // The returned balance is saved as a whole-number string in place of the cached
                // value and shown in the header.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                progressDialog.hideDialog();
                BidDialogHelper.showSuccessDialog(TwoDigitPanaActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                // On failure the bids stay in the list, so the user can try submitting again
                // without re-entering them.
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();
                AlertHelper.showCustomAlert(TwoDigitPanaActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // Starline markets keep the session chosen by StarlineUtil, so the picker is not shown for
        // them.
        if (com.brarolia.android.utils.StarlineUtil.isStarline(marketName)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_type);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        View btnOpen = dialog.findViewById(R.id.btnOpen);
        // For an open market, the open option and its divider are hidden, leaving only close to
        // choose.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            btnOpen.setVisibility(View.GONE);
            View divider = dialog.findViewById(R.id.viewDivider);
            if (divider != null) divider.setVisibility(View.GONE);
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
        // This button only dismisses the dialog; selectedType keeps its value.
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
