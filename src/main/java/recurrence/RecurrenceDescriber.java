/*
 * Builds an English sentence for a recurrence rule from its frequency, interval and BYDAY or
 * BYMONTHDAY parts, with the COUNT or UNTIL end added if requested. Weekday names come from the
 * resources' locale; the other words are fixed English.
 */
package recurrence;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * A recurrence rule in words, e.g. "Every 2 weeks on Mon, Wed, until 31 Dec 2027".
 */
public class RecurrenceDescriber {

    /**
     * Ordinals 1 to 5 map to indexes 0 to 4; any other positive ordinal prints the weekday alone.
     */
    private static final String[] ORDINALS = {"first", "second", "third", "fourth", "fifth"};

    /**
     * withEnd adds the rule's end: its COUNT ("5 times") or UNTIL date.
     */
    public static String describe(Context context, Resources resources, RecurrenceRule rule, boolean withEnd) {
        Locale locale = resources.getConfiguration().locale;
        // getShortWeekdays is indexed by the Calendar day constants 1 to 7, with index 0 empty,
        // and ByDay.weekday is used directly as the index.
        String[] weekdays = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        int interval = rule.getInterval();
        StringBuilder text = new StringBuilder();
        switch (rule.getFreq()) {
            case "DAILY":
                // An interval of 1 reads "Daily"; 3 reads "Every 3 days".
                text.append(interval == 1 ? "Daily" : "Every " + interval + " days");
                break;
            case "WEEKLY":
                text.append(interval == 1 ? "Weekly" : "Every " + interval + " weeks");
                if (!rule.getByDay().isEmpty()) {
                    text.append(" on ");
                    for (int i = 0; i < rule.getByDay().size(); i++) {
                        text.append(i > 0 ? ", " : "").append(weekdays[rule.getByDay().get(i).weekday]);
                    }
                }
                break;
            case "MONTHLY":
                text.append(interval == 1 ? "Monthly" : "Every " + interval + " months");
                // Month days take precedence over BYDAY. For example, days 1 and -1 read "Monthly
                // on day 1, the last day".
                if (!rule.getByMonthDay().isEmpty()) {
                    text.append(" on ");
                    for (int i = 0; i < rule.getByMonthDay().size(); i++) {
                        int day = rule.getByMonthDay().get(i);
                        text.append(i > 0 ? ", " : "").append(day == -1 ? "the last day" : "day " + day);
                    }
                } else if (!rule.getByDay().isEmpty()) {
                    text.append(" on ");
                    for (int i = 0; i < rule.getByDay().size(); i++) {
                        RecurrenceRule.ByDay byDay = rule.getByDay().get(i);
                        text.append(i > 0 ? ", " : "");
                        // For example, ordinal 2 on Tuesday reads "the second Tue", and -1 on
                        // Friday reads "the last Fri".
                        if (byDay.ordinal == -1) {
                            text.append("the last ");
                        } else if (byDay.ordinal > 0 && byDay.ordinal <= ORDINALS.length) {
                            text.append("the ").append(ORDINALS[byDay.ordinal - 1]).append(' ');
                        }
                        text.append(weekdays[byDay.weekday]);
                    }
                }
                break;
            case "YEARLY":
                text.append(interval == 1 ? "Yearly" : "Every " + interval + " years");
                break;
            default:
                // An unknown frequency gives "Repeats" with no interval.
                text.append("Repeats");
        }
        if (withEnd) {
            // COUNT takes precedence over UNTIL: a count of 1 reads ", 1 time" and a count of 5
            // reads ", 5 times".
            if (rule.getCount() != null) {
                text.append(", ").append(rule.getCount()).append(rule.getCount() == 1 ? " time" : " times");
            } else if (rule.getUntil() != null) {
                // UNTIL is read as epoch milliseconds and printed in the device's medium date
                // format.
                text.append(", until ").append(DateFormat.getMediumDateFormat(context).format(new Date(rule.getUntil())));
            }
        }
        return text.toString();
    }
}
