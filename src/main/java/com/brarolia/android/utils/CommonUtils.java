/*
 * Holds app-wide settings in static fields (bid limits, the admin's game switch, a minimum wallet
 * balance, a betting start hour and a server clock anchor) and uses them to decide whether a bet
 * may be placed now. After syncWithServerTime has stored a nonzero server time,
 * getCurrentISTMillis follows the server clock, and getTimeInISTMillis, isBettingAllowedNow,
 * canPlaceBet, canPlaceSangamBet, getMarketDate and isMarketOpenToday all read it. Session times
 * are "hh:mm a" strings placed onto the current Indian date, and a closeNextDay flag lets a
 * session run past midnight. The remaining helpers cover the language kept in "UserPrefs", a
 * support chat opened from Firestore settings, a press animation, localized game names and the
 * stored user name.
 */
package com.brarolia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {

    /**
     * Hour of day (0–23, Indian time) from which isBettingAllowedNow returns true; both bet checks
     * also turn it into 12-hour text for their refusal message.
     */
    private static int bettingStartHour = 0; // Default 12 AM
    /**
     * The four bid limits are only stored and returned here; no method in this class checks a bid
     * against them.
     */
    private static int minBid = 10;
    private static int maxBid = 10000;
    private static int minTotalBid = 10;
    private static int maxTotalBid = 100000;
    /**
     * Written as a pair by syncWithServerTime; a zero serverTimeSyncMillis means "not synced" to
     * both getCurrentISTMillis and isTimeSynced.
     */
    private static long serverTimeSyncMillis = 0;
    private static long elapsedRealtimeSyncMillis = 0;
    private static boolean isGameActive = true; // Default to active
    /**
     * When above zero, both bet checks refuse if the wallet stored in preferences is lower; zero
     * turns the check off.
     */
    private static long maintainBalance = 0;
    private static String globalAdminMobile = "9999999999";

    public static void setGlobalAdminMobile(String mobile) {
        if (mobile != null && !mobile.isEmpty())
            globalAdminMobile = mobile.replace("+91", "").replace(" ", "");
    }

    public static String getGlobalAdminMobile() {
        return globalAdminMobile;
    }

    public static void setMaintainBalance(long balance) {
        maintainBalance = balance;
    }

    public static long getMaintainBalance() {
        return maintainBalance;
    }

    public static void setMinBid(int bid) {
        minBid = bid;
    }

    public static int getMinBid() {
        return minBid;
    }

    public static void setMaxBid(int bid) {
        maxBid = bid;
    }

    public static int getMaxBid() {
        return maxBid;
    }

    public static void setMinTotalBid(int bid) {
        minTotalBid = bid;
    }

    public static int getMinTotalBid() {
        return minTotalBid;
    }

    public static void setMaxTotalBid(int bid) {
        maxTotalBid = bid;
    }

    public static int getMaxTotalBid() {
        return maxTotalBid;
    }

    /**
     * Syncs the local elapsedRealtime with the server's current time in Milliseconds.
     */
    public static void syncWithServerTime(long serverTime) {
        serverTimeSyncMillis = serverTime;
        // Captured together with the server time so getCurrentISTMillis can add the time elapsed
        // since the sync; elapsedRealtime keeps counting through sleep and ignores device clock
        // changes.
        elapsedRealtimeSyncMillis = SystemClock.elapsedRealtime();
        Log.d("CommonUtils", "Time synced with server: " + serverTime);
    }

    public static void setGameActive(boolean active) {
        isGameActive = active;
    }

    public static boolean isGameActive() {
        return isGameActive;
    }

    public static void setBettingStartHour(int hour) {
        bettingStartHour = hour;
    }

    public static int getBettingStartHour() {
        return bettingStartHour;
    }

    /**
     * The points typed into a bid field, or null when they do not fit an int; the field then
     * shows "Invalid points".
     */
    public static Integer parsePoints(String points, android.widget.EditText field) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty, decimal or
            // out-of-range text, so each of these sets the error and returns null; the field is
            // only touched on failure.
            return Integer.parseInt(points);
        } catch (NumberFormatException e) {
            field.setError("Invalid points");
            return null;
        }
    }

    public static boolean isBettingAllowedNow() {
        TimeZone istTimeZone = TimeZone.getTimeZone("Asia/Kolkata");
        Calendar istCal = Calendar.getInstance(istTimeZone);
        // The zone only decides which hour is read from the instant, e.g. 10:30 in India gives
        // hour 10, allowed with a start hour of 9 and refused with 11.
        istCal.setTimeInMillis(getCurrentISTMillis());
        int currentHour = istCal.get(Calendar.HOUR_OF_DAY); // 24-hour format

        // HOUR_OF_DAY is 0–23, so the default start hour of 0 always allows betting. Once synced,
        // this reads the server time, not the device clock.
        return currentHour >= bettingStartHour;
    }

    public static boolean canPlaceBet(Context context, String selectedGameType, String openTimeStr,
            String closeTimeStr, Boolean closeNextDay) {
        // --- 0. Check Maintenance / Active Status ---
        if (!isGameActive()) {
            AlertHelper.showCustomAlert(context, "Sorry!",
                    "Games are currently Closed by the Admin. Please check back later.", 0, 0);
            return false;
        }

        // --- 0.1. Check Maintain Balance ---
        if (maintainBalance > 0) {
            SharedPreferences prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            // The wallet is stored as text; a value that is not a number makes parseDouble throw
            // instead of refusing the bet.
            double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));
            if (wallet < maintainBalance) {
                AlertHelper.showCustomAlert(context, "Low Balance",
                        "You must maintain a minimum balance of ₹" + maintainBalance + " to play.", 0, 0);
                return false;
            }
        }

        // --- 1. Check Betting Window Time (via local config) ---
        if (!isBettingAllowedNow()) {
            // EXCEPTION: a session that closes the next day may still be running
            boolean isOngoingMidnightSession = false;
            // closeNextDay is a Boolean, so a null value throws NullPointerException when unboxed
            // here.
            if (closeNextDay) {
                long now = getCurrentISTMillis();
                long openMillis = getTimeInISTMillis(openTimeStr);
                // This is the close time put on today's date, which is the clock time at which the
                // session that opened yesterday ends.
                long closeYesterday = getTimeInISTMillis(closeTimeStr);

                // Before today's open and not yet past the close time
                if (now < openMillis && now <= closeYesterday) {
                    isOngoingMidnightSession = true;
                }
            }

            if (!isOngoingMidnightSession) {
                String timeStr;
                // Turns the 24-hour start into a label: 15 gives "3 PM", 12 gives "12 PM", 9 gives
                // "9 AM"; 0 would give "0 AM" from the else branch, so the check below replaces
                // it.
                if (bettingStartHour > 12) {
                    timeStr = (bettingStartHour - 12) + " PM";
                } else if (bettingStartHour == 12) {
                    timeStr = "12 PM";
                } else {
                    timeStr = bettingStartHour + " AM";
                }
                if (bettingStartHour == 0)
                    timeStr = "12 AM";

                AlertHelper.showCustomAlert(context, "Sorry!",
                        "Betting is currently closed. Please try again after " + timeStr, 0, 0);
                return false;
            }
            // If it's an ongoing midnight session, continue with other checks below
        }

        // Read again here because the values above are only computed when the start-hour check
        // fails.
        long now = getCurrentISTMillis();
        long openMillis = getTimeInISTMillis(openTimeStr);
        long closeMillis = getTimeInISTMillis(closeTimeStr);

        // --- 2. DETERMINE ACTUAL CLOSE TIME ---
        long actualClose = closeMillis;
        // A close at or before the open on the clock belongs to the next day: open 10:00 PM and
        // close 02:00 AM move the close 24 hours ahead. A close after the open stays on today even
        // when closeNextDay is true.
        if (closeNextDay && closeMillis <= openMillis) {
            actualClose += 86400000; // 24 hours
        }

        // --- 3. MIDNIGHT SESSION LOGIC ---
        // Market closes the next day and today's open has not been reached yet
        if (closeNextDay && now < openMillis) {
            // Still inside the session that opened yesterday
            long closeYesterday = actualClose - 86400000;
            // Strict here, unlike the <= in step 1 and in getMarketDate; at the exact close
            // instant this branch is skipped and the global check decides. After yesterday's close
            // but before today's open, both Open and Close bets fall through and pass.
            if (now < closeYesterday) {
                // That session is already past its open, so only CLOSE bets are allowed
                if ("Open".equalsIgnoreCase(selectedGameType)) {
                    AlertHelper.showCustomAlert(context, "Sorry!", "OPEN betting is closed now.\n Please play CLOSE", 0,
                            0);
                    return false;
                }
                // Close bets in the carried-over session are accepted without reaching the global
                // close check.
                return true;
            }
        } else if (now >= openMillis) {
            // If current time is after market open (normal sessions)
            // AND the user is trying to place an "Open" bet
            if ("Open".equalsIgnoreCase(selectedGameType)) {
                AlertHelper.showCustomAlert(context, "Sorry!", "OPEN betting is closed now.\n Please play CLOSE", 0,
                        0);
                return false;
            }
        }

        // --- 5. GLOBAL CLOSE CHECK ---
        if (now > actualClose) {
            AlertHelper.showCustomAlert(context, "Sorry!",
                    "Betting is closed for today.\n Please come next day to play", 0, 0);
            return false;
        }

        return true;
    }

    /**
     * Specialized validation for Sangam games (Half/Full)
     * They MUST be played before the market opens (BEFORE openTime)
     */
    public static boolean canPlaceSangamBet(Context context, String openTime, String closeTime, String sangamType,
            Boolean closeNextDay) {
        // 1. Basic Global Checks
        if (!isGameActive()) {
            AlertHelper.showCustomAlert(context, "Sorry!",
                    "Games are currently closed by the Admin. Please check back later.", 0, 0);
            return false;
        }

        if (maintainBalance > 0) {
            SharedPreferences prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            double wallet = Double.parseDouble(prefs.getString("wallet", "0.0"));
            if (wallet < maintainBalance) {
                AlertHelper.showCustomAlert(context, "Low Balance",
                        "You must maintain a minimum balance of ₹" + maintainBalance + " to play.", 0, 0);
                return false;
            }
        }

        // 2. Betting Start Time Check
        if (!isBettingAllowedNow()) {
            String timeStr;
            if (bettingStartHour > 12) {
                timeStr = (bettingStartHour - 12) + " PM";
            } else if (bettingStartHour == 12) {
                timeStr = "12 PM";
            } else {
                timeStr = bettingStartHour + " AM";
            }
            if (bettingStartHour == 0)
                timeStr = "12 AM";

            AlertHelper.showCustomAlert(context, "Sorry!",
                    "Betting is currently closed. Please try again after " + timeStr, 0, 0);
            return false;
        }

        // 3. Sangam Specific Timing Check (must be before market open)
        long now = getCurrentISTMillis();
        long openMillis = getTimeInISTMillis(openTime);
        long closeMillis = getTimeInISTMillis(closeTime);

        long actualClose = closeMillis;
        if (closeNextDay && closeMillis <= openMillis) {
            actualClose += 86400000;
        }

        // Sangam bets are only accepted before the market opens.
        if (closeNextDay && now < openMillis) {
            long closeYesterday = actualClose - 86400000;
            if (now < closeYesterday) {
                // Still inside the session that opened yesterday
                AlertHelper.showCustomAlert(context, "Sorry!", sangamType + " betting is closed after market open", 0,
                        0);
                return false;
            }
        } else if (now >= openMillis) {
            // Refused at or after the open for any sangamType; the type only appears in the
            // message.
            AlertHelper.showCustomAlert(context, "Sorry!", sangamType + " betting is closed after market open", 0, 0);
            return false;
        }

        // 4. Global Close Check
        if (now > actualClose) {
            AlertHelper.showCustomAlert(context, "Sorry!",
                    "Betting is closed for today.\n Please come next day to play", 0, 0);
            return false;
        }

        return true;
    }

    /**
     * Determines the effective market date for betting.
     * If the market closes the next day and the current time is before today's open
     * and still within the session that opened yesterday, we return yesterday's date.
     * Otherwise, we return today's date.
     */
    public static String getMarketDate(String openTimeStr, String closeTimeStr, boolean closeNextDay) {
        long now = getCurrentISTMillis();
        long openMillis = getTimeInISTMillis(openTimeStr);
        long closeMillis = getTimeInISTMillis(closeTimeStr);

        // Formatted in the Indian zone so the date string matches the day used by
        // getTimeInISTMillis.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        if (closeNextDay) {
            long actualClose = closeMillis;
            if (closeMillis <= openMillis) {
                actualClose += 86400000;
            }
            long closeYesterday = actualClose - 86400000;

            // Same test as step 1 of canPlaceBet: with open 10:00 PM and close 02:00 AM, 01:30 AM
            // on the 5th yields the 4th, while 03:00 AM yields the 5th.
            if (now < openMillis && now <= closeYesterday) {
                // Still inside the session that opened yesterday,
                // so the date belongs to yesterday.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                cal.setTimeInMillis(now);
                // Adding -1 to DAY_OF_MONTH rolls the month and year, so the 1st of a month gives
                // the last day of the previous month.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                return sdf.format(cal.getTime());
            }
        }

        // Default: return today's date
        return sdf.format(new Date(now));
    }

    public static boolean isTimeSynced() {
        // Syncing with a server time of 0 makes this report unsynced again.
        return serverTimeSyncMillis != 0;
    }

    /**
     * Returns the current time in Milliseconds following Indian Standard Time (IST).
     * This corrects for any difference between the server and the device clock.
     */
    public static long getCurrentISTMillis() {
        if (serverTimeSyncMillis == 0) {
            // If not synced, use system IST as fallback
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // The epoch value does not depend on the zone, so this is the device clock.
            return cal.getTimeInMillis();
        }
        // E.g. 90000 ms after syncing with server value S, this returns S + 90000.
        return serverTimeSyncMillis + (SystemClock.elapsedRealtime() - elapsedRealtimeSyncMillis);
    }

    public static long getTimeInISTMillis(String time) {
        try {
            // Locale.US with "hh:mm a" expects text such as "09:30 PM"; the parsed Date falls on
            // the epoch day, so only its hour and minute are used.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date parsedTime = sdf.parse(time);

            // Use the synced time as the base for "Today"
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // The date part comes from the synced clock, so "today" matches getCurrentISTMillis
            // rather than the device clock.
            today.setTimeInMillis(getCurrentISTMillis());

            Calendar timeCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            timeCal.setTime(parsedTime);

            // HOUR_OF_DAY gives the 24-hour value, so "12:15 AM" becomes 0 and "12:15 PM" becomes
            // 12.
            today.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return today.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including null text, returns 0; callers then compare against the epoch,
            // so a bad open time makes now >= openMillis true.
            return 0;
        }
    }

    // WhatsApp support is disabled; this does nothing.
    public static void openWhatsApp(Activity activity) {
    }

    public static void openTelegram(Activity activity) {
        // The read is asynchronous; the listeners below run later, after this method has returned.
        com.google.firebase.firestore.FirebaseFirestore.getInstance()
                .collection("app_config")
                .document("telegram")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (!documentSnapshot.exists()) {
                        AlertHelper.showCustomAlert(activity, "Sorry!",
                                "Support service is temporarily unavailable.", 0, 0);
                        return;
                    }

                    String username = documentSnapshot.getString("username");
                    String message = documentSnapshot.getString("message");

                    // Both fields are required; either one missing or empty shows the same
                    // unavailable message.
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(message)) {
                        AlertHelper.showCustomAlert(activity, "Sorry!",
                                "Support service is temporarily unavailable.", 0, 0);
                        return;
                    }

                    // Clean username (remove @ if present)
                    if (username.startsWith("@")) {
                        // The leading @ is dropped so the link carries the bare username.
                        username = username.substring(1);
                    }

                    // Direct format: https://t.me/username?text=...
                    String url = "https://t.me/" + username + "?text=" + android.net.Uri.encode(message);

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                        // Restricting the intent to the Telegram app makes startActivity throw
                        // when it is not installed, which the catch reports; any other exception
                        // gets the same message.
                        intent.setPackage("org.telegram.messenger");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        AlertHelper.showCustomAlert(activity, "Sorry!",
                                "Telegram is not installed on your device.", 0, 0);
                    }
                })
                .addOnFailureListener(e -> {
                    AlertHelper.showCustomAlert(activity, "Sorry!",
                            "Support service is temporarily unavailable.", 0, 0);
                });
    }

    public static boolean isMarketOpenToday(java.util.Map<String, Boolean> playDays) {
        if (playDays == null)
            return true; // Default to open if no config provided

        // "EEE" with Locale.ENGLISH yields names such as "Mon"; keys match case-insensitively, so
        // "mon" matches but "Monday" does not.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String currentDay = sdf.format(new Date(getCurrentISTMillis()));

        // Check if current day exists in the map and is true
        for (String key : playDays.keySet()) {
            if (key.equalsIgnoreCase(currentDay)) {
                Boolean isOpen = playDays.get(key);
                // A matching key with a null value counts as closed, while a day with no key
                // counts as open.
                return isOpen != null && isOpen;
            }
        }

        // Fallback: If the current day key isn't found in the config
        return true;
    }

    public static android.content.Context wrapContext(android.content.Context context) {
        // Reads the saved language (default "en") and also makes it the JVM default locale.
        android.content.SharedPreferences preferences = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        String lang = preferences.getString("language", "en");

        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);

        android.content.res.Configuration config = new android.content.res.Configuration(
                context.getResources().getConfiguration());
        // On API 24 and later the caller receives a new context; earlier versions change the given
        // context's resources in place and return it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            return context;
        }
    }

    /**
     * Saves the language first, then updates the given context's resources in place; unlike
     * wrapContext, nothing is returned.
     */
    public static void setLocale(android.content.Context context, String lang) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        preferences.edit().putString("language", lang).apply();

        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);

        android.content.res.Configuration config = new android.content.res.Configuration(
                context.getResources().getConfiguration());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void updateLocale(android.content.Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        String lang = preferences.getString("language", "en");
        // Re-applies the stored language and writes the same value back to preferences.
        setLocale(context, lang);
    }

    public static String getUniqueDeviceId(android.content.Context context) {
        // Returns the Settings.Secure ANDROID_ID string for this device.
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static void setClickAnimation(android.view.View view) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs after the animation starts.
            return false;
        });
    }

    public static String getLocalizedGameName(android.content.Context context, String name) {
        if (name == null)
            return "";
        // Names are lowercased before matching, so "Jodi" and "JODI" both map to the jodi string.
        String n = name.toLowerCase();
        int resId = -1;

        if (n.equals("single ank"))
            resId = com.brarolia.android.R.string.game_single_ank;
        else if (n.equals("single ank bulk"))
            resId = com.brarolia.android.R.string.game_single_ank_bulk;
        else if (n.equals("single digit"))
            resId = com.brarolia.android.R.string.game_single_ank; // Fallback to Ank
        else if (n.equals("single digit bulk"))
            resId = com.brarolia.android.R.string.game_single_ank_bulk; // Fallback to Ank Bulk
        else if (n.equals("jodi"))
            resId = com.brarolia.android.R.string.game_jodi;
        else if (n.equals("jodi bulk"))
            resId = com.brarolia.android.R.string.game_jodi_bulk;
        else if (n.equals("single pana"))
            resId = com.brarolia.android.R.string.game_single_pana;
        else if (n.equals("single pana bulk"))
            resId = com.brarolia.android.R.string.game_single_pana_bulk;
        else if (n.equals("double pana"))
            resId = com.brarolia.android.R.string.game_double_pana;
        else if (n.equals("double pana bulk"))
            resId = com.brarolia.android.R.string.game_double_pana_bulk;
        else if (n.equals("triple pana"))
            resId = com.brarolia.android.R.string.game_triple_pana;
        else if (n.equals("two digit pana"))
            resId = com.brarolia.android.R.string.game_two_digit_pana;
        else if (n.equals("half sangam"))
            resId = com.brarolia.android.R.string.game_half_sangam;
        else if (n.equals("full sangam"))
            resId = com.brarolia.android.R.string.game_full_sangam;
        else if (n.equals("sp dp tp"))
            resId = com.brarolia.android.R.string.game_sp_dp_tp;
        else if (n.equals("sp motor"))
            resId = com.brarolia.android.R.string.game_sp_motor;
        else if (n.equals("dp motor"))
            resId = com.brarolia.android.R.string.game_dp_motor;
        else if (n.equals("odd even"))
            resId = com.brarolia.android.R.string.game_odd_even;
        else if (n.equals("jodi family"))
            resId = com.brarolia.android.R.string.game_jodi_family;
        else if (n.equals("pana family"))
            resId = com.brarolia.android.R.string.game_pana_family;

        // Unmatched names come back unchanged, keeping the caller's original casing.
        return resId != -1 ? context.getString(resId) : name;
    }

    public static void saveUserName(String name) {
        if (name == null)
            return;
        // Stored upper-cased; a null name leaves the stored value as it is.
        com.brarolia.android.MyApplication.getAppContext()
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .edit().putString("userName", name.toUpperCase()).apply();
    }

    public static String getUserName() {
        // Upper-cased again on read, so a value written elsewhere in another case still comes back
        // in capitals; "USER" is the default when nothing is stored.
        return com.brarolia.android.MyApplication.getAppContext()
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("userName", "USER").toUpperCase();
    }
}
