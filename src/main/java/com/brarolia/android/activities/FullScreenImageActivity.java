package com.brarolia.android.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarolia.android.R;

/**
 * Shows the chat image named by the "image_url" extra. DATA caching, as in ChatAdapter, reuses the
 * bytes the chat list already downloaded.
 */
public class FullScreenImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        ImageView ivFullImage = findViewById(R.id.ivFullImage);
        // A load failure shows the system error icon rather than a blank view.
        Glide.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .error(android.R.drawable.stat_notify_error)
                .into(ivFullImage);
    }
}
