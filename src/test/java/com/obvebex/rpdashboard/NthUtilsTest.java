/*
 * Pins NthUtils helpers to fixed inputs and exact expected strings, calling them directly with no
 * app setup. The date case switches the JVM default time zone to UTC so that local-time output
 * such as 9:11 PM is predictable. It restores the old zone in finally, so later code keeps its
 * zone even if an assertion fails. The money, size and number case depends on no zone.
 */
package com.obvebex.rpdashboard;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Dates, money and sizes as the screens show them. */
public class NthUtilsTest {

    /**
     * Builds a calendar in the current default zone at the given instant. Calendars made inside
     * the UTC block are therefore UTC calendars.
     */
    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void datesParseAndFormat() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            long t = 1390597906000L;  // 2014-01-24T21:11:46Z, a Friday
            assertEquals(t, NthUtils.toCalendar("2014-01-24T21:11:46Z").getTimeInMillis());
            // The extra 618 ms are dropped because toIso8601 prints to the second, while
            // toIso8601Millis below keeps them.
            assertEquals("2014-01-24T21:11:46Z", NthUtils.toIso8601(at(t + 618)));
            assertEquals(t + 618, NthUtils.toCalFromIso8601Millis("2014-01-24T21:11:46.618Z").getTimeInMillis());
            assertEquals(t + 618, NthUtils.toDateFromIso8601Millis("2014-01-24T21:11:46.618Z").getTime());
            assertNull(NthUtils.toDateFromIso8601Millis("yesterday"));
            assertEquals("2014-01-24T21:11:46.618Z", NthUtils.toIso8601Millis(at(t + 618)));
            assertEquals("Jan 24, 2014  9:11 PM", NthUtils.toFullDateTime("2014-01-24T21:11:46Z"));
            assertEquals("Jan 24, 2014", NthUtils.toFullDate("2014-01-24T21:11:46Z"));
            assertEquals("Fri", NthUtils.toShortDayOfWeek("2014-01-24T21:11:46Z"));
            assertEquals("1/24", NthUtils.toShortDate("2014-01-24T21:11:46Z"));
            assertEquals("Jan 24, 9:11 PM", NthUtils.toMonthDateTime("2014-01-24T21:11:46Z"));
            assertEquals("", NthUtils.toMonthDate("not a date"));
            // A time without seconds is not read; the current time stands in.
            long now = System.currentTimeMillis();
            // The 60000 ms tolerance covers the time between taking now and the call.
            assertEquals(now, NthUtils.toCalendarUTC("2014-01-24T21:11Z").getTimeInMillis(), 60000);
            assertEquals(now, NthUtils.toCalendar("2014-01-24T21:11Z").getTimeInMillis(), 60000);

            long hour = 3600000L;
            // 36 hours is 1.5 days and shows as 2 days, while 30 hours is 1.25 days and shows as
            // 1. 90 minutes shows as 2 hrs, equal instants give 1 min, and an end before the start
            // gives Invalid.
            assertEquals("2 days", NthUtils.timeBetweenStr(at(t), at(t + 36 * hour)));
            assertEquals("1 day", NthUtils.timeBetweenStr(at(t), at(t + 30 * hour)));
            assertEquals("2 hrs", NthUtils.timeBetweenStr(at(t), at(t + 90 * 60000L)));
            assertEquals("1 min", NthUtils.timeBetweenStr(at(t), at(t)));
            assertEquals("Invalid", NthUtils.timeBetweenStr(at(t + 1), at(t)));
            // daysBetween gives 2 for 36 hours, and daysBetweenCeil takes 25 hours, just over one
            // day, up to 2.
            assertEquals(2, NthUtils.daysBetween(at(t), at(t + 36 * hour)));
            assertEquals(2, NthUtils.daysBetweenCeil(at(t), at(t + 25 * hour)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void moneySizesMinutesAndNumbers() {
        // Zero cents gives an empty string, not 0.00. dollarsToCents drops the $ and truncates
        // $1.239 to 123. Truncation keeps the sign, so -2.789 becomes -2.78 rather than -2.79.
        assertEquals("1.50", NthUtils.centsToDollars(150));
        assertEquals("", NthUtils.centsToDollars(0));
        assertEquals("-0.05", NthUtils.centsToDollars(-5));
        assertEquals(123, NthUtils.dollarsToCents("$1.239"));
        assertEquals(0, NthUtils.dollarsToCents(""));
        assertEquals("2.78", NthUtils.truncateTwoDecimalPlaces(2.789));
        assertEquals("-2.78", NthUtils.truncateTwoDecimalPlaces(-2.789));

        // 1572864 bytes is 1.5 times 1048576. toMBRounded lifts 1 byte to 1 but leaves 0 at 0, and
        // toKB takes 1025 bytes up to 2.
        assertEquals(1.5, NthUtils.toMB(1572864), 0);
        assertEquals(1, NthUtils.toMBRounded(1));
        assertEquals(0, NthUtils.toMBRounded(0));
        assertEquals(2, NthUtils.toKB(1025));

        // A call's minutes round up, and an hour-long call keeps its hour.
        assertEquals(2, NthUtils.millisToMinRoundUp(90000));
        assertEquals(61, NthUtils.millisToMinRoundUp(3660000));

        // The surrounding spaces and the leading 1 of the eleven-digit number are gone before
        // dashes are inserted. The seven-digit number comes back unchanged, and null shows as
        // Unknown.
        assertEquals("555-123-4567", NthUtils.formatPhoneNumber(" 15551234567 "));
        assertEquals("5551234", NthUtils.formatPhoneNumber("5551234"));
        assertEquals("Unknown", NthUtils.formatPhoneNumber(null));
        // 5 appears twice among the four values, so it is returned. The common substring keeps its
        // trailing space and dash.
        assertEquals(5, NthUtils.mostCommonInt(3, 5, 5, 7));
        assertEquals("Basic Plan - ", NthUtils.getLongestCommonSubstring(
                Arrays.asList("Basic Plan - Base Package", "Basic Plan - Magic Package")));
    }
}
