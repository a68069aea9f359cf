/*
 * Shows the signed-in user's bid history as a list that loads more pages as it scrolls, fetched
 * from FirebaseService using the user's phone number. Each fetched page is appended to allBids,
 * and only the bids that pass the current game-type, status and market filters are appended to
 * displayedBids, which the adapter renders. Applying the filter dialog replaces the three filter
 * sets and re-filters every bid fetched so far. Both a page load and a filter change can start
 * another fetch when too few results show. The isLoading and isLastPage flags keep requests from
 * overlapping or continuing past the end, and markets are loaded once to fill the dialog's
 * checklist.
 */
package com.brarolia.android.activities;

import android.app.Dialog;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brarolia.android.R;
import com.brarolia.android.adapters.BidHistoryAdapter;
import com.brarolia.android.adapters.MarketCheckboxAdapter;
import com.brarolia.android.models.MarketModel;
import com.brarolia.android.models.PlayedBidModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BidHistoryActivity extends BaseActivity {

    private RecyclerView rvBidHistory;
    private View llEmptyState;
    private ProgressBar progressBar;
    private BidHistoryAdapter bidAdapter;

    private List<MarketModel> marketList = new ArrayList<>();

    // Data management
    private List<PlayedBidModel> allBids = new ArrayList<>();
    /**
     * This is the same list instance handed to the adapter, so it must only be changed in place
     * with clear and addAll; reassigning it would leave the adapter showing a stale list.
     */
    private List<PlayedBidModel> displayedBids = new ArrayList<>();

    // Pagination state
    private DocumentSnapshot lastVisible;
    /**
     * Set before each fetch and cleared in both callbacks; the scroll listener and applyFilters
     * skip fetching while it is true.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;

    // Filter state
    private Set<String> selectedGameTypes = new HashSet<>(); // "open", "close"
    private Set<String> selectedStatuses = new HashSet<>(); // "win", "lose", "pending"
    /**
     * Compared with bid.getMarket() exactly as stored, without the lowercasing applied to game
     * type and status.
     */
    private Set<String> selectedMarkets = new HashSet<>(); // market names

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_history);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        progressBar = findViewById(R.id.progressBar);

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        bidAdapter = new BidHistoryAdapter(displayedBids);
        rvBidHistory.setAdapter(bidAdapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnFilter).setOnClickListener(v -> showFilterDialog());

        // Hide pagination buttons if they still exist in layout
        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null) {
            paginationContainer.setVisibility(View.GONE);
        }

        // Scroll Listener
        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (manager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = manager.getChildCount();
                    int totalItemCount = manager.getItemCount();
                    int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();

                    // Fires once the last item is on screen. For example, 4 visible children
                    // starting at position 6 of 10 gives 10 >= 10, so the next page loads. The
                    // position check excludes -1, which is returned when no item is visible.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadBids();
                    }
                }
            }
        });

        loadMarkets();
        loadBids();
    }

    private void loadBids() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a phone number nothing is fetched and isLoading stays false.
        if (user == null || user.getPhoneNumber() == null)
            return;

        isLoading = true;
        if (lastVisible == null && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Fetch next page, filter locally
        FirebaseService.getInstance().fetchBidHistoryPaginated(
                user.getPhoneNumber(),
                lastVisible,
                new FirebaseService.PaginatedBidCallback() {
                    @Override
                    public void onBidsLoaded(List<PlayedBidModel> bids, DocumentSnapshot lastDoc) {
                        isLoading = false;
                        // isLoading is reset before the finishing check, so a late callback never
                        // leaves the flag stuck.
                        if (isFinishing())
                            return;
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        // An empty page marks the end of the data. The empty state appears only if
                        // nothing has been displayed so far.
                        if (bids.isEmpty()) {
                            isLastPage = true;
                            if (displayedBids.isEmpty()) {
                                rvBidHistory.setVisibility(View.GONE);
                                llEmptyState.setVisibility(View.VISIBLE);
                            }
                            return;
                        }

                        lastVisible = lastDoc;
                        allBids.addAll(bids);

                        // Apply current filters to the NEW batch and add to displayed list
                        displayedBids.addAll(applyFiltersLocally(bids));
                        bidAdapter.notifyDataSetChanged();

                        if (displayedBids.isEmpty()) {
                            rvBidHistory.setVisibility(View.GONE);
                            llEmptyState.setVisibility(View.VISIBLE);
                        } else {
                            rvBidHistory.setVisibility(View.VISIBLE);
                            llEmptyState.setVisibility(View.GONE);
                        }

                        // If the filters left too few results and there are more pages, fetch next page.
                        if (displayedBids.size() < 5 && !isLastPage) {
                            loadBids();
                        }

                        // A page shorter than 10 is taken as the final page, which stops the
                        // scroll listener from requesting more.
                        if (bids.size() < 10)
                            isLastPage = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        isLoading = false;
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        Toast.makeText(BidHistoryActivity.this, "Error loading bids", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private List<PlayedBidModel> applyFiltersLocally(List<PlayedBidModel> bids) {
        List<PlayedBidModel> filtered = new ArrayList<>();
        for (PlayedBidModel bid : bids) {
            // The bid's game type is lowercased so it matches the lowercase values the dialog puts
            // in the set.
            boolean matchGameType = selectedGameTypes.isEmpty()
                    || selectedGameTypes.contains(bid.getGameType().toLowerCase());

            // Normalize status from model to lowercase for matching
            String status = bid.getResult();
            // A null or empty result counts as "pending", so the Pending checkbox selects bids
            // that have no result yet.
            if (status == null || status.isEmpty())
                status = "pending";

            boolean matchStatus = selectedStatuses.isEmpty() || selectedStatuses.contains(status.toLowerCase());

            boolean matchMarket = selectedMarkets.isEmpty() || selectedMarkets.contains(bid.getMarket());

            if (matchGameType && matchStatus && matchMarket) {
                filtered.add(bid);
            }
        }
        return filtered;
    }

    /**
     * The sets are stored by reference. The markets set is the one owned by the dialog's adapter.
     */
    private void applyFilters(Set<String> gameTypes, Set<String> statuses, Set<String> markets) {
        this.selectedGameTypes = gameTypes;
        this.selectedStatuses = statuses;
        this.selectedMarkets = markets;

        // Re-filter EVERYTHING from allBids
        displayedBids.clear();
        // Rebuilds the view from every fetched bid, so loosening a filter brings back bids hidden
        // earlier without a refetch.
        displayedBids.addAll(applyFiltersLocally(allBids));
        bidAdapter.notifyDataSetChanged();

        // If we have fewer than one page (10) results and not at end, fetch more.
        if (displayedBids.size() < 10 && !isLastPage && !isLoading) {
            loadBids();
        }

        // The empty state shows only when no more pages exist. Otherwise the list stays visible
        // while a fetch may still add matches.
        if (displayedBids.isEmpty() && isLastPage) {
            rvBidHistory.setVisibility(View.GONE);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            rvBidHistory.setVisibility(View.VISIBLE);
            llEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * The result only fills marketList for the filter dialog. An empty result keeps the dialog
     * from opening.
     */
    private void loadMarkets() {
        FirebaseService.getInstance().fetchMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                Log.d("BidHistory", "Markets loaded: " + markets.size());
                marketList.clear();
                marketList.addAll(markets);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(BidHistoryActivity.this, "Error loading markets", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showFilterDialog() {
        // The dialog needs the market list to build its checklist, so it will not open before
        // markets arrive.
        if (marketList.isEmpty()) {
            Toast.makeText(this, "Loading markets, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter_type);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the layout's own background and shape show.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        CheckBox cbOpen = dialog.findViewById(R.id.cbOpen); // Bet Type
        CheckBox cbClose = dialog.findViewById(R.id.cbClose);

        CheckBox cbWin = dialog.findViewById(R.id.cbWin); // Status
        CheckBox cbLoose = dialog.findViewById(R.id.cbLoose);
        CheckBox cbPending = dialog.findViewById(R.id.cbPending);

        // The dialog opens on the filters in force, so applying it again keeps them
        cbOpen.setChecked(selectedGameTypes.contains("open"));
        cbClose.setChecked(selectedGameTypes.contains("close"));
        cbWin.setChecked(selectedStatuses.contains("win"));
        cbLoose.setChecked(selectedStatuses.contains("lose"));
        cbPending.setChecked(selectedStatuses.contains("pending"));

        RecyclerView rvMarketFilter = dialog.findViewById(R.id.rvMarketFilter);

        rvMarketFilter.setLayoutManager(new LinearLayoutManager(this));
        MarketCheckboxAdapter adapter = new MarketCheckboxAdapter(marketList);
        // Pre-checks the markets already in force, so the dialog opens on the current filter.
        adapter.getSelectedMarkets().addAll(selectedMarkets);
        rvMarketFilter.setAdapter(adapter);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnApply = dialog.findViewById(R.id.btnApplyFilter);

        // Listeners
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Builds fresh game-type and status sets on each apply, so the sets replaced in
        // applyFilters are never changed in place.
        btnApply.setOnClickListener(v -> {
            // Collect Game Types
            Set<String> gameTypes = new HashSet<>();
            if (cbOpen.isChecked())
                gameTypes.add("open");
            if (cbClose.isChecked())
                gameTypes.add("close");

            // Collect Statuses
            Set<String> statuses = new HashSet<>();
            if (cbWin.isChecked())
                statuses.add("win");
            if (cbLoose.isChecked())
                statuses.add("lose");
            if (cbPending.isChecked())
                statuses.add("pending");

            // Collect Markets
            Set<String> markets = adapter.getSelectedMarkets();

            // Apply
            applyFilters(gameTypes, statuses, markets);
            dialog.dismiss();
        });

        dialog.show();
    }
}
