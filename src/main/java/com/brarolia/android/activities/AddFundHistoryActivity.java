/*
 * Shows the signed-in user's add-fund transactions as a list that loads more as it scrolls.
 * onCreate builds a mobile number from the Firebase phone number, connects the RecyclerView to an
 * adapter that shares historyList, and requests the first page. A scroll listener requests further
 * pages once the last item comes into view. Each page comes from
 * FirebaseService.fetchTransactionsPaginated, limited to three payment modes and continued from
 * the last document seen, and is appended to the shared list. isLoading and isLastPage gate the
 * listener so requests run one at a time and stop after the final page.
 */
package com.brarolia.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.brarolia.android.R;
import com.brarolia.android.adapters.AddFundHistoryAdapter;
import com.brarolia.android.models.TransactionModel;
import com.brarolia.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddFundHistoryActivity extends BaseActivity {

    private RecyclerView rvAddFundHistory;
    private AddFundHistoryAdapter adapter;
    private View llEmptyState;
    private ProgressBar progressBar;
    /**
     * Owned by this activity but read by the adapter; items are only ever appended here, after
     * which the adapter is told to redraw.
     */
    private List<TransactionModel> historyList = new ArrayList<>();
    private String mobile;

    /**
     * Cursor for the next page; null means no page has loaded yet, which also decides whether the
     * progress bar is shown.
     */
    private DocumentSnapshot lastVisible;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_history);


        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getPhoneNumber() != null) {
            // Strips the +91 prefix and spaces, so "+91 12345 67890" becomes "1234567890"; with no
            // phone number, mobile stays null and loadHistory does nothing.
            mobile = user.getPhoneNumber().replace("+91", "").replace(" ", "");
        }

        rvAddFundHistory = findViewById(R.id.rvAddFundHistory);
        llEmptyState = findViewById(R.id.llEmptyState);
        progressBar = findViewById(R.id.progressBar);

        rvAddFundHistory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddFundHistoryAdapter(historyList);
        rvAddFundHistory.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        
        // Hide pagination controls; more items load on scroll instead
        View paginationContainer = findViewById(R.id.paginationContainer);
        if (paginationContainer != null) paginationContainer.setVisibility(View.GONE);
        
        rvAddFundHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is on screen: with 5 children, first visible
                    // position 15 and 20 items, 5 + 15 >= 20 triggers a load; the non-negative
                    // check skips the -1 position reported when nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadHistory();
                    }
                }
            }
        });

        loadHistory();
    }

    private void loadHistory() {
        // Without a number no query is made, so neither the list nor the empty state changes from
        // the layout's defaults.
        if (mobile == null) return;
        
        isLoading = true;
        // The spinner appears only for the first page; later pages load beneath the rows already
        // shown.
        if (lastVisible == null && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        List<String> modes = Arrays.asList("Gateway", "UPI GATEWAY", "Manually");

        FirebaseService.getInstance().fetchTransactionsPaginated(mobile, modes, lastVisible, new FirebaseService.PaginatedTransactionCallback() {
            @Override
            public void onTransactionsLoaded(List<TransactionModel> transactions, DocumentSnapshot lastDoc) {
                isLoading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);

                if (!transactions.isEmpty()) {
                    historyList.addAll(transactions);
                    lastVisible = lastDoc;
                    rvAddFundHistory.setVisibility(View.VISIBLE);
                    llEmptyState.setVisibility(View.GONE);
                    
                    // A page shorter than 10 items is taken as the last one, so the scroll
                    // listener stops asking for more.
                    if (transactions.size() < 10) {
                        isLastPage = true;
                    }
                } else {
                    isLastPage = true;
                    // The empty state appears only when nothing was ever loaded; an empty later
                    // page keeps the existing rows.
                    if (historyList.isEmpty()) {
                        rvAddFundHistory.setVisibility(View.GONE);
                        llEmptyState.setVisibility(View.VISIBLE);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                // Clearing isLoading while lastVisible is unchanged lets the next scroll request
                // the same page again.
                isLoading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("AddFundHistory", "Error fetching history", e);
                Toast.makeText(AddFundHistoryActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
