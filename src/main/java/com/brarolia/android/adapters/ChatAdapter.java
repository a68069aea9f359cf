/*
 * Shows a chat thread in a RecyclerView, picking one of two row layouts by whether the sender is
 * "user" (any case) and treating every other sender as admin. Each bind first hides the optional
 * views, then shows plain text, an image, or a placeholder icon for an image message with no URL.
 * loadImage does the Glide request and openFullScreen opens the viewer. Admin images start as a
 * tiny preview under an overlay. A tap records the message id in downloadedImages and rebinds the
 * row, which then loads the full image. That set starts empty for each adapter instance.
 */
package com.brarolia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brarolia.android.R;
import com.brarolia.android.activities.FullScreenImageActivity;
import com.brarolia.android.models.ChatMessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Stored by reference, not copied, so the caller's later edits to this list show up once it
     * notifies the adapter.
     */
    private List<ChatMessageModel> messageList;
    private static final int TYPE_USER = 1;
    private static final int TYPE_ADMIN = 2;
    /**
     * Day, short month, year and 12-hour time with AM/PM, in US locale so month names and the
     * marker stay English; the constructor fixes the time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
    /**
     * Ids of admin image messages the user has tapped in this adapter's lifetime; presence
     * switches a row from blurred preview to clear image.
     */
    private Set<String> downloadedImages = new HashSet<>();

    public ChatAdapter(List<ChatMessageModel> messageList) {
        this.messageList = messageList;
        // Set default timezone for the formatter
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessageModel msg = messageList.get(position);
        // A null sender fails equalsIgnoreCase and falls to TYPE_ADMIN, so it gets the admin
        // layout.
        return "user".equalsIgnoreCase(msg.getSender()) ? TYPE_USER : TYPE_ADMIN;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts must contain all six ids looked up in ViewHolder, because onBindViewHolder
        // touches each of them for every row.
        int layout = (viewType == TYPE_USER) ? R.layout.item_chat_message_user : R.layout.item_chat_message_admin;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessageModel msg = messageList.get(position);
        // Recomputed here from the same rule as getItemViewType, so it agrees with the layout this
        // holder was inflated from.
        boolean isUser = "user".equalsIgnoreCase(msg.getSender());

        // Reset visibility for RecyclerView reuse
        holder.tvMessage.setVisibility(View.GONE);
        // Holders are reused across rows, so an image card or overlay left from an earlier image
        // row would otherwise stay visible on a text row.
        holder.cardImage.setVisibility(View.GONE);
        holder.blurOverlay.setVisibility(View.GONE);
        holder.btnDownload.setVisibility(View.GONE);

        String url = msg.getImageUrl();

        // 1. Check if message is an image
        if ("image".equalsIgnoreCase(msg.getType()) && url != null && !url.trim().isEmpty()) {
            holder.cardImage.setVisibility(View.VISIBLE);
            // Only the trimmed URL goes to Glide; a blank or all-space URL never reaches here and
            // takes the placeholder branch instead.
            url = url.trim();

            if (isUser) {
                // User Side: No blur, no download button, load direct
                holder.blurOverlay.setVisibility(View.GONE);
                holder.btnDownload.setVisibility(View.GONE);
                loadImage(holder, url, false);

                // Clicking the image goes to FullScreen directly for user
                holder.cardImage.setOnClickListener(v -> {
                    openFullScreen(holder.itemView.getContext(), msg.getImageUrl());
                });
            } else {
                // Admin Side: Blur and Download Icon logic
                if (downloadedImages.contains(msg.getId())) {
                    // Image already downloaded in this session, show clear image
                    holder.blurOverlay.setVisibility(View.GONE);
                    // The ids in the set come from taps in the blurred branch below, so this
                    // branch is reached only on a rebind after such a tap.
                    holder.btnDownload.setVisibility(View.GONE);
                    loadImage(holder, url, false);

                    holder.cardImage.setOnClickListener(v -> {
                        openFullScreen(holder.itemView.getContext(), msg.getImageUrl());
                    });
                } else {
                    // Image not yet downloaded, show blur + download icon
                    holder.blurOverlay.setVisibility(View.VISIBLE);
                    holder.btnDownload.setVisibility(View.VISIBLE);
                    // isBlur makes loadImage decode at 50x50 pixels, giving a coarse preview
                    // behind the overlay until the row is tapped.
                    loadImage(holder, url, true);

                    // Click on card to download
                    View.OnClickListener downloadAction = v -> {
                        // Adding the id before notifying is what makes the following rebind take
                        // the clear-image branch above.
                        downloadedImages.add(msg.getId());
                        // Triggers onBindViewHolder for this row again; the tap listener is then
                        // replaced with the open-full-screen one.
                        notifyItemChanged(position); // Re-bind to show clear image
                    };

                    holder.cardImage.setOnClickListener(downloadAction);
                }
            }
        } else if ("image".equalsIgnoreCase(msg.getType())) {
            // Type is image but URL is missing or empty
            holder.cardImage.setVisibility(View.VISIBLE);
            // Cancels any Glide load still aimed at this reused ImageView, so a late image cannot
            // replace the placeholder icon.
            Glide.with(holder.itemView.getContext()).clear(holder.ivMessageImage);
            holder.ivMessageImage.setImageResource(android.R.drawable.ic_menu_report_image);
            // Removes a listener left from an earlier image row, so tapping this card does not
            // open another message's picture.
            holder.cardImage.setOnClickListener(null);
        } else {
            // 2. Plain text message
            holder.tvMessage.setVisibility(View.VISIBLE);
            holder.tvMessage.setText(msg.getMessage());
            // The card is hidden here, but its listener is still cleared so a reused holder
            // carries no earlier click action.
            holder.cardImage.setOnClickListener(null);
        }

        // Format timestamp
        holder.tvTime.setText(sdf.format(new Date(msg.getTimestamp())));
    }

    private void loadImage(ViewHolder holder, String url, boolean isBlur) {
        // Requests wait up to 60000 ms; DATA keeps the fetched source bytes on disk, so the clear
        // reload of the same URL can reuse them.
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.itemView.getContext())
                .load(url)
                .timeout(60000)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.drawable.stat_notify_error);

        if (isBlur) {
            // Without the override Glide sizes the image to the view, so the clear version is not
            // limited to 50x50.
            requestBuilder = requestBuilder.override(50, 50);
        }

        // Transformations apply in order: crop to fill the view first, then round the corners with
        // a 24-pixel radius.
        requestBuilder.transform(new CenterCrop(), new RoundedCorners(24))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("ChatAdapter", "Glide Load Failed for URL: " + url);
                        if (e != null) e.logRootCauses("ChatAdapter");
                        // Returning false lets Glide still show the error drawable after the
                        // failure is logged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the target as
                        // usual.
                        return false;
                    }
                })
                .into(holder.ivMessageImage);
    }

    /**
     * Sends the URL under the "image_url" extra; the context comes from the item view at tap time.
     */
    private void openFullScreen(Context context, String imageUrl) {
        Intent intent = new Intent(context, FullScreenImageActivity.class);
        intent.putExtra("image_url", imageUrl);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Finds each child view once per inflated row so that binds reuse the references instead of
     * searching the tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage, tvTime;
        View cardImage, blurOverlay;
        ImageView ivMessageImage, btnDownload;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            cardImage = itemView.findViewById(R.id.cardImage);
            ivMessageImage = itemView.findViewById(R.id.ivMessageImage);
            blurOverlay = itemView.findViewById(R.id.blurOverlay);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
