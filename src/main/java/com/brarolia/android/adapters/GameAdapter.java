/*
 * Lists game types, each row showing a localized name and an icon chosen by keywords in the raw
 * game name. A row tap passes that row's GameModel to the listener given at construction.
 */
package com.brarolia.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarolia.android.R;
import com.brarolia.android.models.GameModel;
import com.brarolia.android.utils.CommonUtils;

import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<GameAdapter.ViewHolder> {
    /**
     * Held by reference; the adapter reads it on each bind and count but never changes it.
     */
    private List<GameModel> gameList;
    private OnGameClickListener listener;

    public interface OnGameClickListener {
        void onGameClick(GameModel game);
    }

    public GameAdapter(List<GameModel> gameList, OnGameClickListener listener) {
        this.gameList = gameList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GameModel game = gameList.get(position);
        // The label shown is localized, but the icon choice below still matches on the raw name
        // from the model.
        holder.tvName.setText(CommonUtils.getLocalizedGameName(holder.itemView.getContext(), game.getName()));
        
        // Matches are substrings of the lowercased raw name, tested top to bottom, and the first
        // hit wins. For example "Triple Pana" lowercases to "triple pana", misses "single pana"
        // and "double pana", and gets the triple icon.
        String gameName = game.getName().toLowerCase();
        if (gameName.contains("single digit")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_single_digit);
        } else if (gameName.contains("single pana")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_pana);
        } else if (gameName.contains("double pana")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_double_pana);
        } else if (gameName.contains("triple pana")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_triple_pana);
        } else if (gameName.contains("pana family")) {
            // "pana family" shares the double pana icon.
            holder.ivIcon.setImageResource(R.drawable.ic_game_double_pana);
        } else if (gameName.contains("sp dp tp")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_sp_dp_tp);
        } else if (gameName.contains("two digit")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_two_digit);
        } else if (gameName.contains("motor")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_motor);
        } else if (gameName.contains("odd even")) {
            holder.ivIcon.setImageResource(R.drawable.ic_game_odd_even);
        } else {
            // Names matching no keyword get the single digit icon, the same as the first case.
            holder.ivIcon.setImageResource(R.drawable.ic_game_single_digit);
        }

        holder.itemView.setOnClickListener(v -> {
            // A null listener is allowed; taps are then ignored.
            if (listener != null) listener.onGameClick(game);
        });
    }

    @Override
    public int getItemCount() {
        return gameList.size();
    }

    /**
     * Caches the name and icon views found once in item_game.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivIcon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvGameName);
            ivIcon = itemView.findViewById(R.id.ivGameIcon);
        }
    }
}
