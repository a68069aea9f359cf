package com.brarolia.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolia.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StarlineUtil {

    /**
     * Centralized layout configuration for StarLine/Jackpot games.
     * Hides the game type selectors, shows the session time with today's date
     * and renames the table's type column to "Time".
     * 
     * @param activity            The context/activity
     * @param marketName          The name of the market
     * @param openTime            The session time
     * @param currentSelectedType The current game type
     * @return The final game type for the bet object
     */
    public static String setupStarlineLayout(Activity activity, String marketName, String openTime,
            String currentSelectedType) {
        // The match is case-sensitive, so only names containing upper-case "STARLINE" or "JACKPOT"
        // get this layout. This is the same test as isStarline.
        if (marketName != null && (marketName.contains("STARLINE") || marketName.contains("JACKPOT"))) {
            // 1. Hide conflicting UI
            View spinnerEasy = activity.findViewById(R.id.spinnerGameType);
            View lblTypeEasy = activity.findViewById(R.id.lblType);
            View spinnerSpecial = activity.findViewById(R.id.spinnerGameTypeSpecial);
            View lblTypeSpecial = activity.findViewById(R.id.lblTypeSpecial);

            // Every view is null-checked, so this works on screens whose layout lacks some of
            // these widgets.
            if (spinnerEasy != null)
                spinnerEasy.setVisibility(View.GONE);
            if (lblTypeEasy != null)
                lblTypeEasy.setVisibility(View.GONE);

            if (spinnerSpecial != null)
                spinnerSpecial.setVisibility(View.GONE);
            if (lblTypeSpecial != null)
                lblTypeSpecial.setVisibility(View.GONE);

            // 2. Put the session time into the selected type labels
            TextView tvSelectedType = activity.findViewById(R.id.tvSelectedType);
            TextView tvSelectedTypeSpecial = activity.findViewById(R.id.tvSelectedTypeSpecial); 
            if (tvSelectedType != null) {
                tvSelectedType.setText(openTime);
            }
            if (tvSelectedTypeSpecial != null) {
                 tvSelectedTypeSpecial.setText(openTime);
            }
            // 3. Show Game Name Header with Date/Time
            TextView tvSpecialDate = activity.findViewById(R.id.tvSpecialDate);
            TextView tvDate = activity.findViewById(R.id.tvDate);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            // The date comes from the server-synced clock, formatted as dd/MM/yyyy in
            // Asia/Kolkata. Locale.US keeps the digits ASCII whatever default locale setLocale has
            // set.
            String dateStr = sdf.format(new Date(CommonUtils.getCurrentISTMillis()));
            if (tvSpecialDate != null) {
                tvSpecialDate.setText(openTime + " - " + dateStr);
            }
            if (tvDate != null) {
                tvDate.setText(openTime + " - " + dateStr);
            }

            // 4. Rename Table Header
            LinearLayout tableHeader = activity.findViewById(R.id.tableHeader);
            if (tableHeader != null) {
                // This relies on the header's column order. If there are fewer than three
                // children, getChildAt returns null, instanceof fails, and nothing is renamed.
                View timeView = tableHeader.getChildAt(2); // Third column
                if (timeView instanceof TextView) {
                    ((TextView) timeView).setText("Time");
                }
            }

            // Return openTime as the game type for the transaction object
            return openTime;
        }

        // Other markets leave the layout untouched and keep their selected type.
        return currentSelectedType;
    }

    public static boolean isStarline(String marketName) {
        return marketName != null && (marketName.contains("STARLINE") || marketName.contains("JACKPOT"));
    }
}
