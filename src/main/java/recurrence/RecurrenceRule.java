package recurrence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An RRULE string such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10", split into its parts.
 * Only FREQ, INTERVAL, BYDAY, BYMONTHDAY, COUNT and UNTIL are read; other parts are ignored.
 */
public class RecurrenceRule {

    /**
     * One BYDAY entry: a Calendar day of week, with an optional ordinal (1MO is the first Monday,
     * -1FR the last Friday, 0 every such day).
     */
    public static class ByDay {
        public final int ordinal;
        public final int weekday;

        ByDay(int ordinal, int weekday) {
            this.ordinal = ordinal;
            this.weekday = weekday;
        }
    }

    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private String freq;
    private int interval = 1;
    private final List<ByDay> byDay = new ArrayList<>();
    private final List<Integer> byMonthDay = new ArrayList<>();
    private Integer count;
    private Long until;

    /**
     * Reads the rule. A leading "RRULE:" is skipped. Throws IllegalArgumentException when FREQ is
     * missing or a part does not parse.
     */
    public void parse(String rrule) {
        if (rrule == null) {
            throw new IllegalArgumentException("no rule");
        }
        String rule = rrule.trim();
        if (rule.toUpperCase(Locale.US).startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 1) {
                continue;
            }
            String name = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim().toUpperCase(Locale.US);
            switch (name) {
                case "FREQ":
                    freq = value;
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    if (interval < 1) {
                        throw new IllegalArgumentException("INTERVAL " + value);
                    }
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "UNTIL":
                    until = parseUntil(value);
                    break;
                case "BYMONTHDAY":
                    for (String day : value.split(",")) {
                        byMonthDay.add(Integer.parseInt(day.trim()));
                    }
                    break;
                case "BYDAY":
                    for (String day : value.split(",")) {
                        byDay.add(parseByDay(day.trim()));
                    }
                    break;
                default:
                    break;
            }
        }
        if (freq == null) {
            throw new IllegalArgumentException("no FREQ in " + rrule);
        }
    }

    private static ByDay parseByDay(String day) {
        if (day.length() < 2) {
            throw new IllegalArgumentException("BYDAY " + day);
        }
        String code = day.substring(day.length() - 2);
        String ordinal = day.substring(0, day.length() - 2);
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i].equals(code)) {
                int n = ordinal.isEmpty() ? 0 : Integer.parseInt(ordinal.startsWith("+") ? ordinal.substring(1) : ordinal);
                return new ByDay(n, Calendar.SUNDAY + i);
            }
        }
        throw new IllegalArgumentException("BYDAY " + day);
    }

    /**
     * UNTIL as a UTC time ("...Z"), a local time, or a date; a date includes the whole day.
     */
    private static Long parseUntil(String value) {
        try {
            if (value.length() == 8) {
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(value));
                endOfDay.add(Calendar.DATE, 1);
                return endOfDay.getTimeInMillis() - 1;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            if (value.endsWith("Z")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                value = value.substring(0, value.length() - 1);
            }
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("UNTIL " + value);
        }
    }

    public String getFreq() {
        return freq;
    }

    public int getInterval() {
        return interval;
    }

    public List<ByDay> getByDay() {
        return byDay;
    }

    public List<Integer> getByMonthDay() {
        return byMonthDay;
    }

    /**
     * The number of occurrences, counting the start itself, or null for no limit.
     */
    public Integer getCount() {
        return count;
    }

    /**
     * The last time an occurrence may have, in epoch milliseconds, or null for no limit.
     */
    public Long getUntil() {
        return until;
    }
}
