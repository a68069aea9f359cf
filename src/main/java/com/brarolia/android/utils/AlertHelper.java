/*
 * Builds every alert on one layout. The 5-argument method and the two named helpers all end in the
 * 7-argument method, each fixing the icon and colour. That method resolves one colour and paints
 * the icon tint, the title text and the OK button with it, so a single colour resource themes the
 * whole dialog.
 */
package com.brarolia.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarolia.android.R;

/**
 * Title/message/OK dialogs on custom_alert_dialog. iconRes is a drawable and colorRes a colour
 * resource; 0 gives the default info icon and accent colour.
 */
public class AlertHelper {

    /**
     * Cancelable and without a callback, so back or an outside tap also closes it.
     */
    public static void showCustomAlert(Context context, String title, String message, int iconRes, int colorRes) {
        showCustomAlert(context, title, message, iconRes, colorRes, true, null);
    }

    /**
     * A non-cancelable alert stays up until OK, which then runs onOk (may be null).
     */
    public static void showCustomAlert(Context context, String title, String message, int iconRes, int colorRes,
                                       boolean cancelable, Runnable onOk) {
        // A dialog on a finishing activity has no live window to attach to, so the alert is
        // skipped silently and onOk never runs.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCancelable(cancelable);

        if (dialog.getWindow() != null) {
            // Clears the default frame so only the layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView ivIcon = dialog.findViewById(R.id.alert_icon);
        TextView tvTitle = dialog.findViewById(R.id.alert_title);
        TextView tvMessage = dialog.findViewById(R.id.alert_message);
        // The layout must contain all four ids, since they are used without null checks.
        Button btnOk = dialog.findViewById(R.id.alert_ok_button);

        int color = ContextCompat.getColor(context, colorRes != 0 ? colorRes : R.color.orange_primary);
        ivIcon.setImageResource(iconRes != 0 ? iconRes : R.drawable.ic_info);
        ivIcon.setImageTintList(ColorStateList.valueOf(color));
        tvTitle.setText(title);
        tvTitle.setTextColor(color);
        tvMessage.setText(message);
        btnOk.setBackgroundTintList(ColorStateList.valueOf(color));

        btnOk.setOnClickListener(v -> {
            // Dismissing first lets onOk open another dialog or finish the activity without this
            // one still showing.
            dialog.dismiss();
            if (onOk != null) onOk.run();
        });

        dialog.show();
    }

    /**
     * A null message shows the default market-closed text.
     */
    public static void showMarketClosedDialog(Activity activity, String message) {
        showCustomAlert(activity, "Market Closed",
                message != null ? message : "Betting is closed for this market now. Please try another market.",
                R.drawable.ic_info, R.color.red_primary);
    }

    public static void showFancyResult(Context context, String title, String message) {
        showCustomAlert(context, title, message, R.drawable.ic_info, R.color.green_primary);
    }
}
