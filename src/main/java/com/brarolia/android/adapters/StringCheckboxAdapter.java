/*
 * Renders each string as a checkbox and keeps the checked ones in a set keyed by the string
 * itself. Binding restores a box's state from the set, then attaches a listener that adds or
 * removes that row's string. Because the key is the text, duplicate strings share one checked
 * state.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-select list of strings. Selection is kept in the adapter, not in the views, so it survives
 * recycling.
 */
public class StringCheckboxAdapter extends RecyclerView.Adapter<StringCheckboxAdapter.ViewHolder> {

    private List<String> items;
    private Set<String> selectedItems = new HashSet<>();

    public StringCheckboxAdapter(List<String> items) {
        this.items = items;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect what later binds
     * show.
     */
    public Set<String> getSelectedItems() {
        return selectedItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_string_checkbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item = items.get(position);
        holder.checkBox.setText(item);

        // The old listener is removed first, so setChecked on a recycled holder does not change
        // the previous item's state.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedItems.contains(item));
        // The lambda captures this row's item, so a later tap toggles the string bound now, not
        // one from an earlier bind of this holder.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cbItem);
        }
    }
}
