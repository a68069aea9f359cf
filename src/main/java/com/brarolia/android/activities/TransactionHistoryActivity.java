/*
 * Lists the signed-in user's transactions, loading them in pages as the list scrolls.
 * loadTransactions requests the page after the cursor lastVisible and appends the results. The
 * scroll listener calls it again when the last row comes into view. isLoading blocks overlapping
 * requests, and isLastPage stops further requests once an empty or short page arrives. Together
 * with lastVisible, these fields carry the paging state from one call to the next.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brarolia.android.R;
import com.brarolia.android.adapters.TransactionAdapter;
import com.brarolia.android.models.TransactionModel;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryActivity extends BaseActivity {

    private RecyclerView rvTransactions;
    private List<TransactionModel> transactionList = new ArrayList<>();
    private TransactionAdapter adapter;

    private ShimmerFrameLayout shimmerView;
    private ProgressBar progressBar;

    /**
     * Firestore cursor for the last document of the most recent non-empty page. Null means nothing
     * has loaded yet; that both selects the first page and turns on the full-screen loading
     * indicators.
     */
    private DocumentSnapshot lastVisible;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        rvTransactions = findViewById(R.id.rvTransactions);
        shimmerView = findViewById(R.id.shimmerView);
        progressBar = findViewById(R.id.progressBar);

        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransactionAdapter(transactionList);
        rvTransactions.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        
        // Kept hidden; further pages come from the scroll listener below rather than from page
        // controls.
        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null) {
            paginationContainer.setVisibility(View.GONE);
        }

        rvTransactions.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is visible. For example, with 10 items, 6 rows on
                    // screen and the first visible at position 4, 6 + 4 >= 10 triggers a load. The
                    // position check skips the -1 that findFirstVisibleItemPosition returns when
                    // no item is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadTransactions();
                    }
                }
            }
        });

        loadTransactions();
    }

    private void loadTransactions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // Set before the request so further scroll events cannot start a second request for
            // the same cursor.
            isLoading = true;
            if (lastVisible == null) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                if (shimmerView != null) {
                    shimmerView.setVisibility(View.VISIBLE);
                    shimmerView.startShimmer();
                }
            }
            String mobile = user.getPhoneNumber();
            com.brarolia.android.services.FirebaseService.getInstance().fetchTransactionsPaginated(mobile, lastVisible, new com.brarolia.android.services.FirebaseService.PaginatedTransactionCallback() {
                @Override
                public void onTransactionsLoaded(List<TransactionModel> transactions, DocumentSnapshot lastDoc) {
                    // Cleared before the isFinishing check, so the flag is reset even when the
                    // result is thrown away.
                    isLoading = false;
                    if (isFinishing()) return;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (shimmerView != null && shimmerView.getVisibility() == View.VISIBLE) {
                        shimmerView.stopShimmer();
                        shimmerView.setVisibility(View.GONE);
                    }
                    rvTransactions.setVisibility(View.VISIBLE);

                    // An empty page ends paging. The "No transactions found" toast appears only
                    // when nothing at all has been loaded.
                    if (transactions.isEmpty()) {
                        isLastPage = true;
                        if (transactionList.isEmpty()) {
                            Toast.makeText(TransactionHistoryActivity.this, "No transactions found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The cursor advances only on a non-empty page, so it always points at the
                        // last document actually shown.
                        lastVisible = lastDoc;
                        transactionList.addAll(transactions);
                        adapter.notifyDataSetChanged();

                        // A page with fewer than 10 items is taken as the final one, and no
                        // further request follows it.
                        if (transactions.size() < 10) {
                            isLastPage = true;
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // isLastPage is left unchanged on failure, so scrolling to the end again
                    // retries from the same cursor.
                    isLoading = false;
                    if (isFinishing()) return;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (shimmerView != null && shimmerView.getVisibility() == View.VISIBLE) {
                        shimmerView.stopShimmer();
                        shimmerView.setVisibility(View.GONE);
                    }
                    rvTransactions.setVisibility(View.VISIBLE);
                    android.widget.Toast.makeText(TransactionHistoryActivity.this, "Error: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Without a signed-in phone number no request is made, isLoading stays false and the
            // list stays empty.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (shimmerView != null) {
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);
            }
            android.widget.Toast.makeText(this, "User session not found. Please login again.", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
