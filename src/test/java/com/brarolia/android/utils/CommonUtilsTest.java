/*
 * Pins the app's synced clock to chosen IST times and checks CommonUtils' market-date and play-day
 * rules, along with MarketModel's status and result masking, which rest on them. Tests move the
 * clock with at() between assertions, so one model is judged at several moments. tearDown puts
 * back the clock and the betting start hour, so the next test starts unpinned.
 */
package com.brarolia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarolia.android.models.MarketModel;
import com.google.firebase.Timestamp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The market-time rules the bet, home and chart jobs rest on, at fixed IST clocks. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /** Sets the app's clock (the server-synced one) to an IST date and time. */
    private static void at(String istDateTime) throws Exception {
        // Parsing in Asia/Kolkata makes the strings IST wall-clock times whatever the JVM's
        // default zone is.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // parse throws ParseException on a malformed string, which is why each test declares
        // throws Exception.
        CommonUtils.syncWithServerTime(f.parse(istDateTime).getTime());
    }

    /**
     * Only the times and the next-day flag are set. Status and approval keep the model's defaults.
     */
    private static MarketModel market(String open, String close, boolean nextDay) {
        MarketModel m = new MarketModel();
        m.setOpen_time_formatted(open);
        m.setClose_time_formatted(close);
        m.setClose_next_day(nextDay);
        return m;
    }

    @After
    public void tearDown() {
        CommonUtils.syncWithServerTime(0);
        // Zero is the value restored here because one test sets the start hour to 6.
        CommonUtils.setBettingStartHour(0);
    }

    @Test
    public void overnightMarketBetsBelongToTheDayItOpened() throws Exception {
        // At 01:30, a 10 PM–2 AM overnight market is still in the session that opened the previous
        // evening, so its date is the day before. Without the next-day flag, the same times give
        // today's date.
        at("2026-03-01 01:30");
        assertEquals("2026-02-28", CommonUtils.getMarketDate("10:00 PM", "02:00 AM", true));
        assertEquals("2026-03-01", CommonUtils.getMarketDate("10:00 PM", "02:00 AM", false));
        // After 2 AM that session has ended and the date is today again. It is also today at
        // 23:00, in the session that opened that evening.
        at("2026-03-01 03:00");
        assertEquals("2026-03-01", CommonUtils.getMarketDate("10:00 PM", "02:00 AM", true));
        at("2026-03-01 23:00");
        assertEquals("2026-03-01", CommonUtils.getMarketDate("10:00 PM", "02:00 AM", true));
    }

    @Test
    public void playDaysDecideOnlyForTheirOwnDay() throws Exception {
        at("2026-03-10 12:00"); // a Tuesday
        // A null map means the market is open. A map decides only the day it names, matched
        // without regard to case ("tue", "Tue", "TUE"), so a Mon entry leaves Tuesday open.
        assertTrue(CommonUtils.isMarketOpenToday(null));
        assertFalse(CommonUtils.isMarketOpenToday(Collections.singletonMap("tue", false)));
        assertTrue(CommonUtils.isMarketOpenToday(Collections.singletonMap("Tue", true)));
        assertTrue(CommonUtils.isMarketOpenToday(Collections.singletonMap("Mon", false)));
        Map<String, Boolean> nullDay = new HashMap<>();
        // A Tuesday entry holding null counts as closed, not as missing.
        nullDay.put("TUE", null);
        assertFalse(CommonUtils.isMarketOpenToday(nullDay));
    }

    @Test
    public void marketStatusFollowsTheClockAndTheAdmin() throws Exception {
        MarketModel day = market("10:00 AM", "11:00 AM", false);
        // Before opening, the market is yet to open but still playable. At 11:01, after the close,
        // it is closed and not playable.
        at("2026-03-10 09:00");
        assertEquals(MarketModel.MARKET_YET_TO_OPEN, day.getMarketStatus());
        assertTrue(day.isPlayable());
        at("2026-03-10 10:30");
        assertEquals(MarketModel.MARKET_OPEN, day.getMarketStatus());
        at("2026-03-10 11:01");
        assertEquals(MarketModel.MARKET_CLOSED, day.getMarketStatus());
        assertFalse(day.isPlayable());

        MarketModel night = market("10:00 PM", "02:00 AM", true);
        // At 01:30 the overnight market is open in the session from the evening before. At 03:00
        // it is waiting for that night's opening.
        at("2026-03-10 01:30");
        assertEquals(MarketModel.MARKET_OPEN, night.getMarketStatus());
        at("2026-03-10 03:00");
        assertEquals(MarketModel.MARKET_YET_TO_OPEN, night.getMarketStatus());

        at("2026-03-10 10:30");
        // The status market_close_today overrides the clock. With the status cleared, is_approved
        // false gives the same close-today state.
        day.setStatus("market_close_today");
        assertEquals(MarketModel.MARKET_CLOSE_TODAY, day.getMarketStatus());
        day.setStatus(null);
        day.setIs_approved(false);
        assertEquals(MarketModel.MARKET_CLOSE_TODAY, day.getMarketStatus());
    }

    @Test
    public void resultsShowOnlyTodaysHalvesAndHideBeforeBettingStarts() throws Exception {
        MarketModel m = market("10:00 AM", "11:00 AM", false);
        m.setAankdo_open("123");
        m.setFigure_open("6");
        m.setFigure_close("4");
        m.setAankdo_close("789");
        at("2026-03-10 10:30");
        // The open half was written now, so it shows as 123-6 with the close figure and close pana
        // masked. The starline form gives 123 - 6.
        m.setOpen_result_updated_at(new Timestamp(new Date(CommonUtils.getCurrentISTMillis())));
        assertEquals("123-6*-***", m.getDisplayResult());
        assertEquals("123 - 6", m.getStarlineDisplayResult());

        at("2026-03-10 12:00");
        // The close half was last written yesterday, so it stays hidden.
        m.setClose_result_updated_at(new Timestamp(new Date(CommonUtils.getCurrentISTMillis() - 86400000L)));
        assertEquals("123-6*-***", m.getDisplayResult());
        // Once the close half is rewritten today, it appears: figures 6 and 4 join into 64,
        // followed by the close pana 789.
        m.setClose_result_updated_at(new Timestamp(new Date(CommonUtils.getCurrentISTMillis())));
        assertEquals("123-64-789", m.getDisplayResult());

        // With betting starting at 6, at 03:00 on the next day every digit is masked in both
        // display forms, since betting has not yet begun.
        CommonUtils.setBettingStartHour(6);
        at("2026-03-11 03:00");
        assertEquals("***-**-***", m.getDisplayResult());
        assertEquals("***-*", m.getStarlineDisplayResult());
    }
}
