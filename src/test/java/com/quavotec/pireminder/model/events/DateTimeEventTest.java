package com.quavotec.pireminder.model.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time left to a reminder, as its toast and its list row word it. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeEventTest {
    @Test
    public void minutesRoundedUpCarryIntoTheHour() {
        Context context = RuntimeEnvironment.getApplication();
        DateTimeEvent in4h = new DateTimeEvent(System.currentTimeMillis() + 4 * 3600_000L - 20_000L);
        assertEquals("4 h", in4h.getValueString(context)); // not "3 h 60 min"
        DateTimeEvent in1h = new DateTimeEvent(System.currentTimeMillis() + 3600_000L - 20_000L);
        assertEquals("1 h", in1h.getValueString(context));
        assertNotEquals("60 min", in1h.getMiniValueString(context)); // the clock time, as for an hour or more
    }
}
