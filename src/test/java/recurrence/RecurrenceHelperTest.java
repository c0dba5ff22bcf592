/*
 * Tests RecurrenceHelper.next(start, rule, after), which returns the first occurrence of the
 * series strictly after the given time, or null when the rule's COUNT or UNTIL has ended the
 * series. Every time is built in the default time zone through the at helper, so expected and
 * returned values compare as exact milliseconds.
 */
package recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;

/**
 * The next-occurrence rule: the first occurrence of the series after a given time.
 */
public class RecurrenceHelperTest {

    /**
     * Takes a 1-based month and passes month - 1 because Calendar months count from zero; for
     * example, at(2026, 1, 10, 9, 0) is 10 January 2026 at 09:00.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Zeroes every field first, so the current seconds and milliseconds do not leak into the
        // result and break the exact equality checks.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void dailyGoesToTheNextDayAtTheStartTime() {
        long start = at(2026, 1, 10, 9, 0);
        // The start is 10 January; 12 January at 09:00 is already before the noon cutoff, so the
        // next occurrence is 13 January.
        assertEquals(Long.valueOf(at(2026, 1, 13, 9, 0)),
                RecurrenceHelper.next(start, "FREQ=DAILY;INTERVAL=1", at(2026, 1, 12, 12, 0)));
    }

    @Test
    public void weeklyTakesTheListedDaysOfEveryOtherWeek() {
        long start = at(2026, 1, 5, 8, 30); // a Monday
        String rule = "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TH";
        // The first week gives Monday the 5th and Thursday the 8th, and the week of the 12th is
        // skipped, so after the 9th comes Monday the 19th.
        assertEquals(Long.valueOf(at(2026, 1, 8, 8, 30)), RecurrenceHelper.next(start, rule, at(2026, 1, 6, 0, 0)));
        assertEquals(Long.valueOf(at(2026, 1, 19, 8, 30)), RecurrenceHelper.next(start, rule, at(2026, 1, 9, 0, 0)));
    }

    @Test
    public void monthlySkipsMonthsWithoutTheStartDay() {
        long start = at(2026, 1, 31, 10, 0);
        // February has no 31st, so that month is skipped rather than moved to its last day.
        assertEquals(Long.valueOf(at(2026, 3, 31, 10, 0)),
                RecurrenceHelper.next(start, "FREQ=MONTHLY", at(2026, 2, 1, 0, 0)));
    }

    @Test
    public void yearlyFromTheTwentyNinthOfFebruaryWaitsForALeapYear() {
        long start = at(2024, 2, 29, 8, 0);
        // The years 2025 to 2027 have no 29 February, so the next occurrence is in 2028.
        assertEquals(Long.valueOf(at(2028, 2, 29, 8, 0)),
                RecurrenceHelper.next(start, "FREQ=YEARLY;INTERVAL=1", at(2024, 3, 1, 0, 0)));
    }

    @Test
    public void countEndsTheSeriesWithTheStartCounted() {
        long start = at(2026, 1, 10, 9, 0);
        assertEquals(Long.valueOf(at(2026, 1, 12, 9, 0)),
                RecurrenceHelper.next(start, "FREQ=DAILY;COUNT=3", at(2026, 1, 11, 9, 0)));
        // COUNT=3 covers the 10th, 11th and 12th; a time equal to the last occurrence finds
        // nothing, because only later times count.
        assertNull(RecurrenceHelper.next(start, "FREQ=DAILY;COUNT=3", at(2026, 1, 12, 9, 0)));
    }

    @Test
    public void untilDateIncludesThatDayAndEndsTheSeries() {
        long start = at(2026, 1, 6, 18, 0);
        // UNTIL names a day, and the 18:00 occurrence on that day is still included.
        assertEquals(Long.valueOf(at(2026, 1, 20, 18, 0)),
                RecurrenceHelper.next(start, "FREQ=WEEKLY;UNTIL=20260120", at(2026, 1, 14, 0, 0)));
        assertNull(RecurrenceHelper.next(start, "FREQ=WEEKLY;UNTIL=20260120", at(2026, 1, 20, 18, 0)));
    }
}
