// Stand-in for the collapsible calendar library's Week (com.wefika.calendar, which no registry here serves): the
// seven days from a Monday.
package com.wefika.calendar.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Week extends RangeUnit {
    private final List<Day> days;

    /**
     * The week holding {@code anyDay}; {@code month} (first day of a month, or null) marks the days outside that
     * month, and days before {@code minDate} or after {@code maxDate} are disabled.
     */
    Week(LocalDate anyDay, LocalDate today, LocalDate minDate, LocalDate maxDate, LocalDate month) {
        super(anyDay.withDayOfWeek(DateTimeConstants.MONDAY), anyDay.withDayOfWeek(DateTimeConstants.SUNDAY));
        List<Day> list = new ArrayList<>(7);
        for (LocalDate d = getFrom(); !d.isAfter(getTo()); d = d.plusDays(1)) {
            boolean enabled = (minDate == null || !d.isBefore(minDate)) && (maxDate == null || !d.isAfter(maxDate));
            boolean inMonth = month == null
                    || (d.getYear() == month.getYear() && d.getMonthOfYear() == month.getMonthOfYear());
            list.add(new Day(d, d.equals(today), enabled, inMonth));
        }
        days = Collections.unmodifiableList(list);
    }

    public List<Day> getDays() {
        return days;
    }

    @Override
    List<Day> allDays() {
        return days;
    }
}
