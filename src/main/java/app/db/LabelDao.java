package app.db;

import app.db2.LabelColumns;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavotec.pireminder.model.Label;

import java.util.ArrayList;
import java.util.Map;

/**
 * Label store dao. A label's colour, pin, order and image are its attributes, kept in
 * label_attrs under the label's local id.
 *
 */
public class LabelDao {
	// database handle
	private SQLiteDatabase db;
	// table for this class
	private String table = "labels";

	private String[] columns = LabelColumns.columns;

	// name of the column that represents ID
	private String idColumn = "_id";

	/**
	 * Constructor.
	 *
	 * @param db
	 */
	public LabelDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts label into db.
	 *
	 * @param label
	 * @return new label id.
	 */
	public long addLabel(Label label) {
		ContentValues values = readValues(label);

		// A null, -1 or 0 server id is not stored, so the label reads back as not uploaded.
		if (label.getServerId() != null && label.getServerId() != -1 && label.getServerId() != 0) {
			values.put("server_id", label.getServerId());
		}

		long id = db.insert(table, null, values);
		// The id is set before the attributes are inserted, because each attribute row references
		// the label id.
		label.setId(id);

		insertAttributes(id, label);
		return id;
	}

	/**
	 * Updates label in the db, matched by its local id. The server id is kept.
	 *
	 * @param label
	 * @return number of updated rows.
	 */
	public int updateById(Label label) {
		int count = db.update(table, readValues(label), idColumn + " = ?",
				new String[] { label.getId() + "" });

		replaceAttributes(label.getId(), label);
		return count;
	}

	/**
	 * Updates label in the db, matched by its server id. The attributes go to the local row that
	 * holds this server id, whatever id the label carries.
	 *
	 * @param label
	 * @return number of updated rows.
	 */
	public int updateByServerId(Label label) {
		int count = db.update(table, readValues(label), "server_id = ?",
				new String[] { label.getServerId() + "" });

		Label stored = findByServerId(label.getServerId());
		if (stored != null) {
			replaceAttributes(stored.getId(), label);
		}
		return count;
	}

	private ContentValues readValues(Label label) {
		ContentValues values = new ContentValues();
		values.put("name", label.getName());
		values.put("uuid", label.getUUId());
		values.put("social", label.getSocial());
		values.put("last_updated", label.getLastUpdated());
		values.put("deleted", label.getDeleted());
		return values;
	}

	private void replaceAttributes(Long labelId, Label label) {
		db.delete("label_attrs", "label = ?", new String[] { labelId + "" });
		insertAttributes(labelId, label);
	}

	private void insertAttributes(Long labelId, Label label) {
		AttributeRows.insert(db, "label_attrs", "label", labelId, label.getCustomAttributes());
	}

	/**
	 * Sets the server id; null marks the label as not uploaded.
	 */
	public void updateServerId(Long id, Long serverId) {
		ContentValues values = new ContentValues();
		values.put("server_id", serverId);
		db.update(table, values, idColumn + " = ?", new String[] { id + "" });
	}

	public void updateLastUpdated(Long id, Long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put("last_updated", lastUpdated);
		db.update(table, values, idColumn + " = ?", new String[] { id + "" });
	}

	public void updateLastUpdatedByServerId(Long serverId, Long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put("last_updated", lastUpdated);
		db.update(table, values, "server_id = ?", new String[] { serverId + "" });
	}

	/**
	 * Sets the deleted flag; 1 marks the label deleted until the server has removed it too.
	 */
	public void updateDeleted(Long id, int deleted) {
		ContentValues values = new ContentValues();
		values.put("deleted", deleted);
		db.update(table, values, idColumn + " = ?", new String[] { id + "" });
	}

	/**
	 * Checks if a label exists with given unique server id. A null or 0 server id counts as none.
	 *
	 * @param serverId
	 * @return
	 */
	public boolean existsByServerId(Long serverId) {
		if (serverId == null || serverId == 0) {
			return false;
		}
		Cursor c = db.rawQuery("SELECT _id FROM labels WHERE server_id = ?",
				new String[] { serverId + "" });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	public Label findByServerId(Long serverId) {
		return findOne("server_id = ?", serverId + "");
	}

	public Label getLabelByUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		return findOne("uuid = ?", uuid);
	}

	private Label findOne(String where, String arg) {
		Cursor c = db.rawQuery("SELECT * FROM labels WHERE " + where, new String[] { arg });

		Label label = null;
		if (c.moveToFirst()) {
			label = readLabel(c);
		}
		c.close();
		if (label != null) {
			label.setCustomAttributes(getAttributes(label.getId()));
		}
		return label;
	}

	/**
	 * All labels in the order they were added.
	 *
	 * @param includeDeleted whether labels flagged deleted are included
	 * @return
	 */
	public ArrayList<Label> getLabels(boolean includeDeleted) {
		ArrayList<Label> labels = new ArrayList<Label>();
		Cursor c = db.rawQuery("SELECT * FROM labels"
				+ (includeDeleted ? "" : " WHERE deleted IS NULL OR deleted <> 1")
				+ " ORDER BY " + idColumn, null);
		while (c.moveToNext()) {
			labels.add(readLabel(c));
		}
		c.close();

		for (Label label : labels) {
			label.setCustomAttributes(getAttributes(label.getId()));
		}
		return labels;
	}

	/**
	 * Number of labels not flagged deleted.
	 */
	public int getCount() {
		Cursor c = db.rawQuery("SELECT count(1) FROM labels WHERE deleted IS NULL OR deleted <> 1", null);
		int count = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return count;
	}

	private Map<String, String> getAttributes(Long labelId) {
		return AttributeRows.read(db, "label_attrs", "label", labelId);
	}

	/**
	 * Helper method for getting label from db cursor. A null server id stays null.
	 *
	 * @param cursor
	 * @return
	 */
	private Label readLabel(Cursor cursor) {
		Label label = new Label();

		label.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		label.setName(cursor.getString(cursor.getColumnIndex("name")));
		label.setUUId(cursor.getString(cursor.getColumnIndex("uuid")));
		label.setSocial(cursor.getInt(cursor.getColumnIndex("social")));
		label.setLastUpdated(cursor.getLong(cursor.getColumnIndex("last_updated")));
		label.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
		int serverIdIndex = cursor.getColumnIndex("server_id");
		label.setServerId(cursor.isNull(serverIdIndex) ? null : cursor.getLong(serverIdIndex));

		return label;
	}

	/**
	 * Deletes label with the specified id, with its attributes.
	 *
	 * @param id
	 */
	public void deleteById(Long id) {
		db.delete(table, idColumn + " = ?", new String[] { id + "" });
		db.delete("label_attrs", "label = ?", new String[] { id + "" });
	}

	/**
	 * Deletes all labels from the database.
	 */
	public void deleteAll() {
		db.delete(table, null, null);
		db.delete("label_attrs", null, null);
	}
}
