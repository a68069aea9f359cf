/*
 * Shows the signed-in user's withdrawal requests in a scrolling list, fetched page by page through
 * FirebaseService. onCreate derives the mobile key from the Firebase phone number, wires the
 * RecyclerView to an adapter that shares historyList, and starts the first load. The scroll
 * listener calls loadHistory again when the last item comes into view. loadHistory and its
 * callback share lastVisible as the cursor for the next page, and isLoading and isLastPage as
 * guards, so overlapping fetches and fetches past the end are skipped. An empty first page swaps
 * the list for the empty-state view.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brarolia.android.R;
import com.brarolia.android.adapters.WithdrawFundHistoryAdapter;
import com.brarolia.android.models.WithdrawRequestModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class WithdrawFundHistoryActivity extends BaseActivity {

    private RecyclerView rvWithdrawFundHistory;
    private View llEmptyState;
    private ProgressBar progressBar;
    private WithdrawFundHistoryAdapter adapter;
    /**
     * Owned by this activity but also held by the adapter, so rows are appended here and the
     * adapter is then notified rather than handed a new list.
     */
    private List<WithdrawRequestModel> historyList = new ArrayList<>();
    
    private String mobile;
    /**
     * Cursor passed to the next fetch; null means no page has loaded yet, which is also how the
     * first load is recognised for the progress bar.
     */
    private DocumentSnapshot lastVisible;
    /**
     * isLoading blocks overlapping fetches from repeated scroll events; isLastPage stops all
     * further fetches once a short or empty page arrives.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_fund_history);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.getPhoneNumber() != null) {
            // The key is the phone number with the "+91" prefix and spaces removed, e.g. "+91
            // 12345 67890" becomes "1234567890"; with no user or no phone, mobile stays null and
            // loadHistory does nothing.
            mobile = currentUser.getPhoneNumber().replace("+91", "").replace(" ", "");
        }

        rvWithdrawFundHistory = findViewById(R.id.rvWithdrawFundHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        progressBar = findViewById(R.id.progressBar);

        rvWithdrawFundHistory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WithdrawFundHistoryAdapter(historyList);
        rvWithdrawFundHistory.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Ensure pagination is hidden
        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null) {
            paginationContainer.setVisibility(View.GONE);
        }

        rvWithdrawFundHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last adapter item is on screen, e.g. 10 items, first visible
                    // position 4 and 6 children gives 10 >= 10; the >= 0 check skips the -1
                    // reported when nothing is laid out.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadHistory();
                    }
                }
            }
        });

        loadHistory();
    }

    private void loadHistory() {
        if (mobile == null) return;
        // Set before the asynchronous call so scroll events that arrive during the fetch cannot
        // start a second one.
        isLoading = true;

        // Only show progress on first load
        if (lastVisible == null && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        FirebaseService.getInstance().fetchWithdrawalHistoryPaginated(mobile, lastVisible, new FirebaseService.PaginatedWithdrawCallback() {
            @Override
            public void onWithdrawalsLoaded(List<WithdrawRequestModel> withdrawals, DocumentSnapshot lastDoc) {
                isLoading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                
                // An empty batch ends paging; the empty-state view replaces the list only when
                // nothing was loaded before, so earlier pages stay visible.
                if (withdrawals.isEmpty()) {
                    isLastPage = true;
                    if (historyList.isEmpty()) {
                        rvWithdrawFundHistory.setVisibility(View.GONE);
                        llEmptyState.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                // The cursor advances only for non-empty batches, so the next fetch continues
                // after the last document returned.
                lastVisible = lastDoc;
                historyList.addAll(withdrawals);
                // notifyDataSetChanged rebinds every row, not just the appended ones.
                adapter.notifyDataSetChanged();

                rvWithdrawFundHistory.setVisibility(View.VISIBLE);
                llEmptyState.setVisibility(View.GONE);

                // A batch shorter than 10 is taken as the final page, e.g. 7 rows stop further
                // loads, while exactly 10 allows one more fetch that may come back empty.
                if (withdrawals.size() < 10) {
                    isLastPage = true;
                }
            }

            @Override
            public void onError(Exception e) {
                // lastVisible and isLastPage are left as they were, so scrolling to the end again
                // retries the same page.
                isLoading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("WithdrawHistory", "Error fetching history", e);
                Toast.makeText(WithdrawFundHistoryActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
