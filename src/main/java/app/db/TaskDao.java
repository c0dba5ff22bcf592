/*
 * Stores tasks in the tasks table and their name/value attributes in task_attrs. readTask turns a
 * cursor row into a TaskBase; findById then adds the task's attribute map through getAttributes.
 * insertTask and both update methods rewrite a task's attribute rows after writing the main row,
 * and the delete methods clear rows in both tables. getTasksByIds loads many tasks with one query
 * for their rows and one for all of their attributes, which findAttributesByTaskIds groups by task
 * id.
 */
package app.db;

import app.db2.TaskColumns;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Task store dao.
 * 
 */
public class TaskDao {
	// database handle
	private SQLiteDatabase db;
	// table for this class
	private String table = "tasks";

	private String[] columns = TaskColumns.columns;

	// name of the column that represents ID
	private String idColumn = "_id";
	/**
	 * Constructor.
	 * 
	 * @param db
	 */
	public TaskDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Updates task in the db.
	 *
	 * @param task
	 * @return
	 */
	public long updateTask(TaskBase task) {
        // Without a local id there is no row to match, so the method returns -1 and writes
        // nothing.
        if (task.getId() == null) {
            return -1;
        }
        
        // task values
		ContentValues values = new ContentValues();

        values.put("name", task.getName());
        values.put("type", task.getType());
        // getValue must hold a String or null, because any other type throws ClassCastException at
        // this cast.
        values.put("value", (String) task.getValue());

        // server_id is written as given, including null. insertTask, by contrast, skips null, -1
        // and 0.
        values.put("server_id", task.getServerId());

        // updating row
		int updateTaskCount = db.update(table, values, idColumn + " = ?",
				new String[] { task.getId() + "" });

        replaceAttributes(task);
        return updateTaskCount;
	}

    public void replaceAttributes(TaskBase task) {
        // Deletes all attribute rows for the task's local id before inserting the current map, so
        // names removed from the map disappear. A null or empty map leaves the task with no
        // attributes.
        deleteAttributes(task.getId());
        if (task.getCustomAttributes() != null && task.getCustomAttributes().size() > 0) {
            insertAttributes(task);
        }
    }

    /**
     * Updates task in the db.
     *
     * @param task
     * @return
     */
    public long updateTaskByServerId(TaskBase task) {
        // task values
        ContentValues values = new ContentValues();

        values.put("name", task.getName());
        values.put("type", task.getType());
        // This matches on server_id and never writes it. The attributes are replaced through the
        // local id, which the task must already hold.
        values.put("value", (String) task.getValue());

        // updating row
        int updateTaskCount = db.update(table, values, "server_id" + " = ?",
                new String[] { task.getServerId() + "" });

        replaceAttributes(task);

        return updateTaskCount;
    }

	/**
	 * Inserts task into db.
	 * 
	 * @param task
	 * @return new task id.
	 */
	public long insertTask(TaskBase task) {
		// task values
		ContentValues values = new ContentValues();

		values.put("name", task.getName());
		values.put("type", task.getType());
		values.put("value", (String) task.getValue());

        if (task.getServerId() != null && task.getServerId() != -1 && task.getServerId() != 0) {
            values.put("server_id", task.getServerId());
        }

		// A failed insert returns -1, and that value is still set on the task and used for its
		// attribute rows.
		long id = db.insert(table, null, values);
        task.setId(id);

        insertAttributes(task);
        return id;
    }

    /**
     * Adds one task_attrs row for each map entry without deleting existing rows first, so calling
     * it twice stores every attribute twice.
     */
    public void insertAttributes(TaskBase task) {
        Map<String, String> attrs = task.getCustomAttributes();
        if (attrs != null) {
            for (String key : attrs.keySet()) {
                ContentValues attrvalues = new ContentValues();
                attrvalues.put("name", key);
                attrvalues.put("value", attrs.get(key));
                attrvalues.put("task", task.getId());
                db.insert("task_attrs", null, attrvalues);
            }
        }
    }

    /**
	 * Deletes all tasks from the database.
	 */
	public void deleteAll() {
		db.delete(table, null, null);
        db.delete("task_attrs", null, null);
    }

	/**
	 * Deletes task with the specified id.
	 * 
	 * @param id
	 */
	public void deleteById(long id) {
		db.delete(table, idColumn + " = " + id, null);
        deleteAttributes(id);
    }

    /**
     * Unlike the rule deletion by ids, these ids are local _id values, and the same list matches
     * both the task rows and their attribute rows. An empty array gives the list ().
     */
    public void deleteTasksByIds(long[] ids) {
		String idStr = "(";
		for (int i = 0; i < ids.length; i++) {
			idStr += ids[i] + ",";
		}

		if (idStr.indexOf(',') > -1) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}

		idStr += ")";

		db.delete(table, idColumn + " in " + idStr, null);
        db.delete("task_attrs", "task in " + idStr, null);
	}

    /**
     * idstr must be a ready SQL list such as (1,2,3), as built in getTasksByIds. The result maps
     * each task id to its attributes, and tasks without attributes have no entry.
     */
    public HashMap<Long,Map<String,String>> findAttributesByTaskIds(String idstr) {
        String queryStr = "SELECT  * FROM task_attrs WHERE task in " + idstr;

        Cursor c = db.rawQuery(queryStr, null);

        c.moveToFirst();
        HashMap<Long, Map<String, String>> allAttrs = new HashMap<Long, Map<String,String>>();
        while (! c.isAfterLast()) {
            Long taskId = c.getLong(c.getColumnIndex("task"));
            Map<String, String> attr;
            // The task's map is reused if present or created if not, then stored again. Storing an
            // existing map again changes nothing.
            if (allAttrs.containsKey(taskId)) {
                attr = allAttrs.get(taskId);
            } else {
                attr = new HashMap<String, String>();
            }
            attr.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
            allAttrs.put(taskId, attr);
            c.moveToNext();
        }

        c.close();
        return allAttrs;
    }

    public Map<String, String> getAttributes(Long taskId) {
        String queryStr = "SELECT  * FROM task_attrs WHERE task = " + taskId;

        Cursor c = db.rawQuery(queryStr, null);

        c.moveToFirst();
        Map<String, String> attr = new HashMap<String, String>();
        while (! c.isAfterLast()) {
            attr.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
            c.moveToNext();
        }

        c.close();
        return attr;
    }
    /**
	 * Finds task with the specified id.
	 * 
	 * @param id
	 * @return
	 */
	public TaskBase findById(Long id) {
		String query = "SELECT  * FROM tasks WHERE "
				+ idColumn + " = " + id;


		Cursor c = db.rawQuery(query, null);

		TaskBase task = null;
		if (c != null && c.moveToFirst()) {
			task = readTask(c);
            task.setCustomAttributes(getAttributes(id));
		}

		if (c != null) {
			c.close();
		}
		return task;
	}

	/**
	 * Helper method for getting task from db cursor.
	 * 
	 * @param cursor
	 * @return
	 */
	private TaskBase readTask(Cursor cursor) {
        TaskBase task = new TaskBase();

        // Only the row's own columns are read; the caller attaches the attributes.
        task.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        task.setName(cursor.getString(cursor.getColumnIndex("name")));
        task.setType(cursor.getString(cursor.getColumnIndex("type")));
        task.setValue(cursor.getString(cursor.getColumnIndex("value")));

        task.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));

		return task;
	}

    public HashMap<Long, TaskBase> getTasksByIds(long[] ids) {

        String idStr = "(";
        for (int i = 0; i < ids.length; i++) {
            idStr += ids[i] + ",";
        }

        if (idStr.indexOf(',') > -1) {
            idStr = idStr.substring(0, idStr.length() - 1);
        }

        idStr += ")";
        String query = "SELECT  * FROM tasks WHERE "
                + idColumn + " in " + idStr;

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        HashMap<Long, TaskBase> taskHash = new HashMap<Long, TaskBase>();

        // All attributes come from a single query and are then attached to each task. Tasks with
        // no attribute rows are left without a call to setCustomAttributes.
        HashMap<Long, Map<String, String>> allAttrs = findAttributesByTaskIds(idStr);

        while (!c.isAfterLast()) {
            TaskBase task = readTask(c);
            if (allAttrs.containsKey(task.getId())) {
                task.setCustomAttributes(allAttrs.get(task.getId()));
            }
            taskHash.put(task.getId(), task);
            c.moveToNext();
        }
        c.close();

        return taskHash;
    }

    /**
     * Checks if a task exists with given unique server id.
     *
     * @param serverId
     * @return
     */
    public boolean existsOnServer(Long serverId) {
        // A null or 0 server id returns false without running a query.
        if (serverId != null && serverId != 0) {
            String query = "SELECT  * FROM tasks WHERE "
                    + "server_id" + " = " + serverId;

            Cursor c = db.rawQuery(query, null);

            if (c != null && c.moveToFirst()) {
                c.close();
                return true;
            }

            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    public void setTaskServerId(Long id, Long serverId) {
        ContentValues values = new ContentValues();

        values.put("server_id", serverId);

        // updating row
        db.update(table, values, idColumn + " = ?",
                new String[]{id + ""});
    }

    public void deleteAttributes(long taskId) {
        db.delete("task_attrs", "task = " + taskId, null);
    }
}
