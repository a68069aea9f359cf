/*
 * A funds menu with five option rows, each an included layout holding a title, a subtitle and an
 * icon. onCreate passes each row's id and resources to setupOption, which fills the row and
 * decides on click which screen to open by comparing the row's title with the string resources.
 */
package com.brarolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.android.R;

public class FundsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        setupOption(R.id.itemAddFund, getString(R.string.add_fund_title), getString(R.string.add_fund_desc), R.drawable.ic_rupee);
        setupOption(R.id.itemWithdrawFund, getString(R.string.withdraw_fund_title), getString(R.string.withdraw_fund_desc), R.drawable.ic_withdraw);
        setupOption(R.id.itemBankDetail, getString(R.string.bank_detail_title), getString(R.string.bank_detail_desc), R.drawable.ic_account_balance);
        setupOption(R.id.itemAddFundHistory, getString(R.string.add_fund_history_title), getString(R.string.add_fund_history_desc), R.drawable.ic_history_white);
        setupOption(R.id.itemWithdrawFundHistory, getString(R.string.withdraw_fund_history_title), getString(R.string.withdraw_fund_history_desc), R.drawable.ic_history_white);
    }

    /**
     * Expects viewId to point to a layout containing tvOptionTitle, tvOptionSubtitle and
     * ivOptionIcon; otherwise one of the set calls below fails on a null view.
     */
    private void setupOption(int viewId, String title, String subtitle, int iconRes) {
        View view = findViewById(viewId);
        TextView tvTitle = view.findViewById(R.id.tvOptionTitle);
        TextView tvSubtitle = view.findViewById(R.id.tvOptionSubtitle);
        ImageView ivIcon = view.findViewById(R.id.ivOptionIcon);

        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
        ivIcon.setImageResource(iconRes);

        // Routing depends on the title text, not on viewId, so the first branch whose string
        // matches wins. A title matching none of the branches only shows a toast.
        view.setOnClickListener(v -> {
            if (title.equals(getString(R.string.add_fund_title))) {
                startActivity(new Intent(this, AddFundActivity.class));
            } else if (title.equals(getString(R.string.withdraw_fund_title))) {
                startActivity(new Intent(this, WithdrawActivity.class));
            } else if (title.equals(getString(R.string.bank_detail_title))) {
                startActivity(new Intent(this, BankDetailsActivity.class));
            } else if (title.equals(getString(R.string.add_fund_history_title))) {
                startActivity(new Intent(this, AddFundHistoryActivity.class));
            } else if (title.equals(getString(R.string.withdraw_fund_history_title))) {
                startActivity(new Intent(this, WithdrawFundHistoryActivity.class));
            } else {
                Toast.makeText(this, title + " clicked", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
