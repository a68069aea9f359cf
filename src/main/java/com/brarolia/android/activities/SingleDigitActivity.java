/*
 * Lets a user build and submit number bets for one market and game, in one of two input modes.
 * onCreate reads the market details from the intent and sets input rules from the lowercased game
 * name. It builds both an easy-mode list, where each entry is checked by a form and added to
 * bidList, and a special-mode grid with one points field per number. The isEasyMode flag and the
 * shared selectedType session decide which inputs updateSummary totals and handleBetSubmit reads.
 * On submit, entries are merged by number and session, checked, shown in a summary dialog and sent
 * to BetEngine only after confirmation.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.adapters.BidAdapter;
import com.brarolia.android.models.BidModel;
import com.brarolia.android.models.MarketModel;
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

/**
 * Both layouts are built in onCreate whatever the starting mode, and switching only changes
 * visibility, so values typed in one mode stay while the other is shown.
 */
public class SingleDigitActivity extends BaseActivity {

    /**
     * Starts true and is set false in onCreate for Triple Pana games; switchMode changes it
     * afterwards. updateSummary and handleBetSubmit read it to choose which inputs count.
     */
    private boolean isEasyMode = true;

    private View layoutEasyMode, layoutSpecialMode;
    private Button btnEasyMode, btnSpecialMode;
    private TextView tvTotalBids, tvTotalPoints;
    private TextView tvWalletBalanceHeader;
    /**
     * The "UserPrefs" store, read for the wallet, mobile and adminMobile values and written with
     * the new wallet after a successful bet.
     */
    private SharedPreferences prefs;

    private TextView lblAnk;

    private AutoCompleteTextView etAnk;
    private EditText etPoints;
    private TextView tvSelectedType;

    private RecyclerView rvBids;
    private BidAdapter bidAdapter;
    /**
     * Easy-mode entries, kept sorted by the numeric value of their ank and shared with bidAdapter,
     * which displays them. Created in setupEasyMode, so it is null until that runs.
     */
    private List<BidModel> bidList;

    /**
     * Filled by setupSpecialMode with header TextViews and GridLayouts of point fields;
     * findAllSpecialInputs walks it to read those fields back.
     */
    private LinearLayout containerSpecial;
    private TextView tvSelectedTypeSpecial;
    private Button btnSubmit;
    private ViewDialog progressDialog;



    /**
     * selectedType is "open" or "close". New easy-mode entries and every special-mode entry use
     * it. It becomes "close" when the market is already open, may be replaced by StarlineUtil, and
     * changes through showTypeDialog.
     */
    private String marketName, gameName, selectedType = "open", openTime, closeTime;
    private boolean closeNextDay;
    /**
     * Compared with MarketModel.MARKET_OPEN; it is 0 when the intent has no "market_status" extra.
     */
    private int marketStatus;
    /**
     * Passed through unchanged to BetEngine.placeMultipleBets.
     */
    private String playedLimit;


    /**
     * Order matters here. initViews must fill the view fields before the setup methods use them,
     * and setupEasyMode creates bidList before switchMode calls updateSummary. setupStarlineMode
     * runs after setupEasyMode, so the session it returns replaces the "close" that setupEasyMode
     * may set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit);

        prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);

        marketName = getIntent().getStringExtra("market_name");
        gameName = getIntent().getStringExtra("game_name");
        marketStatus = getIntent().getIntExtra("market_status", 0);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        closeNextDay = getIntent().getBooleanExtra("close_next_day", false);
        playedLimit = getIntent().getStringExtra("played_limit");

        TextView tvTitle = findViewById(R.id.tvScreenTitle);
        String localizedGameName = com.brarolia.android.utils.CommonUtils.getLocalizedGameName(this, gameName);
        tvTitle.setText(marketName + " - " + localizedGameName);

        tvTitle.setSelected(true);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Lowercased so the contains checks match regardless of case; a null game name becomes
        // empty and matches none of them.
        String name = gameName != null ? gameName.toLowerCase() : "";

        // Triple Pana hides the mode selector before the other setups run
        if (name.contains("triple pana") || name.contains("triple panna")) {
            findViewById(R.id.modeContainer).setVisibility(View.GONE);
            isEasyMode = false;
        }

        initViews();
        setupModes();
        setupEasyMode();
        setupSpecialMode();
        setupStarlineMode();

        // Applies the starting mode to the layouts and buttons and computes the first totals; for
        // Triple Pana this shows special mode.
        switchMode(isEasyMode);

        // placeBetsWithEngine disables and re-enables this button around each request.
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> handleBetSubmit());
    }

    /**
     * Binds the view fields and shows the stored wallet string as it is, with "0.0" when none is
     * stored.
     */
    private void initViews() {
        layoutEasyMode = findViewById(R.id.layoutEasyMode);
        layoutSpecialMode = findViewById(R.id.layoutSpecialMode);

        btnEasyMode = findViewById(R.id.btnEasyMode);
        btnSpecialMode = findViewById(R.id.btnSpecialMode);

        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);

        tvWalletBalanceHeader = findViewById(R.id.tvWalletBalance);
        if (tvWalletBalanceHeader != null) {
            tvWalletBalanceHeader.setText(prefs.getString("wallet", "0.0"));
        }

        lblAnk = findViewById(R.id.lblAnk);
        etAnk = findViewById(R.id.etAnk);
        etPoints = findViewById(R.id.etPoints);
        tvSelectedType = findViewById(R.id.tvSelectedType);

        rvBids = findViewById(R.id.rvBids);

        containerSpecial = findViewById(R.id.containerSpecial);
        tvSelectedTypeSpecial = findViewById(R.id.tvSelectedTypeSpecial);

        // The first matching branch sets the length cap, hint and label. Single digit or ank gets
        // one character, and single or double pana gets three. Other game names, Triple Pana
        // included, keep the layout's own settings.
        if (gameName.toLowerCase().contains("single digit") || gameName.toLowerCase().contains("single ank")) {
            etAnk.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            etAnk.setHint(R.string.hint_ank);
            lblAnk.setText(R.string.label_enter_single_digit);
        } else if (gameName.toLowerCase().contains("single pana") || gameName.toLowerCase().contains("single panna")) {
            etAnk.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            etAnk.setHint(R.string.hint_pana);
            lblAnk.setText(R.string.label_enter_single_pana);
        } else if (gameName.toLowerCase().contains("double pana") || gameName.toLowerCase().contains("double panna")) {
            etAnk.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            etAnk.setHint(R.string.hint_pana);
            lblAnk.setText(R.string.label_enter_double_pana);
        }
    }

    private void setupModes() {
        btnEasyMode.setOnClickListener(v -> switchMode(true));
        btnSpecialMode.setOnClickListener(v -> switchMode(false));
    }

    /**
     * The flag is set first because updateSummary reads it to decide which mode's inputs to total.
     * Only visibility and button colours change, so inputs in the hidden mode are kept.
     */
    private void switchMode(boolean easy) {
        isEasyMode = easy;
        if (easy) {
            layoutEasyMode.setVisibility(View.VISIBLE);
            layoutSpecialMode.setVisibility(View.GONE);

            btnEasyMode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_primary)));
            btnEasyMode.setTextColor(Color.WHITE);

            btnSpecialMode.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            btnSpecialMode.setTextColor(Color.BLACK);
        } else {
            layoutEasyMode.setVisibility(View.GONE);
            layoutSpecialMode.setVisibility(View.VISIBLE);

            btnSpecialMode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_primary)));
            btnSpecialMode.setTextColor(Color.WHITE);

            btnEasyMode.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            btnEasyMode.setTextColor(Color.BLACK);
        }
        updateSummary();
    }

    /**
     * The session StarlineUtil returns replaces selectedType, so a Starline setup can override the
     * value setupEasyMode chose.
     */
    private void setupStarlineMode() {
        selectedType = StarlineUtil.setupStarlineLayout(this, marketName, openTime, selectedType);

        TextView tvSpecialDate = findViewById(R.id.tvSpecialDate);
        if (tvSpecialDate != null) {
            // Today's date in India time, written as a two-digit day, two-digit month and
            // four-digit year separated by dashes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            tvSpecialDate.setText(sdf.format(new Date(CommonUtils.getCurrentISTMillis())));
        }

        // Disable OPEN/CLOSE selection in Special Mode
        View lblTypeSpecialView = findViewById(R.id.lblTypeSpecial);
        if (lblTypeSpecialView != null) {
            lblTypeSpecialView.setClickable(false);
            lblTypeSpecialView.setFocusable(false);
        }

        if (StarlineUtil.isStarline(marketName)) {
            if (etAnk != null) {
                // Set margin dynamically using ConstraintLayout layout params
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams lp = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) etAnk.getLayoutParams();
                // For Starline markets the ank field's top is pinned to the parent's top. At a
                // screen density of 3.0 the margin is 48 pixels, and the int cast drops any
                // fraction.
                lp.topToTop = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topMargin = (int) (16 * getResources().getDisplayMetrics().density); // 16dp converted to pixels
                etAnk.setLayoutParams(lp);
            }
        }
    }


    /**
     * Prepares easy mode: dropdown suggestions for the ank field, the bid list and its adapter,
     * the session picker, and the Add handler that checks one entry and inserts it in sorted
     * order.
     */
    private void setupEasyMode() {

        // When the market is already open, new entries default to the close session;
        // showTypeDialog also hides its open option in that state.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
        }

        Log.d("Game Name", "setupEasyMode: " + gameName);

        // Only pana games get a dropdown of their valid numbers; single digit games rely on the
        // one-character filter from initViews.
        if (gameName.toLowerCase().contains("single digit") || gameName.toLowerCase().contains("single ank")) {
            // No suggestion adapter for single digits
        } else if (gameName.toLowerCase().contains("single pana") || gameName.toLowerCase().contains("single panna")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, GameData.getSinglePana());
            etAnk.setAdapter(adapter);
        } else if (gameName.toLowerCase().contains("double pana") || gameName.toLowerCase().contains("double panna")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, GameData.getDoublePana());
            etAnk.setAdapter(adapter);
        } else if (gameName.toLowerCase().contains("triple pana") || gameName.toLowerCase().contains("triple panna")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, GameData.getTriplePana());
            etAnk.setAdapter(adapter);
        }

        bidList = new ArrayList<>();
        // Removal callback from the adapter. After a row is removed, notifyItemRangeChanged
        // rebinds the rows that moved up so the positions they report stay current. Then the
        // totals are recomputed.
        bidAdapter = new BidAdapter(bidList, position -> {
            bidList.remove(position);
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyItemRangeChanged(position, bidList.size());
            updateSummary();
        });

        rvBids.setLayoutManager(new LinearLayoutManager(this));
        rvBids.setAdapter(bidAdapter);

        // Opens the session picker, which returns without a dialog for Starline markets.
        findViewById(R.id.spinnerGameType).setOnClickListener(v -> showTypeDialog(true));

        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            String ank = etAnk.getText().toString().trim();
            String pointsStr = etPoints.getText().toString().trim();

            // Both empty checks run before returning, so each empty field shows its own error at
            // the same time.
            boolean hasError = false;
            if (ank.isEmpty()) {
                etAnk.setError("Enter value");
                hasError = true;
            }
            if (pointsStr.isEmpty()) {
                etPoints.setError("Enter points");
                hasError = true;
            }
            if (hasError) return;

            // Specific pana names are tested before the plain "pana" and "digit"/"ank" fallbacks,
            // since a name such as "single pana" also contains "pana". The pana fallback needs
            // three characters found in GameData.getAllPatti(); the digit fallback needs exactly
            // one character.
            String lowerGameName = gameName.toLowerCase();
            if (lowerGameName.contains("single pana") || lowerGameName.contains("single panna")) {
                if (!GameData.getSinglePana().contains(ank)) {
                    etAnk.setError("Invalid Single Pana");
                    return;
                }
            } else if (lowerGameName.contains("double pana") || lowerGameName.contains("double panna")) {
                if (!GameData.getDoublePana().contains(ank)) {
                    etAnk.setError("Invalid Double Pana");
                    return;
                }
            } else if (lowerGameName.contains("triple pana") || lowerGameName.contains("triple panna")) {
                if (!GameData.getTriplePana().contains(ank)) {
                    etAnk.setError("Invalid Triple Pana");
                    return;
                }
            } else if (lowerGameName.contains("pana") || lowerGameName.contains("panna")) {
                if (ank.length() != 3 || !GameData.getAllPatti().contains(ank)) {
                    etAnk.setError("Invalid Pana");
                    return;
                }
            } else if (lowerGameName.contains("digit") || lowerGameName.contains("ank")) {
                if (ank.length() != 1) {
                    etAnk.setError("Invalid Ank");
                    return;
                }
            }

            // A null result ends the handler. With a minimum of 10 from getMinBid, an entry of 5
            // is refused with "Min points 10".
            Integer points = CommonUtils.parsePoints(pointsStr, etPoints);
            if (points == null) return;
            int minBid = com.brarolia.android.utils.CommonUtils.getMinBid();
            if (points < minBid) {
                etPoints.setError("Min points " + minBid);
                return;
            }

            // Repeated numbers are kept as separate rows here; handleBetSubmit merges them by
            // number and session.
            bidList.add(new BidModel(ank, points, selectedType));
            // Compares numeric values of the ank text, so "3" sorts before "128". The whole list
            // is re-sorted and fully refreshed on each add.
            Collections.sort(bidList, new Comparator<BidModel>() {
                @Override
                public int compare(BidModel o1, BidModel o2) {
                    return Integer.parseInt(o1.getAnk()) - Integer.parseInt(o2.getAnk());
                }
            });
            bidAdapter.notifyDataSetChanged();

            // The fields clear only after a successful add, so a refused entry stays in place for
            // correction.
            etAnk.setText("");
            etPoints.setText("");

            updateSummary();
        });
    }

    /**
     * Rebuilds the special-mode views from the game name. Triple Pana and single digit or ank get
     * one flat two-column grid. Single, double and other pana or panel games get grids grouped by
     * digit-sum line.
     */
    private void setupSpecialMode() {

        // Mirrors setupEasyMode's close default in the special-mode label; selectedType itself is
        // set there.
        if (tvSelectedTypeSpecial != null && marketStatus == MarketModel.MARKET_OPEN) {
            tvSelectedTypeSpecial.setText("CLOSE");
        }

        View spinnerSpecial = findViewById(R.id.spinnerGameTypeSpecial);
        if (spinnerSpecial != null) {
            spinnerSpecial.setOnClickListener(v -> showTypeDialog(false));
        }


        // Re-fetch the container in case it was not found earlier
        if (containerSpecial == null) {
            containerSpecial = findViewById(R.id.containerSpecial);
        }

        if (containerSpecial == null) return;

        containerSpecial.removeAllViews(); // Clear existing views to avoid duplicates

        String name = gameName != null ? gameName.toLowerCase() : "";
        android.util.Log.d("SingleDigitActivity", "setupSpecialMode for game: " + name);

        // Triple Pana is matched before the other names and uses a flat grid rather than a grouped
        // one.
        if (name.contains("triple pana") || name.contains("triple panna")) {
            ArrayList<String> panaList = GameData.getTriplePana();
            if (panaList != null && !panaList.isEmpty()) {
                setupNormalSpecialMode(panaList);
            } else {
                android.util.Log.e("SingleDigitActivity", "Triple Pana list is empty or null");
            }

            // STRICTLY only Special Mode for Triple Pana
            layoutEasyMode.setVisibility(View.GONE);
            layoutSpecialMode.setVisibility(View.VISIBLE);

            return;
        }

        if (name.contains("single pana") || name.contains("single panna")) {
            ArrayList<String> panaList = GameData.getSinglePana();
            if (panaList != null && !panaList.isEmpty()) {
                setupGroupedSpecialMode(panaList);
            } else {
                android.util.Log.e("SingleDigitActivity", "Single Pana list is empty or null");
            }
        } else if (name.contains("double pana") || name.contains("double panna")) {
            ArrayList<String> panaList = GameData.getDoublePana();
            if (panaList != null && !panaList.isEmpty()) {
                setupGroupedSpecialMode(panaList);
            } else {
                android.util.Log.e("SingleDigitActivity", "Double Pana list is empty or null");
            }
        } else if (name.contains("pana") || name.contains("panna") || name.contains("panel")) {
            setupGroupedSpecialMode(GameData.getSinglePana());
        } else {
            // Default for Single Digit / Ank
            setupNormalSpecialMode(GameData.getSingleAnk());
        }
    }


    /**
     * Adds one two-column grid holding a point field for each entry of list, in list order.
     */
    private void setupNormalSpecialMode(ArrayList<String> list) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for (String ank : list) {
            View view = createSpecialItemView(ank, grid);
            grid.addView(view);
        }
        containerSpecial.addView(grid);
    }

    /**
     * Sorts the numbers into ten buckets by calculateLine. For each non-empty bucket from 0 to 9
     * it adds a header with the bucket digit, then a two-column grid of that bucket's point
     * fields. Empty buckets get neither a header nor a grid.
     */
    private void setupGroupedSpecialMode(ArrayList<String> list) {
        ArrayList<String>[] buckets = new ArrayList[10];
        for (int i = 0; i < 10; i++) buckets[i] = new ArrayList<>();

        for (String p : list) {
            // For digit-only strings calculateLine returns 0 to 9, which keeps the index inside
            // the ten buckets.
            int line = calculateLine(p);
            buckets[line].add(p);
        }

        for (int i = 0; i <= 9; i++) {
            if (!buckets[i].isEmpty()) {
                TextView tvHeader = new TextView(this);
                tvHeader.setText(String.valueOf(i));
                tvHeader.setTextColor(Color.WHITE);
                tvHeader.setTextSize(18);
                tvHeader.setGravity(Gravity.CENTER);
                tvHeader.setBackgroundResource(R.drawable.bg_panna_header);
                tvHeader.setTypeface(null, Typeface.BOLD);

                // Header size and margins are given in dp and converted to pixels. At density 2.0
                // the header is 160 by 80 pixels, with 48 pixels above and 24 below.
                float density = getResources().getDisplayMetrics().density;
                int width = (int) (80 * density);
                int height = (int) (40 * density);
                int marginTop = (int) (24 * density);
                int marginBottom = (int) (12 * density);

                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(width, height);
                headerParams.gravity = Gravity.CENTER_HORIZONTAL;
                headerParams.setMargins(0, marginTop, 0, marginBottom);
                tvHeader.setLayoutParams(headerParams);
                containerSpecial.addView(tvHeader);

                GridLayout grid = new GridLayout(this);
                grid.setColumnCount(2);
                grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                for (String panna : buckets[i]) {
                    View view = createSpecialItemView(panna, grid);
                    grid.addView(view);
                }
                containerSpecial.addView(grid);
            }
        }
    }

    /**
     * Inflates one number-and-points row without attaching it, so the caller adds it to the grid
     * itself.
     */
    private View createSpecialItemView(String digit, ViewGroup parent) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_special_input, parent, false);
        TextView tvDigit = view.findViewById(R.id.tvDigit);
        tvDigit.setText(digit);

        EditText etPoint = view.findViewById(R.id.etPoint);
        etPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Totals refresh on every change to any point field.
                updateSummary();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Width 0 with a column weight of 1 makes the two columns split the grid width equally;
        // the margins are raw pixels, not dp.
        params.width = 0;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(8, 8, 8, 8);
        view.setLayoutParams(params);
        return view;
    }

    private int calculateLine(String patti) {
        int sum = 0;
        for (char c : patti.toCharArray()) sum += (c - '0');
        return sum % 10;
    }


    /**
     * Builds amountMap from the visible mode, checks session timing and limits, then shows a
     * summary. Bets are placed only from the dialog's confirm callback.
     */
    private void handleBetSubmit() {
        // Checks the current selectedType first; in easy mode each entry's own session is checked
        // again below.
        if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, selectedType, openTime, closeTime, closeNextDay)) {
            return;
        }

        // Maps each number and session ("5 open") to its total points as a decimal string. This is
        // the form BetEngine validates and placeBetsWithEngine converts.
        Map<String, String> amountMap = new HashMap<>();
        String lowerGameName = gameName != null ? gameName.toLowerCase() : "";

        if (isEasyMode) {
            // Easy Mode Submit Logic
            if (bidList.isEmpty()) {
                com.brarolia.android.utils.AlertHelper.showCustomAlert(this, "Info!", "Please enter at least one amount", com.brarolia.android.R.drawable.ic_info, 0);
                return;
            }
            // Only pana names are checked again here; digit entries were already limited to one
            // character when added.
            for (BidModel bid : bidList) {
                String ank = bid.getAnk();
                if (lowerGameName.contains("single pana") || lowerGameName.contains("single panna")) {
                    if (!GameData.getSinglePana().contains(ank)) {
                        com.brarolia.android.utils.AlertHelper.showCustomAlert(this, "Error!", "Invalid Single Pana in your list: " + ank, com.brarolia.android.R.drawable.ic_info, 0);
                        return;
                    }
                } else if (lowerGameName.contains("double pana") || lowerGameName.contains("double panna")) {
                    if (!GameData.getDoublePana().contains(ank)) {
                        com.brarolia.android.utils.AlertHelper.showCustomAlert(this, "Error!", "Invalid Double Pana in your list: " + ank, com.brarolia.android.R.drawable.ic_info, 0);
                        return;
                    }
                } else if (lowerGameName.contains("triple pana") || lowerGameName.contains("triple panna")) {
                    if (!GameData.getTriplePana().contains(ank)) {
                        com.brarolia.android.utils.AlertHelper.showCustomAlert(this, "Error!", "Invalid Triple Pana in your list: " + ank, com.brarolia.android.R.drawable.ic_info, 0);
                        return;
                    }
                }
                // Each bid's own session must still be open for bets.
                if (!com.brarolia.android.utils.CommonUtils.canPlaceBet(this, bid.getType(), openTime, closeTime, closeNextDay)) {
                    return;
                }
                // Repeated entries for the same number and session are merged. For example, "5"
                // with 10 and "5" with 20, both open, become "5 open" -> "30".
                ank = ank + " " + bid.getType();
                // Amounts are kept as strings, so each merge parses the running total back into an
                // int.
                int current = amountMap.containsKey(ank) ? Integer.parseInt(amountMap.get(ank)) : 0;
                amountMap.put(ank, String.valueOf(current + bid.getPoints()));
            }
        } else {
            // Special Mode Submit Logic
            Map<View, EditText> allInputs = findAllSpecialInputs(containerSpecial);
            for (View itemLayout : allInputs.keySet()) {
                TextView tvDigit = itemLayout.findViewById(R.id.tvDigit);
                EditText etPoint = allInputs.get(itemLayout);
                String amt = etPoint.getText().toString().trim();
                if (!amt.isEmpty()) {
                    amountMap.put(tvDigit.getText().toString() + " " + selectedType, amt);
                }
            }
        }

        // Validate Limits using BetEngine
        if (!com.brarolia.android.utils.BetEngine.validateBetAmounts(this, amountMap)) {
            return;
        }

        // Built from the merged map, so the summary shows one row per number and session in
        // HashMap order.
        List<BidModel> finalBids = new ArrayList<>();
        for (String num : amountMap.keySet()) {
            // A split with limit 2 turns "5 open" into "5" and "open".
            String[] bet = num.split(" ", 2);
            finalBids.add(new BidModel(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        // The stored wallet string is parsed as a double and passed to the summary dialog.
        double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));

        // placeBetsWithEngine runs only when the user confirms in the summary dialog, and it gets
        // the same map the summary was built from.
        com.brarolia.android.utils.BidDialogHelper.showBidSummaryDialog(this, marketName, finalBids, wallet, () -> {
            placeBetsWithEngine(amountMap);
        });
    }

    /**
     * Converts the map into BetEngine items and sends them in one placeMultipleBets call. The call
     * includes the user and admin mobiles from prefs and the market date from
     * CommonUtils.getMarketDate. The callback either stores the new wallet and shows the success
     * dialog, or re-enables submit and shows an error.
     */
    private void placeBetsWithEngine(Map<String, String> amountMap) {
        // Show loading indicator
        progressDialog = new ViewDialog(SingleDigitActivity.this);
        progressDialog.showDialog();
        // Disabled while the request runs so another tap cannot send the same bets. Only onFailure
        // turns it back on, because the success dialog's button finishes the activity.
        btnSubmit.setEnabled(false);

        com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        String mobile = prefs.getString("mobile", "");
        String adminMobile = prefs.getString("adminMobile", "");

        java.util.ArrayList<com.brarolia.android.utils.BetEngine.BetItem> betItems = new java.util.ArrayList<>();
        for (String num : amountMap.keySet()) {
            String[] bet = num.split(" ", 2);
            betItems.add(new com.brarolia.android.utils.BetEngine.BetItem(bet[0], Integer.parseInt(amountMap.get(num)), bet[1]));
        }

        String marketDate = com.brarolia.android.utils.CommonUtils.getMarketDate(openTime, closeTime, closeNextDay);

        // selectedType is passed along with items that each carry their own session; in easy mode
        // those sessions can differ from it.
        com.brarolia.android.utils.BetEngine.placeMultipleBets(db, mobile, adminMobile, marketName, gameName, selectedType, betItems, playedLimit, marketDate, new com.brarolia.android.utils.BetEngine.BetCallback() {
            @Override
            public void onSuccess(int newWallet) {
                // The new wallet is stored as an integer string, replacing the earlier value that
                // the header and summary read.
                prefs.edit().putString("wallet", String.valueOf(newWallet)).apply();
                if (tvWalletBalanceHeader != null) {
                    tvWalletBalanceHeader.setText(String.valueOf(newWallet));
                }
                progressDialog.hideDialog();
                com.brarolia.android.utils.BidDialogHelper.showSuccessDialog(SingleDigitActivity.this, v -> finish());
            }

            @Override
            public void onFailure(String error) {
                btnSubmit.setEnabled(true);
                progressDialog.hideDialog();

                // Let the common user status handler deal with known errors
                if (com.brarolia.android.utils.UserStatusHelper.handleCommonError(SingleDigitActivity.this, error)) {
                    return;
                }

                String errorMsg = "Something went wrong: " + error;
                // The "Admin Bet" error gets its own message; every other error is shown with a
                // generic prefix.
                if ("Admin Bet".equals(error)) {
                    errorMsg = "Admin can not place bet.";
                }
                com.brarolia.android.utils.AlertHelper.showCustomAlert(SingleDigitActivity.this, "Sorry!", errorMsg, 0, 0);
            }
        });
    }


    /**
     * Lets the user pick the session, and both mode labels show the choice. For Starline markets
     * it does nothing, so the session stays as StarlineUtil set it.
     */
    private void showTypeDialog(boolean isEasy) {
        if (StarlineUtil.isStarline(marketName)) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_type);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View btnOpen = dialog.findViewById(R.id.btnOpen);
        // With the market already open only the close option remains, and the divider beside the
        // open button is hidden too.
        if (marketStatus == MarketModel.MARKET_OPEN) {
            btnOpen.setVisibility(View.GONE);
            View divider = dialog.findViewById(R.id.viewDivider);
            if (divider != null) divider.setVisibility(View.GONE);
        }

        // selectedType is shared by both modes, so both labels show it.
        btnOpen.setOnClickListener(v -> {
            selectedType = "open";
            tvSelectedType.setText("OPEN");
            tvSelectedTypeSpecial.setText("OPEN");
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnCloseType).setOnClickListener(v -> {
            selectedType = "close";
            tvSelectedType.setText("CLOSE");
            tvSelectedTypeSpecial.setText("CLOSE");
            dialog.dismiss();
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Walks the tree under root and maps each direct child of any GridLayout to its etPoint field.
     * Other ViewGroups are searched recursively, and plain views such as the headers are skipped.
     * Being a HashMap, the result has no set order.
     */
    private Map<View, EditText> findAllSpecialInputs(ViewGroup root) {
        Map<View, EditText> inputs = new HashMap<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof GridLayout) {
                GridLayout grid = (GridLayout) child;
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View item = grid.getChildAt(j);
                    EditText et = item.findViewById(R.id.etPoint);
                    if (et != null) {
                        inputs.put(item, et);
                    }
                }
            } else if (child instanceof ViewGroup) {
                inputs.putAll(findAllSpecialInputs((ViewGroup) child));
            }
        }
        return inputs;
    }

    /**
     * Easy mode counts list rows and sums their points. Special mode counts each non-empty field
     * as a bid but adds only the values parsePoints accepts. For example, fields holding "10" and
     * "20" give 2 bids and 30 points.
     */
    private void updateSummary() {
        int totalPoints = 0, totalBids = 0;
        if (isEasyMode) {
            for (BidModel bid : bidList) totalPoints += bid.getPoints();
            totalBids = bidList.size();
        } else {
            Map<View, EditText> allInputs = findAllSpecialInputs(containerSpecial);
            for (EditText et : allInputs.values()) {
                String amt = et.getText().toString().trim();
                if (!amt.isEmpty()) {
                    Integer points = CommonUtils.parsePoints(amt, et);
                    if (points != null) totalPoints += points;
                    totalBids++;
                }
            }
        }
        tvTotalBids.setText(String.valueOf(totalBids));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }
}
