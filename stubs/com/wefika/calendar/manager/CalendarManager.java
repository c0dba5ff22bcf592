// Stand-in for the collapsible calendar library's CalendarManager (com.wefika.calendar, which no registry here
// serves): the selected day, the shown week or month (the "units"), the state (week or month) and the date range
// the calendar may move in.
package com.wefika.calendar.manager;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

public class CalendarManager {

    public enum State {
        MONTH,
        WEEK
    }

    private State state;
    private LocalDate selected;
    private LocalDate minDate;
    private LocalDate maxDate;
    private RangeUnit units;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        this.state = state;
        init(selected, minDate, maxDate);
    }

    /** Selects the day and shows the week or month that holds it, within the new range. */
    public void init(LocalDate selected, LocalDate minDate, LocalDate maxDate) {
        if (minDate != null && maxDate != null && minDate.isAfter(maxDate)) {
            throw new IllegalArgumentException("minDate is after maxDate");
        }
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.selected = clamp(selected);
        units = unitFor(this.selected);
        units.select(this.selected);
    }

    public State getState() {
        return state;
    }

    /** The shown Week (week state) or Month (month state). */
    public RangeUnit getUnits() {
        return units;
    }

    public LocalDate getSelectedDay() {
        return selected;
    }

    public LocalDate getMinDate() {
        return minDate;
    }

    public LocalDate getMaxDate() {
        return maxDate;
    }

    /**
     * Selects a day within the range; false when it is outside. A day the shown unit does not hold brings its
     * week or month into view.
     */
    public boolean selectDay(LocalDate date) {
        if (!inRange(date)) {
            return false;
        }
        selected = date;
        if (!units.contains(date) && !shownInMonthWeeks(date)) {
            units = unitFor(date);
        }
        units.select(date);
        return true;
    }

    /** Switches between week and month, keeping the selected day (or the shown week) in view. */
    public void toggleView() {
        LocalDate anchor = units.contains(selected) || shownInMonthWeeks(selected) ? selected : units.getFrom();
        state = state == State.WEEK ? State.MONTH : State.WEEK;
        units = unitFor(anchor);
        units.select(selected);
    }

    public boolean hasNext() {
        return maxDate == null || units.getTo().isBefore(maxDate);
    }

    public boolean hasPrev() {
        return minDate == null || units.getFrom().isAfter(minDate);
    }

    /** Shows the next week or month; false at the end of the range. */
    public boolean next() {
        if (!hasNext()) {
            return false;
        }
        units = unitFor(state == State.WEEK ? units.getFrom().plusWeeks(1) : units.getFrom().plusMonths(1));
        units.select(selected);
        return true;
    }

    /** Shows the previous week or month; false at the start of the range. */
    public boolean prev() {
        if (!hasPrev()) {
            return false;
        }
        units = unitFor(state == State.WEEK ? units.getFrom().minusWeeks(1) : units.getFrom().minusMonths(1));
        units.select(selected);
        return true;
    }

    /** The shown month and year, e.g. "March 2024" (for a week, of its first day). */
    public String getHeaderText() {
        return DateTimeFormat.forPattern("MMMM yyyy").withLocale(Locale.getDefault()).print(units.getFrom());
    }

    private RangeUnit unitFor(LocalDate date) {
        LocalDate today = LocalDate.now();
        return state == State.WEEK
                ? new Week(date, today, minDate, maxDate, null)
                : new Month(date, today, minDate, maxDate);
    }

    private boolean shownInMonthWeeks(LocalDate date) {
        if (!(units instanceof Month)) {
            return false;
        }
        for (Week week : ((Month) units).getWeeks()) {
            if (week.contains(date)) {
                return true;
            }
        }
        return false;
    }

    private boolean inRange(LocalDate date) {
        return (minDate == null || !date.isBefore(minDate)) && (maxDate == null || !date.isAfter(maxDate));
    }

    private LocalDate clamp(LocalDate date) {
        if (minDate != null && date.isBefore(minDate)) {
            return minDate;
        }
        if (maxDate != null && date.isAfter(maxDate)) {
            return maxDate;
        }
        return date;
    }
}
