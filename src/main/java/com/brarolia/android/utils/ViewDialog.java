package com.brarolia.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Non-cancelable loading dialog: a spinner on a transparent window. Showing twice does not stack,
 * and hiding is safe when never shown or after the activity is gone.
 */
public class ViewDialog {

    private final Activity activity;
    private Dialog dialog;

    public ViewDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog() {
        // A finishing or destroyed activity has no window to attach a dialog to, so the call does
        // nothing then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The dialog is built on the first show and reused after that, so a second show never
        // stacks a new one.
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(new ProgressBar(activity));
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        // This check keeps a repeat call from showing the same dialog again.
        if (!dialog.isShowing()) dialog.show();
    }

    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window is already gone with its activity.
            }
        }
    }
}
