/*
 * Shows the signed-in user's jackpot bids as a list that loads more pages while the user scrolls.
 * Pages come from FirebaseService, keyed by phone number and a cursor document. Each page is
 * appended unfiltered to allBids, and the part that passes the status and slot filters is appended
 * to displayedBids, the list handed to the adapter. Changing filters rebuilds displayedBids from
 * allBids. The isLoading and isLastPage flags control when the scroll listener, the filter dialog
 * and the auto-load for short results may start another fetch. Market open times loaded at startup
 * supply the slot choices in the filter dialog.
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

public class JackpotBidHistoryActivity extends BaseActivity {
    private RecyclerView rvBidHistory;
    private View llEmptyState;
    private ProgressBar progressBar;
    private BidHistoryAdapter bidAdapter;

    // Pagination State
    private DocumentSnapshot lastVisible;
    /**
     * Every bid fetched so far, unfiltered and in arrival order; applyFilters rebuilds the visible
     * list from it, so bids that an earlier filter hid can show again.
     */
    private List<PlayedBidModel> allBids = new ArrayList<>();
    /**
     * Formatted open times of jackpot markets, offered as slot checkboxes and compared against
     * each bid's game type when filtering.
     */
    private List<String> marketSlots = new ArrayList<>();

    /**
     * Changed only in place (cleared or appended, then notifyDataSetChanged), since this is the
     * instance given to the adapter in onCreate.
     */
    private List<PlayedBidModel> displayedBids = new ArrayList<>();
    /**
     * True while a page request is in flight; stops the scroll listener and applyFilters from
     * sending a second request with the same cursor.
     */
    private boolean isLoading = false;
    /**
     * Set once a page arrives empty or with fewer than 10 bids; after that no further fetch
     * starts.
     */
    private boolean isLastPage = false;

    // Filter State
    private Set<String> selectedStatuses = new HashSet<>();
    /**
     * An empty set means no slot filter, so every slot matches; selectedStatuses follows the same
     * rule.
     */
    private Set<String> selectedSlots = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_bid_history);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        progressBar = findViewById(R.id.progressBar);

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        // Init Adapter with empty list
        bidAdapter = new BidHistoryAdapter(displayedBids);
        rvBidHistory.setAdapter(bidAdapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnFilter).setOnClickListener(v -> showFilterDialog());

        // Hide the pagination footer; more bids are loaded while scrolling
        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null)
            paginationContainer.setVisibility(View.GONE);

        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // No fetch while one is running or after the last page.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is on screen: with 10 items, first visible 6 and 4
                    // visible, 6 + 4 >= 10. The second test skips the -1 the manager reports when
                    // nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadBids();
                    }
                }
            }
        });

        // Slots load alongside the first page; a filter dialog opened before they arrive lists no
        // slots.
        loadMarketSlots();
        loadBids();
    }

    private void loadBids() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Bids are looked up by phone number, so without a signed-in user who has one nothing
        // loads and isLoading stays false.
        if (user == null || user.getPhoneNumber() == null)
            return;

        isLoading = true;
        // Spinner only for the first page (no cursor yet); later pages load without it.
        if (lastVisible == null && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        FirebaseService.getInstance().fetchJackpotBidHistoryPaginated(
                user.getPhoneNumber(),
                lastVisible,
                new FirebaseService.PaginatedBidCallback() {
                    @Override
                    public void onBidsLoaded(List<PlayedBidModel> bids, DocumentSnapshot lastDoc) {
                        isLoading = false;
                        // isLoading is cleared before this check so the flag is reset even when
                        // the activity is closing.
                        if (isFinishing())
                            return;
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        // An empty page ends paging; the empty state appears only if nothing is
                        // already shown, so earlier rows stay visible.
                        if (bids.isEmpty()) {
                            isLastPage = true;
                            if (displayedBids.isEmpty()) {
                                rvBidHistory.setVisibility(View.GONE);
                                llEmptyState.setVisibility(View.VISIBLE);
                            }
                            return;
                        }

                        // Advance the cursor so the next request starts after this page.
                        lastVisible = lastDoc;
                        allBids.addAll(bids); // Unfiltered data, used when filters change

                        // Apply the current filters to the newly loaded bids
                        displayedBids.addAll(applyFiltersLocally(bids));
                        bidAdapter.notifyDataSetChanged();

                        if (displayedBids.isEmpty()) {
                            rvBidHistory.setVisibility(View.GONE);
                            llEmptyState.setVisibility(View.VISIBLE);
                        } else {
                            rvBidHistory.setVisibility(View.VISIBLE);
                            llEmptyState.setVisibility(View.GONE);
                        }

                        // If filtered result is too small and we have more data, auto-load more
                        if (displayedBids.size() < 5 && !isLastPage) {
                            loadBids();
                        }

                        // This test runs after the auto-load above, so a short page can still
                        // start one more request. Example: 7 bids with 3 matches gives a size of
                        // 3, below 5, so loadBids runs, and then isLastPage is set because 7 < 10.
                        if (bids.size() < 10) {
                            isLastPage = true;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Cursor and isLastPage are left as they were, so the next scroll to the
                        // end asks for the same page again.
                        isLoading = false;
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        Toast.makeText(JackpotBidHistoryActivity.this, "Error loading bids", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns, in their original order, the bids that pass both filters. A null or empty result
     * counts as "pending" and the status is lowercased before lookup, while the game type must
     * equal a slot exactly. Example: statuses {win}, no slots: a bid with result "Win" passes, and
     * one with a null result becomes "pending" and is dropped.
     */
    private List<PlayedBidModel> applyFiltersLocally(List<PlayedBidModel> bids) {
        List<PlayedBidModel> filtered = new ArrayList<>();
        for (PlayedBidModel bid : bids) {
            String status = bid.getResult();
            if (status == null || status.isEmpty())
                status = "pending";

            // Check Status
            boolean matchStatus = selectedStatuses.isEmpty() || selectedStatuses.contains(status.toLowerCase());

            // Check Slot
            boolean matchSlot = selectedSlots.isEmpty() || selectedSlots.contains(bid.getGameType());

            if (matchStatus && matchSlot) {
                filtered.add(bid);
            }
        }
        return filtered;
    }

    /**
     * Stores the given set references as the current filters, then re-filters everything loaded so
     * far.
     */
    private void applyFilters(Set<String> statuses, Set<String> slots) {
        this.selectedStatuses = statuses;
        this.selectedSlots = slots;

        // Re-filter from all loaded raw data so that removed filters show bids again
        displayedBids.clear();
        displayedBids.addAll(applyFiltersLocally(allBids));
        bidAdapter.notifyDataSetChanged();

        // If filter results in tiny list but there is more data, fetch more, unless a fetch is
        // already running (its page is filtered with the new sets when it arrives)
        if (displayedBids.size() < 10 && !isLastPage && !isLoading) {
            loadBids();
        }

        // The empty state is shown only when no more pages can come; while more may load, the list
        // stays visible even if it has no rows.
        if (displayedBids.isEmpty() && isLastPage) {
            rvBidHistory.setVisibility(View.GONE);
            llEmptyState.setVisibility(View.VISIBLE);
        } else {
            rvBidHistory.setVisibility(View.VISIBLE);
            llEmptyState.setVisibility(View.GONE);
        }
    }

    private void loadMarketSlots() {
        FirebaseService.getInstance().fetchJackpotMarkets(new FirebaseService.MarketCallback() {
            @Override
            public void onMarketsLoaded(List<MarketModel> markets) {
                // Cleared first so a repeated load replaces the slots instead of adding
                // duplicates.
                marketSlots.clear();
                for (MarketModel m : markets) {
                    // A bid matches a slot only when its game type equals one of these strings
                    // exactly.
                    marketSlots.add(m.getOpen_time_formatted());
                }
            }

            @Override
            public void onError(Exception e) {
                // Only logged; the dialog then offers no slots, and any slot filter already chosen
                // stays in force.
                Log.e("JackpotBidHistory", "Error loading slots", e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The slot list reflects marketSlots when the dialog opens. If markets have not loaded yet, it
     * is empty. Checkboxes open on the filters in force, so applying again keeps them.
     */
    private void showFilterDialog() {
        // Reuses the Starline filter layout
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter_starline);
        if (dialog.getWindow() != null) {
            // Full width and content height, with a transparent window so the layout's own
            // background shape shows.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CheckBox cbWin = dialog.findViewById(R.id.cbWin);
        CheckBox cbLoose = dialog.findViewById(R.id.cbLoose);
        CheckBox cbPending = dialog.findViewById(R.id.cbPending);
        // Checkboxes start from the current filters; "lose" is the value stored for cbLoose.
        cbWin.setChecked(selectedStatuses.contains("win"));
        cbLoose.setChecked(selectedStatuses.contains("lose"));
        cbPending.setChecked(selectedStatuses.contains("pending"));

        RecyclerView rvSlotFilter = dialog.findViewById(R.id.rvSlotFilter);
        rvSlotFilter.setLayoutManager(new LinearLayoutManager(this));
        StringCheckboxAdapter adapter = new StringCheckboxAdapter(marketSlots);
        adapter.getSelectedItems().addAll(selectedSlots);
        rvSlotFilter.setAdapter(adapter);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnApply = dialog.findViewById(R.id.btnApplyFilter);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnApply.setOnClickListener(v -> {
            Set<String> statuses = new HashSet<>();
            if (cbWin.isChecked())
                statuses.add("win");
            if (cbLoose.isChecked())
                statuses.add("lose");
            if (cbPending.isChecked())
                statuses.add("pending");

            // The adapter's selection set becomes the new slot filter as it is.
            Set<String> slots = adapter.getSelectedItems();

            applyFilters(statuses, slots);
            dialog.dismiss();
        });

        dialog.show();

    }
}
