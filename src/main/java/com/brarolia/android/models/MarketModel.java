package com.brarolia.android.models;

import com.google.firebase.Timestamp;
import com.brarolia.android.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Firestore POJO for a game/market document.
 * No-arg constructor required by Firestore's deserializer.
 */
public class MarketModel {

    /**
     * These are the codes getMarketStatus returns. MARKET_CLOSE_TODAY overrides every time-based
     * check.
     */
    public static final int MARKET_CLOSED        = 0;
    public static final int MARKET_OPEN          = 1;
    public static final int MARKET_YET_TO_OPEN   = 2;
    public static final int MARKET_CLOSE_TODAY   = 3;

    private String  id;
    private String  open_time_formatted;   // "11:15 AM"
    private String  close_time_formatted;  // "12:15 PM"
    private String  market_name;
    private String  aankdo_open;           // 3-digit pana
    private String  jodi;
    private String  aankdo_close;          // 3-digit pana
    private String  figure_open;           // single digit
    private String  figure_close;          // single digit
    private String  status;
    private boolean close_next_day;

    private Timestamp open_time;
    private Timestamp close_time;
    private Timestamp updated_at;
    /**
     * If Firestore lacks this field, the default keeps the market approved rather than forced to
     * MARKET_CLOSE_TODAY.
     */
    private boolean is_approved = true;    // Defaults to true if missing from Firestore
    private Timestamp deactivated_at;      // Deactivation timestamp
    private Timestamp open_result_updated_at;   // Timestamp of when Open result was updated
    private Timestamp close_result_updated_at;   // Timestamp of when Close result was updated

    private Map<String, Boolean> play_days;
    private boolean is_active;

    // No-arg constructor for Firestore
    public MarketModel() {}

    // ── Getters and Setters ──────────────────────────────────────────────────

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getMarket_name() { return market_name; }
    public void setMarket_name(String market_name) { this.market_name = market_name; }

    public String getAankdo_open() { return aankdo_open; }
    public void setAankdo_open(String aankdo_open) { this.aankdo_open = aankdo_open; }

    public String getJodi() { return jodi; }
    public void setJodi(String jodi) { this.jodi = jodi; }

    public String getAankdo_close() { return aankdo_close; }
    public void setAankdo_close(String aankdo_close) { this.aankdo_close = aankdo_close; }

    public String getFigure_open() { return figure_open; }
    public void setFigure_open(String figure_open) { this.figure_open = figure_open; }

    public String getFigure_close() { return figure_close; }
    public void setFigure_close(String figure_close) { this.figure_close = figure_close; }

    public String getOpen_time_formatted() { return open_time_formatted; }
    public void setOpen_time_formatted(String open_time_formatted) { this.open_time_formatted = open_time_formatted; }

    public String getClose_time_formatted() { return close_time_formatted; }
    public void setClose_time_formatted(String close_time_formatted) { this.close_time_formatted = close_time_formatted; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public boolean isIs_approved() { return is_approved; }
    public void setIs_approved(boolean is_approved) { this.is_approved = is_approved; }

    public boolean isClose_next_day() { return close_next_day; }
    public void setClose_next_day(boolean close_next_day) { this.close_next_day = close_next_day; }

    public Timestamp getOpen_time() { return open_time; }
    public void setOpen_time(Timestamp open_time) { this.open_time = open_time; }

    public Timestamp getClose_time() { return close_time; }
    public void setClose_time(Timestamp close_time) { this.close_time = close_time; }

    public Timestamp getUpdated_at() { return updated_at; }
    public void setUpdated_at(Timestamp updated_at) { this.updated_at = updated_at; }

    public Timestamp getDeactivated_at() { return deactivated_at; }
    public void setDeactivated_at(Timestamp deactivated_at) { this.deactivated_at = deactivated_at; }

    public Timestamp getOpen_result_updated_at() { return open_result_updated_at; }
    public void setOpen_result_updated_at(Timestamp open_result_updated_at) { this.open_result_updated_at = open_result_updated_at; }

    public Timestamp getClose_result_updated_at() { return close_result_updated_at; }
    public void setClose_result_updated_at(Timestamp close_result_updated_at) { this.close_result_updated_at = close_result_updated_at; }

    public boolean isIs_active() { return is_active; }
    public void setIs_active(boolean is_active) { this.is_active = is_active; }

    public Map<String, Boolean> getPlay_days() { return play_days; }
    public void setPlay_days(Map<String, Boolean> play_days) { this.play_days = play_days; }

    // ── Computed Logic (IST) ─────────────────────────────────────────────────

    public int getMarketStatus() {
        // 1. Is_approved check
        if (!is_approved) return MARKET_CLOSE_TODAY;

        // 2. Firestore status check
        if ("market_close_today".equalsIgnoreCase(status)) return MARKET_CLOSE_TODAY;

        // Outside betting hours, only an overnight market can still report open.
        if (!CommonUtils.isBettingAllowedNow()) {
            // If next-day, check if today's open has expired but yesterday's close is still ongoing
            if (close_next_day) {
                long now = getCurrentISTMillis();
                long openMillis = getTimeInISTMillis(open_time_formatted);
                long closeMillis = getTimeInISTMillis(close_time_formatted);
                // Adding a day and then subtracting it reduces the test to: before today's open
                // and not past today's close time.
                long actualCloseMillis = closeMillis + 86400000L; // Shift close to next day

                // If open time hasn't passed today AND close time for yesterday is still active
                if (now < openMillis && now <= actualCloseMillis - 86400000L) {
                    return MARKET_OPEN;
                }
            }
            return MARKET_CLOSED;
        }

        // 3. Decode times in IST
        long now = getCurrentISTMillis();
        long openMillis = getTimeInISTMillis(open_time_formatted);
        // A null close falls back to the open time, leaving a zero-length window that is open only
        // at that instant.
        long closeMillis = getTimeInISTMillis(close_time_formatted != null ? close_time_formatted : open_time_formatted);

        // Shift close time to the next day if close_next_day is true and close is not after open
        long actualCloseMillis = closeMillis;
        // The close moves to tomorrow only when it is not after the open. Example: 9:00 PM to 2:00
        // AM becomes 2:00 AM the next day.
        if (close_next_day && closeMillis <= openMillis) {
            actualCloseMillis += 86400000L; // 24 hours in millis
        }

        // 4. In-market check
        if (now >= openMillis && now <= actualCloseMillis) {
            return MARKET_OPEN;
        }

        // 5. Post-midnight overnight window check
        if (close_next_day && now < openMillis) {
            // This covers the after-midnight tail of the session that opened yesterday evening.
            long closeYesterday = actualCloseMillis - 86400000L;
            if (now <= closeYesterday) {
                return MARKET_OPEN;
            }
        }

        // 6. Return Yet-to-open vs Closed
        if (now < openMillis) {
            return MARKET_YET_TO_OPEN;
        }

        return MARKET_CLOSED;
    }

    /**
     * Result masking is checked before status, so early-morning hours mask even a closed market.
     */
    public String getDisplayResult() {
        // Masked between 1:00 AM and the betting start hour
        if (shouldMaskResults()) {
            return "***-**-***";
        }

        // 1. Verify if the result is from today by checking updated_at timestamps
        boolean isOpenUpdatedToday = isTimestampToday(open_result_updated_at);
        boolean isCloseUpdatedToday = isTimestampToday(close_result_updated_at);

        // Extract values conditionally. If the result is old (yesterday), mask that segment!
        String a_open = (isOpenUpdatedToday && aankdo_open != null && !aankdo_open.isEmpty()) ? aankdo_open : "***";
        String f_open = (isOpenUpdatedToday && figure_open != null && !figure_open.isEmpty()) ? figure_open : "*";
        String a_close = (isCloseUpdatedToday && aankdo_close != null && !aankdo_close.isEmpty()) ? aankdo_close : "***";
        String f_close = (isCloseUpdatedToday && figure_close != null && !figure_close.isEmpty()) ? figure_close : "*";

        int currentStatus = getMarketStatus();
        // This status check runs after the segments are built and discards them entirely.
        if (currentStatus == MARKET_CLOSE_TODAY || currentStatus == MARKET_YET_TO_OPEN) {
            return "***-**-***"; // Admin disabled or yet to start today
        }

        if (currentStatus == MARKET_OPEN) {
            // While open, only the first half shows. Example: "123-6*-***".
            return a_open + "-" + f_open + "*-***";
        }

        // MARKET_CLOSED: full result, with segments not updated today masked
        return a_open + "-" + f_open + f_close + "-" + a_close;
    }

    /**
     * This compares the IST calendar day, not a 24-hour span, so 11:59 PM yesterday is not today.
     * A null timestamp is never today.
     */
    private boolean isTimestampToday(Timestamp timestamp) {
        if (timestamp == null) return false;
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        today.setTimeInMillis(getCurrentISTMillis());

        Calendar stamped = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        stamped.setTime(timestamp.toDate());

        return today.get(Calendar.YEAR) == stamped.get(Calendar.YEAR) &&
               today.get(Calendar.DAY_OF_YEAR) == stamped.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Unlike getDisplayResult, status is checked first and only the open half is ever shown, as in
     * "123 - 6".
     */
    public String getStarlineDisplayResult() {
        if (shouldMaskResults()) {
            return "***-*";
        }

        int currentStatus = getMarketStatus();
        if (currentStatus == MARKET_CLOSE_TODAY || currentStatus == MARKET_YET_TO_OPEN) {
            return "***-*";
        }

        boolean isOpenUpdatedToday = isTimestampToday(open_result_updated_at);
        String a_open = (isOpenUpdatedToday && aankdo_open != null && !aankdo_open.isEmpty()) ? aankdo_open : "***";
        String f_open = (isOpenUpdatedToday && figure_open != null && !figure_open.isEmpty()) ? figure_open : "*";

        return a_open + " - " + f_open;
    }

    public String getJackpotDisplayResult() {
        if (shouldMaskResults()) {
            return "**";
        }

        int currentStatus = getMarketStatus();
        if (currentStatus == MARKET_CLOSE_TODAY || currentStatus == MARKET_YET_TO_OPEN) {
            return "**";
        }

        boolean isOpenUpdatedToday = isTimestampToday(open_result_updated_at);
        // The jodi is gated on the open result's timestamp, not a jodi-specific one.
        return (isOpenUpdatedToday && jodi != null && !jodi.isEmpty()) ? jodi : "**";
    }

    /**
     * This masks when the hour is in [1, startHour). Hour 0 is never masked, and a start hour of 1
     * or less never masks.
     */
    private boolean shouldMaskResults() {
        // Check if current time is between 1:00 AM and the betting start hour
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        cal.setTimeInMillis(getCurrentISTMillis());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int startHour = CommonUtils.getBettingStartHour();

        if (hour >= 1 && hour < startHour) {
            // It is between 1:00 AM and betting start time. No betting allowed.
            // But if next-day, check if today's close time is still running from yesterday's open
            if (close_next_day) {
                long now = getCurrentISTMillis();
                long openMillis = getTimeInISTMillis(open_time_formatted);
                long closeMillis = getTimeInISTMillis(close_time_formatted);
                long actualCloseMillis = closeMillis + 86400000L; // Shift close to next day

                // Same overnight test as in getMarketStatus, so masking and status agree for
                // markets still running from yesterday.
                if (now < openMillis && now <= actualCloseMillis - 86400000L) {
                    // Market is still running from yesterday's open
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String getTiming() {
        // Null times are printed as "null".
        return "Timing: " + open_time_formatted + " - " + close_time_formatted;
    }

    public boolean isPlayable() {
        int status = getMarketStatus();
        // Yet-to-open counts as playable, so bids can be placed before the open.
        return status == MARKET_OPEN || status == MARKET_YET_TO_OPEN;
    }

    // ── Helper times (IST) ────────────────────────────────────────────────────

    private long getCurrentISTMillis() {
        return CommonUtils.getCurrentISTMillis();
    }

    /**
     * Parses "11:15 AM" into absolute milliseconds for today's date in IST.
     */
    private long getTimeInISTMillis(String timeStr) {
        // A null or unparseable time returns 0, the epoch, not a time today.
        if (timeStr == null) return 0L;
        try {
            // Locale.US lets "AM"/"PM" parse whatever the device language. The formatter is kept
            // local because SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date date = sdf.parse(timeStr);
            if (date == null) return 0L;

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            now.setTimeInMillis(getCurrentISTMillis());

            Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // The parsed date falls on 1 Jan 1970 IST. Copying today's year, month and day keeps
            // only the hour and minute. Example: "11:15 AM" becomes today at 11:15 IST.
            target.setTime(date);
            target.set(Calendar.YEAR, now.get(Calendar.YEAR));
            target.set(Calendar.MONTH, now.get(Calendar.MONTH));
            target.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            return target.getTimeInMillis();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
