package app.time;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO-8601 period such as "P7D", "P1W", "P1M" or "P1Y2M3D".
 */
public class ParsedPeriod {

    private static final Pattern PATTERN = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final int years;
    private final int months;
    private final int days;

    private ParsedPeriod(int years, int months, int days) {
        this.years = years;
        this.months = months;
        this.days = days;
    }

    /**
     * Throws IllegalArgumentException for text that is not such a period.
     */
    public static ParsedPeriod parse(String text) {
        Matcher matcher = text == null ? null : PATTERN.matcher(text.trim().toUpperCase(Locale.US));
        if (matcher == null || !matcher.matches() || text.trim().length() < 3) {
            throw new IllegalArgumentException("not a period: " + text);
        }
        return new ParsedPeriod(number(matcher.group(1)), number(matcher.group(2)),
                number(matcher.group(3)) * 7 + number(matcher.group(4)));
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    /**
     * The period in days alone, counting a month as 30 days and a year as 365.
     */
    public ParsedPeriod toDays() {
        return new ParsedPeriod(0, 0, years * 365 + months * 30 + days);
    }

    public int getDays() {
        return days;
    }
}
