package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The name/value attribute rows an event or a label keeps under its local id (table event_attrs
 * with column event, label_attrs with column label).
 *
 */
final class AttributeRows {

	private AttributeRows() {
	}

	/**
	 * Inserts a row per attribute; a null map inserts none.
	 */
	static void insert(SQLiteDatabase db, String table, String owner, Long ownerId, Map<String, String> attrs) {
		if (attrs != null) {
			for (String key : attrs.keySet()) {
				ContentValues attrvalues = new ContentValues();
				attrvalues.put("name", key);
				attrvalues.put("value", attrs.get(key));
				attrvalues.put(owner, ownerId);
				db.insert(table, null, attrvalues);
			}
		}
	}

	/**
	 * The attributes stored under ownerId, by name.
	 */
	static Map<String, String> read(SQLiteDatabase db, String table, String owner, Long ownerId) {
		Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE " + owner + " = ?",
				new String[] { ownerId + "" });

		Map<String, String> attr = new HashMap<String, String>();
		while (c.moveToNext()) {
			attr.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
		}
		c.close();
		return attr;
	}
}
