// Stand-in for the collapsible calendar library's RangeUnit (com.wefika.calendar, which no registry here serves):
// the span of days the calendar shows, a Week or a Month.
package com.wefika.calendar.manager;

import org.joda.time.LocalDate;

import java.util.List;

public abstract class RangeUnit {
    private final LocalDate from;
    private final LocalDate to;

    RangeUnit(LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
    }

    public LocalDate getFrom() {
        return from;
    }

    public LocalDate getTo() {
        return to;
    }

    public boolean contains(LocalDate date) {
        return !date.isBefore(from) && !date.isAfter(to);
    }

    /** Every day shown, week by week. */
    abstract List<Day> allDays();

    void select(LocalDate date) {
        for (Day day : allDays()) {
            day.setSelected(day.getDate().equals(date));
        }
    }
}
