package app.db;

import app.db2.EventColumns;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavotec.pireminder.model.events.EventBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Event store dao.
 *
 */
public class EventDao {
	// database handle
	private SQLiteDatabase db;
	// table for this class
	private String table = "events";

	private String[] columns = EventColumns.columns;

	// name of the column that represents ID
	private String idColumn = "_id";

	// ids per statement in the bulk methods
	private static final int CHUNK = 500;

	/**
	 * Constructor.
	 *
	 * @param db
	 */
	public EventDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts event into db.
	 *
	 * @param event
	 * @return new event id.
	 */
	public long saveEvent(EventBase event) {
		ContentValues values = readValues(event);

		// A null, -1 or 0 server id is not stored, so the column keeps its default.
		if (event.getServerId() != null && event.getServerId() != -1 && event.getServerId() != 0) {
			values.put("server_id", event.getServerId());
		}

		long id = db.insert(table, null, values);
		// The id is set before the attributes are inserted, because each attribute row references
		// the event id.
		event.setId(id);

		insertAttributes(event);
		return id;
	}

	/**
	 * Updates event in the db, matched by its local id.
	 *
	 * @param event
	 * @return number of updated rows, or -1 when the event has no local id.
	 */
	public long updateEvent(EventBase event) {
		if (event.getId() == null) {
			return -1;
		}
		ContentValues values = readValues(event);
		values.put("server_id", event.getServerId());

		int count = db.update(table, values, idColumn + " = ?",
				new String[] { event.getId() + "" });

		updateAttributes(event);
		return count;
	}

	/**
	 * Replaces the stored event's attributes as a whole (a null or empty map leaves none); its
	 * row and time stay as they are.
	 */
	public void updateAttributes(EventBase event) {
		deleteAttributes(event.getId());
		insertAttributes(event);
	}

	private ContentValues readValues(EventBase event) {
		ContentValues values = new ContentValues();
		values.put("name", event.getName());
		values.put("type", event.getType());
		// The value is usually a time in milliseconds; it is stored as text.
		values.put("value", event.getValue() != null ? event.getValue().toString() : null);
		return values;
	}

	private void insertAttributes(EventBase event) {
		AttributeRows.insert(db, "event_attrs", "event", event.getId(), event.getCustomAttributes());
	}

	public void setEventServerId(Long id, Long serverId) {
		ContentValues values = new ContentValues();

		values.put("server_id", serverId);

		db.update(table, values, idColumn + " = ?",
				new String[] { id + "" });
	}

	/**
	 * Checks if an event exists with given unique server id. A null or 0 server id counts as
	 * none.
	 *
	 * @param serverId
	 * @return
	 */
	public boolean existsOnServer(Long serverId) {
		if (serverId == null || serverId == 0) {
			return false;
		}
		Cursor c = db.rawQuery("SELECT _id FROM events WHERE server_id = ?",
				new String[] { serverId + "" });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Finds event with the specified id, with its attributes.
	 *
	 * @param id
	 * @return the event, or null when there is none.
	 */
	public EventBase findById(Long id) {
		Cursor c = db.rawQuery("SELECT * FROM events WHERE " + idColumn + " = ?",
				new String[] { id + "" });

		EventBase event = null;
		if (c.moveToFirst()) {
			event = readEvent(c);
			event.setCustomAttributes(getAttributes(id));
		}
		c.close();
		return event;
	}

	/**
	 * Finds the events with the given ids, keyed by id. Ids with no row are left out.
	 *
	 * @param ids
	 * @return
	 */
	public HashMap<Long, EventBase> getEventsByIds(long[] ids) {
		HashMap<Long, EventBase> events = new HashMap<Long, EventBase>();
		// Ids go in chunks, because SQLite takes at most 999 parameters per statement.
		for (int from = 0; from < ids.length; from += CHUNK) {
			String[] args = toArgs(ids, from);
			String placeholders = placeholders(args.length);

			Cursor c = db.rawQuery("SELECT * FROM events WHERE " + idColumn + " in " + placeholders, args);
			while (c.moveToNext()) {
				EventBase event = readEvent(c);
				// Events without attribute rows get an empty map.
				event.setCustomAttributes(new HashMap<String, String>());
				events.put(event.getId(), event);
			}
			c.close();

			// The attributes of a chunk are fetched in one query instead of one per event.
			Cursor attrs = db.rawQuery("SELECT * FROM event_attrs WHERE event in " + placeholders, args);
			while (attrs.moveToNext()) {
				EventBase event = events.get(attrs.getLong(attrs.getColumnIndex("event")));
				if (event != null) {
					event.getCustomAttributes().put(attrs.getString(attrs.getColumnIndex("name")), attrs.getString(attrs.getColumnIndex("value")));
				}
			}
			attrs.close();
		}
		return events;
	}

	private Map<String, String> getAttributes(Long eventId) {
		return AttributeRows.read(db, "event_attrs", "event", eventId);
	}

	/**
	 * Helper method for getting event from db cursor. A stored null type is read as "datetime",
	 * the type EventBase.getInstance(String) gives a null type too.
	 *
	 * @param cursor
	 * @return
	 */
	private EventBase readEvent(Cursor cursor) {
		String type = cursor.getString(cursor.getColumnIndex("type"));
		EventBase event = EventBase.getInstance(cursor.getLong(cursor.getColumnIndex("_id")),
				type != null ? type : "datetime");

		event.setName(cursor.getString(cursor.getColumnIndex("name")));
		event.setValue(cursor.getString(cursor.getColumnIndex("value")));
		event.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));

		return event;
	}

	/**
	 * Deletes event with the specified id, with its attributes.
	 *
	 * @param id
	 */
	public void deleteById(long id) {
		db.delete(table, idColumn + " = ?", new String[] { id + "" });
		deleteAttributes(id);
	}

	public void deleteEventsByIds(long[] ids) {
		for (int from = 0; from < ids.length; from += CHUNK) {
			String[] args = toArgs(ids, from);
			String placeholders = placeholders(args.length);
			db.delete(table, idColumn + " in " + placeholders, args);
			db.delete("event_attrs", "event in " + placeholders, args);
		}
	}

	/**
	 * Deletes all events from the database.
	 */
	public void deleteAll() {
		db.delete(table, null, null);
		db.delete("event_attrs", null, null);
	}

	private void deleteAttributes(long eventId) {
		db.delete("event_attrs", "event = ?", new String[] { eventId + "" });
	}

	// "(?,?,?)" for three values.
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	// At most CHUNK ids from index from on, as query arguments.
	private static String[] toArgs(long[] ids, int from) {
		String[] args = new String[Math.min(CHUNK, ids.length - from)];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(ids[from + i]);
		}
		return args;
	}
}
