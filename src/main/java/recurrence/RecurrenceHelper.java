/*
 * Finds the next occurrence of a recurring event and shows pickers for a one-off time. The rule
 * string is parsed into a fresh RecurrenceRule. The series is then walked period by period (days,
 * weeks, months or years, times INTERVAL). Each period becomes sorted candidate times that carry
 * the start's time of day, filtered by the start, UNTIL, COUNT and the bound to beat. Without
 * COUNT the walk jumps ahead by periodsToSkip; with COUNT it walks from the start's own period so
 * every occurrence is counted. The picker methods seed dialogs from the callback's default event
 * and hand the picked minute back as a DateTimeEvent.
 */
package recurrence;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.support.AppLog;
import callbacks.SnoozeCallback;

/**
 * Occurrences of an event's rrule, and the time and date-time pickers that hand a picked time to
 * a {@link SnoozeCallback}.
 *
 * A series starts at the event's dtstart, which is always its first occurrence; each later one
 * keeps the start's time of day in the device time zone. COUNT counts the start too.
 */
public class RecurrenceHelper {

    private static final String TAG = "RecurrenceHelper";
    /** Periods tried before giving up on a rule whose pattern never matches. */
    private static final int MAX_PERIODS = 100000;

    private final Context context;
    /**
     * Both the source of the pickers' default time and the receiver of the picked one.
     */
    private final SnoozeCallback callback;

    public RecurrenceHelper(Context context, SnoozeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The event's next occurrence after now, or -1 when its rule has none left.
     */
    public static long getNextOccurrence(EventBase event) {
        return getNextOccurrence(event.getDtStart(), event.getRRule());
    }

    /**
     * The next occurrence after now of the series starting at start, or -1 when none is left.
     */
    public static long getNextOccurrence(long start, String rrule) {
        // Measured against the device clock, so the result is strictly after the moment of the
        // call; a null from next, for a blank, unreadable or finished rule, becomes -1.
        Long next = next(start, rrule, System.currentTimeMillis());
        return next == null ? -1 : next;
    }

    /**
     * The event's first occurrence strictly after the given time, or null when none is left.
     */
    public static Long nextOccurrence(EventBase event, long after) {
        return next(event.getDtStart(), event.getRRule(), after);
    }

    /**
     * Blank and unparsable rules give null, the same as a finished series; a parse error is only
     * logged.
     */
    static Long next(long start, String rrule, long after) {
        if (rrule == null || rrule.trim().isEmpty()) {
            return null;
        }
        // A fresh rule per call, since parse appends BYDAY and BYMONTHDAY entries to its lists
        // instead of replacing them.
        RecurrenceRule rule = new RecurrenceRule();
        try {
            rule.parse(rrule);
        } catch (IllegalArgumentException e) {
            AppLog.error(TAG, "bad rrule " + rrule + ": " + e.getMessage());
            return null;
        }
        return next(start, rule, after);
    }

    static Long next(long start, RecurrenceRule rule, long after) {
        Integer count = rule.getCount();
        Long until = rule.getUntil();
        // A COUNT below 1 or an UNTIL before the start leaves no occurrence at all, not even the
        // start.
        if ((count != null && count < 1) || (until != null && start > until)) {
            return null;
        }
        // The start is the first occurrence whether or not it matches BYDAY or BYMONTHDAY, so it
        // is returned as is when it already lies after the bound.
        if (start > after) {
            return start;
        }
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(start);
        // The start is already counted, so with COUNT=3 the first two later matches are
        // occurrences two and three, and the next one ends the series.
        int counted = 1;
        // Skipping ahead is only allowed without COUNT, since skipped periods would leave their
        // occurrences uncounted.
        long firstPeriod = count == null ? periodsToSkip(base, rule, after) : 0;
        // Gives up with null after MAX_PERIODS periods, which stops a pattern that never matches,
        // such as FREQ=DAILY;BYMONTHDAY=32.
        for (long k = firstPeriod; k < firstPeriod + MAX_PERIODS; k++) {
            List<Long> occurrences = occurrencesInPeriod(base, rule, (int) k);
            // An unknown FREQ ends the search.
            if (occurrences == null) {
                return null;
            }
            for (long time : occurrences) {
                // Period 0 can hold days before the start, for instance the Monday of a weekly
                // series that starts on a Wednesday; these are neither counted nor returned.
                if (time <= start) {
                    continue;
                }
                // Times grow within a period and from one period to the next, so the first time
                // past UNTIL means no later one can qualify.
                if (until != null && time > until) {
                    return null;
                }
                counted++;
                if (count != null && counted > count) {
                    return null;
                }
                // Times up to the bound still advance the count but are passed over.
                if (time > after) {
                    return time;
                }
            }
        }
        return null;
    }

    /**
     * Whole periods that surely end before after, so a rule without COUNT need not walk from its
     * start. Kept a little short of the exact number to stay clear of daylight-saving shifts.
     */
    private static long periodsToSkip(Calendar base, RecurrenceRule rule, long after) {
        long day = 24L * 60 * 60 * 1000;
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(after);
        long periods;
        switch (rule.getFreq()) {
            case "DAILY":
                // A DAILY rule with INTERVAL=1 whose start lies ten days before the bound skips 8
                // periods; the two spare ones absorb a shortened day around a daylight-saving
                // change.
                periods = (after - base.getTimeInMillis()) / (day * rule.getInterval()) - 2;
                break;
            case "WEEKLY":
                periods = (after - base.getTimeInMillis()) / (7 * day * rule.getInterval()) - 2;
                break;
            case "MONTHLY":
                // Counts calendar months between the two dates, ignoring the day of month: a start
                // in January 2020 and a bound in March 2021 with INTERVAL=1 give 14 months and
                // skip 13.
                periods = ((to.get(Calendar.YEAR) - base.get(Calendar.YEAR)) * 12L
                        + to.get(Calendar.MONTH) - base.get(Calendar.MONTH)) / rule.getInterval() - 1;
                break;
            case "YEARLY":
                periods = (to.get(Calendar.YEAR) - base.get(Calendar.YEAR)) / rule.getInterval() - 1;
                break;
            default:
                // Unknown frequencies skip nothing and then end in occurrencesInPeriod returning
                // null.
                periods = 0;
        }
        // A negative result, when the bound is within the first periods, means walking from the
        // start.
        return Math.max(0, periods);
    }

    /**
     * The occurrence times of period k (k intervals after the start's period), sorted, or null for
     * a frequency this helper does not know.
     */
    private static List<Long> occurrencesInPeriod(Calendar base, RecurrenceRule rule, int k) {
        List<Calendar> days = new ArrayList<>();
        int step = k * rule.getInterval();
        switch (rule.getFreq()) {
            case "DAILY": {
                // DAILY has one candidate, the day step days after the start, kept only when it
                // passes BYDAY and BYMONTHDAY (each passes when empty).
                Calendar day = (Calendar) base.clone();
                day.add(Calendar.DATE, step);
                if (matchesByDay(day, rule) && matchesByMonthDay(day, rule)) {
                    days.add(day);
                }
                break;
            }
            case "WEEKLY": {
                Calendar weekStart = (Calendar) base.clone();
                // Weeks run Monday to Sunday: for a start on a Wednesday daysFromMonday is 2, so
                // weekStart is two days earlier and then moves step weeks.
                weekStart.add(Calendar.DATE, -daysFromMonday(base));
                weekStart.add(Calendar.DATE, 7 * step);
                for (int i = 0; i < 7; i++) {
                    Calendar day = (Calendar) weekStart.clone();
                    day.add(Calendar.DATE, i);
                    // Without BYDAY only the start's weekday is taken; with it, every listed
                    // weekday, since ordinals are not applied here.
                    boolean wanted = rule.getByDay().isEmpty()
                            ? i == daysFromMonday(base)
                            : matchesByDay(day, rule);
                    if (wanted) {
                        days.add(day);
                    }
                }
                break;
            }
            case "MONTHLY": {
                Calendar month = (Calendar) base.clone();
                // Moving on day 1 keeps Calendar.add from clamping, as it would turn 31 January
                // plus one month into the end of February; the real day numbers are set below.
                month.set(Calendar.DAY_OF_MONTH, 1);
                month.add(Calendar.MONTH, step);
                int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
                List<Integer> dayNumbers = new ArrayList<>();
                // BYMONTHDAY takes precedence, so BYDAY is not used when both are given.
                if (!rule.getByMonthDay().isEmpty()) {
                    for (int monthDay : rule.getByMonthDay()) {
                        // Negative days count from the end: -1 in a 30-day month is 30 + (-1) + 1
                        // = 30.
                        dayNumbers.add(monthDay > 0 ? monthDay : lastDay + monthDay + 1);
                    }
                } else if (!rule.getByDay().isEmpty()) {
                    for (RecurrenceRule.ByDay byDay : rule.getByDay()) {
                        dayNumbers.addAll(weekdaysInMonth(month, lastDay, byDay));
                    }
                } else {
                    // With neither list, the start's own day of month is used.
                    dayNumbers.add(base.get(Calendar.DAY_OF_MONTH));
                }
                for (int dayNumber : dayNumbers) {
                    // Days the month lacks are dropped rather than clamped, so a series on the
                    // 31st skips 30-day months.
                    if (dayNumber >= 1 && dayNumber <= lastDay) {
                        Calendar day = (Calendar) month.clone();
                        day.set(Calendar.DAY_OF_MONTH, dayNumber);
                        days.add(day);
                    }
                }
                break;
            }
            case "YEARLY": {
                Calendar year = (Calendar) base.clone();
                // Only the year moves; the month stays the start's, and YEARLY reads neither BYDAY
                // nor BYMONTHDAY.
                year.set(Calendar.DAY_OF_MONTH, 1);
                year.add(Calendar.YEAR, step);
                // A start on 29 February only recurs in leap years.
                if (base.get(Calendar.DAY_OF_MONTH) <= year.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    year.set(Calendar.DAY_OF_MONTH, base.get(Calendar.DAY_OF_MONTH));
                    days.add(year);
                }
                break;
            }
            default:
                return null;
        }
        List<Long> times = new ArrayList<>();
        for (Calendar day : days) {
            // Every candidate takes the start's wall-clock time, so a 9:00 series stays at 9:00
            // local time across a daylight-saving change.
            day.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
            day.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            day.set(Calendar.SECOND, base.get(Calendar.SECOND));
            day.set(Calendar.MILLISECOND, base.get(Calendar.MILLISECOND));
            // Drops duplicates such as BYMONTHDAY=1,1 or BYDAY=1MO,MO landing on the same day.
            if (!times.contains(day.getTimeInMillis())) {
                times.add(day.getTimeInMillis());
            }
        }
        // The rule's lists can come in any order, and next relies on ascending times for its UNTIL
        // check.
        Collections.sort(times);
        return times;
    }

    private static int daysFromMonday(Calendar day) {
        // Calendar numbers Sunday 1 and Monday 2, so Monday gives 0 and Sunday (1 - 2 + 7) % 7 =
        // 6.
        return (day.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
    }

    private static boolean matchesByDay(Calendar day, RecurrenceRule rule) {
        if (rule.getByDay().isEmpty()) {
            return true;
        }
        for (RecurrenceRule.ByDay byDay : rule.getByDay()) {
            // Compares the weekday only; an ordinal such as the 1 in 1MO is not applied here.
            if (byDay.weekday == day.get(Calendar.DAY_OF_WEEK)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesByMonthDay(Calendar day, RecurrenceRule rule) {
        if (rule.getByMonthDay().isEmpty()) {
            return true;
        }
        int lastDay = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int monthDay : rule.getByMonthDay()) {
            int dayNumber = monthDay > 0 ? monthDay : lastDay + monthDay + 1;
            if (dayNumber == day.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Day numbers of the month that fall on byDay's weekday: all of them, or only the nth (from
     * the end when n is negative).
     */
    private static List<Integer> weekdaysInMonth(Calendar month, int lastDay, RecurrenceRule.ByDay byDay) {
        List<Integer> matches = new ArrayList<>();
        Calendar day = (Calendar) month.clone();
        for (int d = 1; d <= lastDay; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            if (day.get(Calendar.DAY_OF_WEEK) == byDay.weekday) {
                matches.add(d);
            }
        }
        if (byDay.ordinal == 0) {
            return matches;
        }
        // With Fridays on the 3rd, 10th, 17th, 24th and 31st, ordinal 2 gives index 1, the 10th,
        // and ordinal -1 gives index 5 - 1 = 4, the 31st.
        int index = byDay.ordinal > 0 ? byDay.ordinal - 1 : matches.size() + byDay.ordinal;
        List<Integer> nth = new ArrayList<>();
        // An ordinal past the month's count, such as a fifth Monday in a month with four, gives no
        // day.
        if (index >= 0 && index < matches.size()) {
            nth.add(matches.get(index));
        }
        return nth;
    }

    /**
     * Picks a time on the default event's day and hands it to the callback.
     */
    public void showTimePicker() {
        // The default event's date, or today, stays; only the hour and minute are picked.
        showTimePicker(defaultTime());
    }

    /**
     * Picks a date, then a time on it, starting from the default event's time.
     */
    public void showDateTimePicker() {
        // One Calendar is carried through both dialogs, so the picked date survives into the time
        // picker.
        final Calendar calendar = defaultTime();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date fields change; DatePicker months are zero-based like Calendar's.
                calendar.set(year, month, dayOfMonth);
                showTimePicker(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(final Calendar calendar) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are cleared so the result falls on a whole minute.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                callback.onEventSelected(new DateTimeEvent(calendar.getTimeInMillis()), null);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context)).show();
    }

    private Calendar defaultTime() {
        Calendar calendar = Calendar.getInstance();
        EventBase event = callback.getDefaultEvent();
        // A default event without a positive value leaves the current time.
        if (event != null && event.getLongValue() > 0) {
            calendar.setTimeInMillis(event.getLongValue());
        }
        return calendar;
    }
}
