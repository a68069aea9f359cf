/*
 * Lets the user build a batch of pana-family bids for one market and game, then submit them
 * together. Each add normalises a 3-digit pana's digit order and expands it into its family. It
 * then appends one bid per member at the entered points and re-sorts the whole list. The list is
 * shared with the adapter, and both the add path and the adapter's delete callback refresh the
 * totals. On submit, bids are checked against open/close timing, merged per pana and type, and
 * confirmed in a summary dialog. They are then sent through BetEngine, after which the cached
 * wallet balance is updated.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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
import com.brarolia.android.utils.CommonUtils;
import com.brarolia.android.utils.GameData;
import com.brarolia.android.utils.StarlineUtil;
import com.brarolia.android.utils.ViewDialog;

import java.util.ArrayList;
import java.util.List;

public class PanaFamilyActivity extends BaseActivity {
    private SharedPreferences prefs;
    /**
     * selectedType holds "open" or "close" and starts as "open". initViews, the Starline setup and
     * the type dialog can all change it, and each new bid takes the value it has at the moment the
     * bid is added.
     */
    private String marketName, gameName, selectedType = "open";
    private String openTime, closeTime, playedLimit;
    private boolean closeNextDay;
    /**
     * Compared with MarketModel.MARKET_OPEN, both to default the type to close and to hide the
     * open choice in the type dialog.
     */
    private int marketStatus = 0; 
    private TextView tvTotalBids, tvTotalPoints, tvDate, tvSelectedType, tvWalletBalanceHeader;
    private AutoCompleteTextView etDigit;
    private EditText etPoints;
    private RecyclerView rvBids;
    private Button btnSubmit;
    /**
     * Backing list shared by reference with bidAdapter, so every change to it must be followed by
     * an adapter notification and updateSummary.
     */
    private List<BidModel> bidList;
    private BidAdapter bidAdapter;
    private ViewDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pana_family);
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

        initViews();
        // Runs after initViews so the Starline layout can override the type chosen there.
        setupStarlineMode();
        setupBidsTable();

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
        
        findViewById(R.id.btnAdd).setOnClickListener(v -> addPanaFamilyBids());
    }

    private void initViews() {
        tvTotalBids = findViewById(R.id.tvTotalBids); tvTotalPoints = findViewById(R.id.tvTotalPoints);
        // Shows the cached wallet string as stored; placeBetsWithEngine rewrites this key after a
        // successful batch.
        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance); if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        tvDate = findViewById(R.id.tvDate);
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        tvDate.setText(sdf.format(new java.util.Date(CommonUtils.getCurrentISTMillis())));
        etDigit = findViewById(R.id.etDigit); etPoints = findViewById(R.id.etPoints); tvSelectedType = findViewById(R.id.tvSelectedType); rvBids = findViewById(R.id.rvBids);
        
        // When the market status is MARKET_OPEN, bids default to the close session; showTypeDialog
        // also hides the open button in that case.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }
        
        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog());

        // Setup Autocomplete
        ArrayList<String> allPana = GameData.getAllPatti();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, allPana);
        etDigit.setAdapter(adapter);
    }

    private void setupStarlineMode() {
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);
    }

    private void setupBidsTable() {
        bidList = new ArrayList<>();
        bidAdapter = new BidAdapter(bidList, p -> {
            // Removes by adapter position and renotifies the rows after it so they get their new
            // positions, then recomputes the totals.
            bidList.remove(p); bidAdapter.notifyItemRemoved(p); bidAdapter.notifyItemRangeChanged(p, bidList.size()); updateSummary();
        });
        rvBids.setLayoutManager(new LinearLayoutManager(this)); rvBids.setAdapter(bidAdapter);
    }

    private void addPanaFamilyBids() {
        String inputDigit = etDigit.getText().toString().trim();
        
        // Auto-sort if it looks like a 3-digit input
        if (inputDigit.length() == 3) {
            // Orders the three digits ascending with 0 counted as 10, so 0 goes last. For example
            // "051" becomes [5,0,1], then [1,0,5], then [1,5,0], giving "150". Input of any other
            // length skips this and fails the length check below.
            int[] p = new int[] { inputDigit.charAt(0) - '0', inputDigit.charAt(1) - '0', inputDigit.charAt(2) - '0' };
            for (int i = 0; i < 2; i++) {
                for (int j = i + 1; j < 3; j++) {
                    int valA = p[i] == 0 ? 10 : p[i];
                    int valB = p[j] == 0 ? 10 : p[j];
                    if (valA > valB) { 
                        int t = p[i]; p[i] = p[j]; p[j] = t; 
                    }
                }
            }
            inputDigit = "" + p[0] + p[1] + p[2];
        }

        String pointsStr = etPoints.getText().toString().trim();
        // Only a normalised pana found in GameData.getAllPatti() is accepted; the family members
        // generated from it are not checked against that list.
        if (inputDigit.length() != 3 || !GameData.getAllPatti().contains(inputDigit)) { etDigit.setError("Enter valid 3-digit Pana"); return; }
        if (pointsStr.isEmpty()) { etPoints.setError("Enter points"); return; }
        Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
        // A null result from parsePoints ends the add with no bid created.
        if (points == null) return;
        int minBid = CommonUtils.getMinBid();
        if (points < minBid) { etPoints.setError("Min points " + minBid); return; }

        // Generate Pana Family based on the inputDigit
        java.util.Set<String> familySet = generatePanaFamily(inputDigit);
        // Appends to the existing list, so the same pana can appear more than once across adds;
        // handleBetSubmit merges such repeats by pana and type.
        for (String p : familySet) {
            bidList.add(new BidModel(p, points, selectedType));
        }

        // Sort bids digit by digit, with 0 ranked last
        java.util.Collections.sort(bidList, new java.util.Comparator<BidModel>() {
            @Override
            public int compare(BidModel o1, BidModel o2) {
                String a = o1.getAnk();
                String b = o2.getAnk();
                // Assumes every ank has at least three characters, which holds for all bids
                // created here. For example "150" against "156": 5 equals 5, then 0 counts as 10
                // against 6, so "156" sorts first.
                for (int i = 0; i < 3; i++) {
                    int valA = a.charAt(i) == '0' ? 10 : a.charAt(i) - '0';
                    int valB = b.charAt(i) == '0' ? 10 : b.charAt(i) - '0';
                    if (valA != valB) return valA - valB;
                }
                return 0;
            }
        });

        // Refreshes the whole list because the sort can also move rows added earlier.
        bidAdapter.notifyDataSetChanged();
        updateSummary();
        // Inputs are cleared only after a successful add; any validation failure above keeps them
        // for correction.
        etDigit.setText(""); 
        etPoints.setText("");
    }

    /**
     * Pairs each digit with its +5 counterpart mod 10 and takes all 2×2×2 combinations, sorting
     * each one 0-last. For example "123" gives 123, 128, 173, 178, 236, 268, 367 and 678. The
     * HashSet drops combinations that sort to the same pana, so repeated or counterpart digits
     * yield fewer than eight. Its iteration order is undefined, which is why the caller re-sorts.
     */
    private java.util.Set<String> generatePanaFamily(String base) {
        int d1 = base.charAt(0) - '0';
        int d2 = base.charAt(1) - '0';
        int d3 = base.charAt(2) - '0';

        int[] p1 = { d1, (d1 + 5) % 10 };
        int[] p2 = { d2, (d2 + 5) % 10 };
        int[] p3 = { d3, (d3 + 5) % 10 };

        java.util.Set<String> result = new java.util.HashSet<>();

        for (int a : p1) {
            for (int b : p2) {
                for (int c : p3) {
                    int[] digits = new int[] { a, b, c };
                    // Sort each Pana in the family: 0 last
                    for (int i = 0; i < 2; i++) {
                        for (int j = i + 1; j < 3; j++) {
                            int valA = digits[i] == 0 ? 10 : digits[i];
                            int valB = digits[j] == 0 ? 10 : digits[j];
                            if (valA > valB) {
                                int t = digits[i];
                                digits[i] = digits[j];
                                digits[j] = t;
                            }
                        }
                    }
                    result.add("" + digits[0] + digits[1] + digits[2]);
                }
            }
        }
        return result;
    }

    private void updateSummary() {
        // Total points is a plain int sum over every bid currently listed.
        int tp = 0; for (BidModel b : bidList) tp += b.getPoints();
        tvTotalBids.setText(String.valueOf(bidList.size())); tvTotalPoints.setText(String.valueOf(tp));
    }

    private void handleBetSubmit() {
        // Checks the session selected on screen first, then each bid's own stored type. Bids added
        // before a type switch keep their old type, and any failed check stops the whole submit.
        if (!CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) return;

        // Totals are kept as strings and reparsed on each merge, so repeated panas of one type
        // become one bet item. Each bid keeps its own type, which must still be open for bets.
        java.util.Map<String, String> groupedBids = new java.util.HashMap<>();
        for (BidModel b : bidList) { 
            if (!CommonUtils.canPlaceBet(this, b.getType(), openTime, closeTime, closeNextDay)) return;
            // The key joins pana and type with a space so that split(" ", 2) below recovers both.
            // For example bids "128" close 10 and "128" close 20 become key "128 close" with total
            // "30".
            String ank = b.getAnk() + " " + b.getType();
            int currentPts = groupedBids.containsKey(ank) ? Integer.parseInt(groupedBids.get(ank)) : 0; 
            groupedBids.put(ank, String.valueOf(currentPts + b.getPoints())); 
        }

        if (!BetEngine.validateBetAmounts(this, groupedBids)) return;

        ArrayList<BetEngine.BetItem> items = new ArrayList<>();
        // The summary dialog below receives the ungrouped bidList, while the engine receives these
        // merged items.
        for (String key : groupedBids.keySet()) items.add(new BetEngine.BetItem(key.split(" ", 2)[0], Integer.parseInt(groupedBids.get(key)), key.split(" ", 2)[1]));
        // The cached wallet may hold a decimal or an integer string; both parse as a double here.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        BidDialogHelper.showBidSummaryDialog(this, marketName, bidList, wallet, () -> {
            placeBetsWithEngine(items);
        });
    }

    private void placeBetsWithEngine(ArrayList<BetEngine.BetItem> items) {
        // Submit stays disabled while the request runs. Only the failure path turns it back on;
        // the success path finishes the activity instead.
        progressDialog = new ViewDialog(this); 
        progressDialog.showDialog(); 
        btnSubmit.setEnabled(false);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String mob = prefs.getString("mobile", "");
        String adminMob = prefs.getString("adminMobile", "");
        // Starline markets pass empty strings for both times; other markets pass their open and
        // close times.
        String mDate = CommonUtils.getMarketDate(marketName.contains("STARLINE") ? "" : openTime, !marketName.contains("STARLINE") ? closeTime : "", closeNextDay);

        BetEngine.placeMultipleBets(db, mob, adminMob, marketName, gameName, selectedType, items, playedLimit, mDate, new BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // Stores the engine's integer balance so later reads of "wallet", including the
                // double parse in handleBetSubmit, see the new value.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                progressDialog.hideDialog(); 
                BidDialogHelper.showSuccessDialog(PanaFamilyActivity.this, v -> finish());
            }
            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true); progressDialog.hideDialog(); 
                AlertHelper.showCustomAlert(PanaFamilyActivity.this, "Sorry!", "Something went wrong: " + error, 0, 0);
            }
        });
    }

    private void showTypeDialog() {
        // Starline markets keep the type set by setupStarlineMode, because the dialog never opens
        // for them.
        if (StarlineUtil.isStarline(marketName)) return;
        Dialog d = new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE); d.setContentView(R.layout.dialog_select_type);
        if (d.getWindow() != null) { d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); }
        View btnOpen = d.findViewById(R.id.btnOpen);
        // Hiding the open button here matches the close default set in initViews for the same
        // market status.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            btnOpen.setVisibility(View.GONE);
            View divider = d.findViewById(R.id.viewDivider);
            if(divider != null) divider.setVisibility(View.GONE);
        }
        btnOpen.setOnClickListener(v -> { selectedType = "open"; tvSelectedType.setText("OPEN"); d.dismiss(); });
        d.findViewById(R.id.btnCloseType).setOnClickListener(v -> { selectedType = "close"; tvSelectedType.setText("CLOSE"); d.dismiss(); });
        d.findViewById(R.id.btnClose).setOnClickListener(v -> d.dismiss());
        d.show();
    }
}
