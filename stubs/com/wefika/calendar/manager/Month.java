// Stand-in for the collapsible calendar library's Month (com.wefika.calendar, which no registry here serves): a
// calendar month as the weeks (Monday to Sunday) that hold its days.
package com.wefika.calendar.manager;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Month extends RangeUnit {
    private final List<Week> weeks;

    Month(LocalDate anyDay, LocalDate today, LocalDate minDate, LocalDate maxDate) {
        super(anyDay.withDayOfMonth(1), anyDay.dayOfMonth().withMaximumValue());
        List<Week> list = new ArrayList<>(6);
        for (LocalDate d = getFrom(); !d.isAfter(getTo()); d = d.plusWeeks(1)) {
            list.add(new Week(d, today, minDate, maxDate, getFrom()));
        }
        // A month starting late in a week can end in a week the weekly steps above passed over.
        Week last = list.get(list.size() - 1);
        if (last.getTo().isBefore(getTo())) {
            list.add(new Week(getTo(), today, minDate, maxDate, getFrom()));
        }
        weeks = Collections.unmodifiableList(list);
    }

    public List<Week> getWeeks() {
        return weeks;
    }

    @Override
    List<Day> allDays() {
        List<Day> all = new ArrayList<>();
        for (Week week : weeks) {
            all.addAll(week.getDays());
        }
        return all;
    }
}
