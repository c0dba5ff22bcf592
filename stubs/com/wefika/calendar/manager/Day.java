// Stand-in for the collapsible calendar library's Day (com.wefika.calendar, a calendar-view library no registry here
// serves; the app uses a fork with per-day dots): one day of a week row, with the counts and colours of the dots
// the app sets on it.
package com.wefika.calendar.manager;

import org.joda.time.LocalDate;

public class Day {
    private final LocalDate date;
    private final boolean today;
    private final boolean enabled;
    private final boolean inMonth;
    private boolean selected;
    private Integer[] dotCounts = new Integer[0];
    private String[] dotColors = new String[0];
    private Runnable onChange;

    Day(LocalDate date, boolean today, boolean enabled, boolean inMonth) {
        this.date = date;
        this.today = today;
        this.enabled = enabled;
        this.inMonth = inMonth;
    }

    public LocalDate getDate() {
        return date;
    }

    public boolean isToday() {
        return today;
    }

    /** False for a day outside the manager's minimum and maximum dates. */
    public boolean isEnabled() {
        return enabled;
    }

    /** False for a day of a neighbouring month shown in a month's first or last week. */
    public boolean isInMonth() {
        return inMonth;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            changed();
        }
    }

    /** How many dots to draw for each colour of {@link #setDotColors}, index by index. */
    public void setDotCounts(Integer[] counts) {
        dotCounts = counts != null ? counts.clone() : new Integer[0];
        changed();
    }

    /** The dot colours as "#RRGGBB" strings. */
    public void setDotColors(String[] colors) {
        dotColors = colors != null ? colors.clone() : new String[0];
        changed();
    }

    public Integer[] getDotCounts() {
        return dotCounts.clone();
    }

    public String[] getDotColors() {
        return dotColors.clone();
    }

    /** Run when the day's selection or dots change (the view showing the day redraws). */
    public void setOnChangeListener(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
