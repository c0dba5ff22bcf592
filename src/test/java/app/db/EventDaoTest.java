/*
 * Checks EventDao against a real SQLite database from DatabaseHelper. The plain Application config
 * runs these tests without the app's own application class. Each test saves events built by the
 * event helper, then reads them back through the DAO or counts rows in the events and event_attrs
 * tables with raw SQL. Together the tests fix how types map to classes, how server ids count as
 * uploaded, and how updates and deletes treat attributes.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db2.DatabaseHelper;

import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventDaoTest {

    private SQLiteDatabase db;
    /**
     * This DAO shares its database handle with the test, so raw counts and transactions see the
     * same data.
     */
    private EventDao dao;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        dao = new EventDao(db);
    }

    /**
     * Builds an unsaved event named "ev". The attrs are read as key/value pairs; with an odd
     * count, the last key is dropped because the loop needs i + 1 to be in range.
     */
    private static EventBase event(String type, Object value, Long serverId, String... attrs) {
        EventBase event = new EventBase();
        event.setName("ev");
        event.setType(type);
        event.setValue(value);
        event.setServerId(serverId);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < attrs.length; i += 2) map.put(attrs[i], attrs[i + 1]);
        event.setCustomAttributes(map);
        return event;
    }

    /**
     * Runs a query that returns one number and reads the first column of the first row; the cursor
     * is closed by try-with-resources.
     */
    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void savedEventIsFoundWithItsTypeValueAndAttributes() {
        EventBase event = event("datetime", 1700000000000L, 12L, "rrule", "FREQ=DAILY", "volume", "50");

        // saveEvent both returns the new row id and sets it on the event passed in.
        long id = dao.saveEvent(event);

        assertEquals(Long.valueOf(id), event.getId());
        EventBase read = dao.findById(id);
        // The "datetime" type reads back as DateTimeEvent, so getLongValue returns the stored
        // long.
        assertTrue(read instanceof DateTimeEvent);
        assertEquals("datetime", read.getType());
        assertEquals("ev", read.getName());
        assertEquals(Long.valueOf(1700000000000L), read.getLongValue());
        assertEquals(Long.valueOf(12L), read.getServerId());
        assertEquals("FREQ=DAILY", read.getCustomAttributes().get("rrule"));
        assertEquals("50", read.getCustomAttributes().get("volume"));
    }

    @Test
    public void anOtherTypeGivesAPlainEventAndANullTypeADateTimeEvent() {
        long other = dao.saveEvent(event("location", "home", null));
        long none = dao.saveEvent(event(null, 5L, null));

        EventBase read = dao.findById(other);
        // Any type other than datetime gives a plain EventBase with its value as stored, while a
        // null type is read as datetime.
        assertEquals(EventBase.class, read.getClass());
        assertEquals("home", read.getValue());
        assertTrue(dao.findById(none) instanceof DateTimeEvent);
    }

    @Test
    public void unknownIdFindsNothing() {
        assertNull(dao.findById(123L));
    }

    @Test
    public void existsOnServerOnlyForAStoredRealServerId() {
        dao.saveEvent(event("datetime", 1L, 77L));
        dao.saveEvent(event("datetime", 1L, -1L));

        assertTrue(dao.existsOnServer(77L));
        // A stored -1 does not count as uploaded; only a positive stored id such as 77 does, and
        // 0, null or an id never stored give false.
        assertFalse(dao.existsOnServer(-1L));
        assertFalse(dao.existsOnServer(0L));
        assertFalse(dao.existsOnServer(null));
        assertFalse(dao.existsOnServer(78L));
    }

    @Test
    public void setEventServerIdMarksTheEventAsOnTheServer() {
        EventBase event = event("datetime", 1L, null);
        dao.saveEvent(event);

        dao.setEventServerId(event.getId(), 55L);

        assertTrue(dao.existsOnServer(55L));
        assertEquals(Long.valueOf(55L), dao.findById(event.getId()).getServerId());
    }

    @Test
    public void updateEventReplacesValuesAndAllAttributes() {
        EventBase event = event("datetime", 1L, null, "rrule", "FREQ=DAILY", "volume", "50");
        dao.saveEvent(event);

        EventBase changed = event("datetime", 2L, 9L, "volume", "80");
        changed.setId(event.getId());
        // The return value is the number of rows updated. The "rrule" attribute not present in the
        // change is removed, so the attributes are replaced rather than merged.
        assertEquals(1, dao.updateEvent(changed));

        EventBase read = dao.findById(event.getId());
        assertEquals(Long.valueOf(2L), read.getLongValue());
        assertEquals(Long.valueOf(9L), read.getServerId());
        assertEquals(1, read.getCustomAttributes().size());
        assertEquals("80", read.getCustomAttributes().get("volume"));
    }

    @Test
    public void updateEventWithoutIdWritesNothing() {
        dao.saveEvent(event("datetime", 1L, null));

        // Without an id the update returns -1, and the count shows the saved row still holds value
        // 1.
        assertEquals(-1, dao.updateEvent(event("datetime", 2L, null)));
        assertEquals(1, count("SELECT count(1) FROM events WHERE value = '1'"));
    }

    @Test
    public void getEventsByIdsKeysFoundEventsByIdWithTheirOwnAttributes() {
        EventBase a = event("datetime", 1L, null, "volume", "10");
        EventBase b = event("datetime", 2L, null);
        dao.saveEvent(a);
        dao.saveEvent(b);

        // Ids with no row, like 999, are left out of the map instead of mapping to null.
        HashMap<Long, EventBase> map = dao.getEventsByIds(new long[]{a.getId(), b.getId(), 999L});

        assertEquals(2, map.size());
        assertEquals("10", map.get(a.getId()).getCustomAttributes().get("volume"));
        assertTrue(map.get(b.getId()).getCustomAttributes().isEmpty());
        assertTrue(dao.getEventsByIds(new long[0]).isEmpty());
    }

    @Test
    public void bulkMethodsHandleMoreIdsThanOneStatementTakes() {
        // 1200 ids are more than the DAO can put in one statement, so both the lookup and the
        // delete have to split them into batches.
        long[] ids = new long[1200];
        // The 1200 inserts run in one transaction and are committed together when it ends.
        db.beginTransaction();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dao.saveEvent(event("datetime", (long) i, null, "n", "" + i));
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        HashMap<Long, EventBase> map = dao.getEventsByIds(ids);
        assertEquals(1200, map.size());
        // Each event stored its own index as attribute n, so the last id mapping to "1199" shows
        // the batches keep ids matched to their events.
        assertEquals("1199", map.get(ids[1199]).getCustomAttributes().get("n"));

        dao.deleteEventsByIds(ids);
        assertEquals(0, count("SELECT count(1) FROM events"));
        assertEquals(0, count("SELECT count(1) FROM event_attrs"));
    }

    @Test
    public void deleteByIdRemovesOnlyThatEventAndItsAttributes() {
        EventBase gone = event("datetime", 1L, null, "volume", "10");
        EventBase kept = event("datetime", 2L, null, "volume", "20");
        dao.saveEvent(gone);
        dao.saveEvent(kept);

        dao.deleteById(gone.getId());

        assertNull(dao.findById(gone.getId()));
        assertEquals("20", dao.findById(kept.getId()).getCustomAttributes().get("volume"));
        // Only the kept event's single attribute row remains.
        assertEquals(1, count("SELECT count(1) FROM event_attrs"));
    }

    @Test
    public void deleteAllEmptiesEventsAndAttributes() {
        dao.saveEvent(event("datetime", 1L, null, "volume", "10"));

        dao.deleteAll();

        assertEquals(0, count("SELECT count(1) FROM events"));
        assertEquals(0, count("SELECT count(1) FROM event_attrs"));
    }
}
