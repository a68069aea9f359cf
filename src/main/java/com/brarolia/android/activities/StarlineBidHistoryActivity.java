/*
 * Shows the signed-in user's starline bid history as an endlessly scrolling list, filtered on the
 * device. Pages come from FirebaseService, with lastVisible as the cursor. Every fetched row goes
 * into allBids, and the rows passing the current status and slot filters go into displayedBids,
 * which the adapter shows. Reaching the end of the list, a short filtered list, or a filter change
 * can each call loadBids, guarded by isLoading and isLastPage. The filter dialog lists slot times
 * loaded from the starline markets and passes the choice to applyFilters, which rebuilds
 * displayedBids from allBids.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brarolia.android.R;
import com.brarolia.android.adapters.BidHistoryAdapter;
import com.brarolia.android.adapters.StringCheckboxAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.PlayedBidModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StarlineBidHistoryActivity extends BaseActivity {
    private RecyclerView rvBidHistory;
    private BidHistoryAdapter bidAdapter;
    private View llEmptyState;
    private ProgressBar progressBar;
    /**
     * Filled asynchronously by loadMarketSlots; the filter dialog shows whatever it holds when
     * opened.
     */
    private List<String> marketSlots = new ArrayList<>();
    /**
     * Null means no page has been loaded yet, so the next fetch starts from the first page.
     */
    private DocumentSnapshot lastVisible;
    private List<PlayedBidModel> allBids = new ArrayList<>(); // Stores all fetched bids
    /**
     * The adapter holds this same list object, so it is only changed in place with clear and
     * addAll, never reassigned.
     */
    private List<PlayedBidModel> displayedBids = new ArrayList<>(); // Filtered list for display
    private boolean isLoading = false;
    private boolean isLastPage = false;

    /**
     * An empty set means no filtering on that field.
     */
    private Set<String> selectedStatuses = new HashSet<>();
    private Set<String> selectedSlots = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_bid_history);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        progressBar = findViewById(R.id.progressBar);

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        bidAdapter = new BidHistoryAdapter(displayedBids);
        rvBidHistory.setAdapter(bidAdapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnFilter).setOnClickListener(v -> showFilterDialog());

        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null) paginationContainer.setVisibility(View.GONE); // No next/prev for scrolling

        // Scroll Listener for Pagination
        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Loads when the last item is visible, for example with 10 items, first
                    // visible 6 and 4 on screen, 6+4 >= 10. A position of -1, meaning nothing is
                    // laid out, never triggers.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        loadBids();
                    }
                }
            }
        });

        // Slots and bids load independently, so the filter may open before its slot list arrives.
        loadMarketSlots();
        loadBids();
    }

    private void loadBids() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a user or phone number nothing is fetched, and isLoading stays false.
        if (user == null || user.getPhoneNumber() == null) {
            return;
        }

        isLoading = true;
        // The spinner shows only for the first page; later pages load behind the list.
        if (lastVisible == null && progressBar != null) progressBar.setVisibility(View.VISIBLE);

        FirebaseService.getInstance().fetchStarlineBidHistoryPaginated(user.getPhoneNumber(), lastVisible, new FirebaseService.PaginatedBidCallback() {
            @Override
            public void onBidsLoaded(List<PlayedBidModel> bids, DocumentSnapshot lastDoc) {
                // isLoading is cleared before the finishing check so the flag never stays stuck.
                isLoading = false;
                if (isFinishing()) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);

                // An empty page marks the end. The empty state appears only if nothing is
                // displayed, so already shown rows stay visible.
                if (bids.isEmpty()) {
                    isLastPage = true;
                    if (displayedBids.isEmpty()) {
                        rvBidHistory.setVisibility(View.GONE);
                        llEmptyState.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                // The cursor advances only on a non-empty page.
                lastVisible = lastDoc;

                // Append all new records to master list
                allBids.addAll(bids);

                // Apply existing filters to this new batch
                List<PlayedBidModel> newFiltered = applyFiltersLocally(bids);
                displayedBids.addAll(newFiltered);
                bidAdapter.notifyDataSetChanged();

                if (displayedBids.isEmpty()) {
                    rvBidHistory.setVisibility(View.GONE);
                    llEmptyState.setVisibility(View.VISIBLE);
                } else {
                    rvBidHistory.setVisibility(View.VISIBLE);
                    llEmptyState.setVisibility(View.GONE);
                }

                // If filtered list is too small and more pages exist, load them
                if (displayedBids.size() < 5 && !isLastPage) {
                    loadBids();
                }

                // A page of fewer than 10 rows is taken as the last, for example 7 rows stops
                // further scroll loads.
                if (bids.size() < 10) {
                    isLastPage = true;
                }
            }

            @Override
            public void onError(Exception e) {
                // Clearing isLoading lets the next scroll retry, and since lastVisible is
                // unchanged the same page is requested again.
                isLoading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Toast.makeText(StarlineBidHistoryActivity.this, "Error loading bids", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the displayed list from every row fetched so far. If fewer than 10 match, pages
     * remain and none is loading, another page is requested.
     */
    private void applyFilters(Set<String> statuses, Set<String> slots) {
        // The sets are taken by reference, so selectedSlots becomes the dialog adapter's own
        // selected set.
        this.selectedStatuses = statuses;
        this.selectedSlots = slots;
        
        displayedBids.clear();
        displayedBids.addAll(applyFiltersLocally(allBids));
        bidAdapter.notifyDataSetChanged();

        // Auto-load more pages if filters reduced the list too much
        if (displayedBids.size() < 10 && !isLastPage && !isLoading) {
            loadBids();
        }

        // The empty state shows only once no pages remain; otherwise the list stays visible while
        // more load.
        if (displayedBids.isEmpty() && isLastPage) {
            rvBidHistory.setVisibility(View.GONE);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            rvBidHistory.setVisibility(View.VISIBLE);
            llEmptyState.setVisibility(View.GONE);
        }
    }

    private List<PlayedBidModel> applyFiltersLocally(List<PlayedBidModel> bids) {
        List<PlayedBidModel> filtered = new ArrayList<>();
        for (PlayedBidModel bid : bids) {
            String result = bid.getResult();
            // A missing or blank result counts as "pending", so it matches the pending box.
            if (result == null || result.isEmpty()) result = "pending";

            // Results are lowercased before matching the fixed keys, so "Win" matches "win".
            boolean matchStatus = selectedStatuses.isEmpty() || selectedStatuses.contains(result.toLowerCase());
            
            // The slot filter is an exact string match between the bid's game type and the
            // formatted open times of the markets.
            boolean matchSlot = selectedSlots.isEmpty() || selectedSlots.contains(bid.getGameType());
            
            if (matchStatus && matchSlot) {
                filtered.add(bid);
            }
        }
        return filtered;
    }

    private void loadMarketSlots() {
        FirebaseService.getInstance().fetchStarlineMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                marketSlots.clear();
                for (MarketModel m : markets) {
                    // The formatted open time of each market becomes one selectable slot.
                    marketSlots.add(m.getOpen_time_formatted());
                }
            }
            @Override
            public void onError(Exception e) {
                // A failure is only logged, so the dialog's slot list stays empty.
                Log.e("StarlineBidHistory", "Error loading slots", e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showFilterDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter_starline);
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CheckBox cbWin = dialog.findViewById(R.id.cbWin);
        CheckBox cbLoose = dialog.findViewById(R.id.cbLoose);
        CheckBox cbPending = dialog.findViewById(R.id.cbPending);
        // The dialog opens on the filters in force, so applying it again keeps them
        cbWin.setChecked(selectedStatuses.contains("win"));
        cbLoose.setChecked(selectedStatuses.contains("lose"));
        cbPending.setChecked(selectedStatuses.contains("pending"));
        RecyclerView rvSlotFilter = dialog.findViewById(R.id.rvSlotFilter);
        rvSlotFilter.setLayoutManager(new LinearLayoutManager(this));
        StringCheckboxAdapter slotAdapter = new StringCheckboxAdapter(marketSlots);
        // Preselects the slots already in force.
        slotAdapter.getSelectedItems().addAll(selectedSlots);
        rvSlotFilter.setAdapter(slotAdapter);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnApply = dialog.findViewById(R.id.btnApplyFilter);

        // Cancel leaves the current filters unchanged.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnApply.setOnClickListener(v -> {
            // A fresh set is built on each apply, so unchecking every box clears the status
            // filter.
            Set<String> statuses = new HashSet<>();
            if (cbWin.isChecked()) statuses.add("win");
            if (cbLoose.isChecked()) statuses.add("lose");
            if (cbPending.isChecked()) statuses.add("pending");

            applyFilters(statuses, slotAdapter.getSelectedItems());
            dialog.dismiss();
        });

        dialog.show();
    }
}
