package callbacks;

import com.quavotec.pireminder.model.events.EventBase;

/**
 * What the snooze pickers of {@link recurrence.RecurrenceHelper} start from and where their pick
 * goes.
 */
public interface SnoozeCallback {

    /**
     * The event whose time the pickers show first.
     */
    EventBase getDefaultEvent();

    /**
     * The picked time as a new event; recurrencePeriod is the picked rrule, null when none was
     * picked.
     */
    void onEventSelected(EventBase newEvent, String recurrencePeriod);
}
