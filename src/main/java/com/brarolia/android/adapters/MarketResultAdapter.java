/*
 * Adapts a list of MarketResultModel rows to item_market_result views, with two text fields per
 * row. Binding copies getMarketName and getResult straight into the TextViews, with no formatting
 * of its own. The count and each bind read the caller's list directly.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.MarketResultModel;

import java.util.List;

/**
 * One row per market: its name (the slot time) and its formatted result. The list is kept by
 * reference, since callers change it in place and then notify.
 */
public class MarketResultAdapter extends RecyclerView.Adapter<MarketResultAdapter.ViewHolder> {

    private List<MarketResultModel> resultList;

    public MarketResultAdapter(List<MarketResultModel> resultList) {
        this.resultList = resultList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_market_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // RecyclerView passes positions below getItemCount, so get stays in range as long as the
        // list is not shrunk without a notify.
        MarketResultModel model = resultList.get(position);
        holder.tvMarketName.setText(model.getMarketName());
        holder.tvResult.setText(model.getResult());
    }

    @Override
    public int getItemCount() {
        return resultList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMarketName, tvResult;

        /**
         * Views are looked up once per holder and reused across every later bind.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMarketName = itemView.findViewById(R.id.tvMarketName);
            tvResult = itemView.findViewById(R.id.tvResult);
        }
    }
}
