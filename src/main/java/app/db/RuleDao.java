/*
 * Reads and writes rules in the rules table and keeps a side table, rule_attrs, of name/value
 * pairs for each rule in step with it. Each method that returns Rule objects builds them with
 * readRule and then fills the rule's attribute map through getAttributes. insertRule, updateRule
 * and updateRuleByServerId also rewrite the rule's attribute rows after the main row, and the
 * delete methods remove the attribute rows as well. Rules are addressed either by the local _id or
 * by server_id. Several queries join rules to events and tasks through the event and task columns.
 */
package app.db;

import app.db2.RuleColumns;
import app.support.StringUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule store dao.
 * 
 */
public class RuleDao {
	// database handle
	private SQLiteDatabase db;
	// table for this class
	private String table = "rules";

	private String[] columns = RuleColumns.columns;

	// name of the column that represents ID
	private String idColumn = "_id";

    private HashMap<String,Integer> indexCache = new HashMap<String, Integer>();

	/**
	 * Constructor.
	 * 
	 * @param db
	 */
	public RuleDao(SQLiteDatabase db) {
		this.db = db;
	}

    /**
     * Helper method for getting rule from db cursor.
     *
     * @param cursor
     * @return
     */
    private Rule readRule(Cursor cursor) {
        // Columns are looked up by name on each call, so the cursor must contain all twelve
        // columns read here. The event and task become EventBase and TaskBase objects that carry
        // only the stored id; their rows are not loaded. Custom attributes are not set here, so
        // each caller adds them afterwards.
        Rule task = new Rule();

        task.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        task.setName(cursor.getString(cursor.getColumnIndex("name")));
        task.setEvent(new EventBase(cursor.getLong(cursor.getColumnIndex("event"))));
        task.setTask(new TaskBase(cursor.getLong(cursor.getColumnIndex("task"))));
        task.setUserBy(cursor.getString(cursor.getColumnIndex("user_by")));
        task.setUserFor(cursor.getString(cursor.getColumnIndex("user_for")));
        task.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));
        task.setLastUpdated(cursor.getLong(cursor.getColumnIndex("last_updated")));
        task.setSynced(cursor.getInt(cursor.getColumnIndex("synced")));
        task.setMute(cursor.getInt(cursor.getColumnIndex("mute")));
        task.setSocial(cursor.getInt(cursor.getColumnIndex("social")));
        task.setType(cursor.getInt(cursor.getColumnIndex("type")));

        return task;
    }

    /**
     * Each map key is a left-hand SQL fragment, such as a column with its operator, and the value
     * is appended straight after it following " and ". Entries whose value fails
     * StringUtils.hasText are skipped. A null or empty map gives an empty string, so callers can
     * append the result directly after their join conditions.
     */
    private String buildFilterClause(HashMap<String, String>filters) {
        StringBuilder filterClause = new StringBuilder();
        if (filters != null) {
            for(String f : filters.keySet()) {
                String value = filters.get(f);
                if (StringUtils.hasText(value)) {
                    filterClause.append(" and ").append(f);
                    // For exists, not exists, or a key starting with "(", the value is appended
                    // raw as SQL. Any other value is quoted with its inner quotes doubled; for
                    // example, the key "rule.name = " with the value O'Neil gives " and rule.name
                    // = 'O''Neil'".
                    if (f.equalsIgnoreCase("exists")
                            || f.equalsIgnoreCase("not exists")
                            || f.startsWith("(")) {
                        filterClause.append(value);
                    } else {
                        filterClause.append("'").append(value.replaceAll("'", "''")).append("'");
                    }
                }
            }
        }
        return filterClause.toString();
    }
    /**
     * Updates the last updated time of the rule with the given server id.
     *
     * @param serverId
     * @param lastUpdated
     */
    public void setLastUpdatedForServerId(Long serverId, Long lastUpdated) {
        ContentValues values = new ContentValues();

        values.put("last_updated", lastUpdated);

        // updating rule
        db.update(table, values, "server_id" + " = ?",
                new String[]{serverId + ""});
    }

    /**
     * Writes only the mute column of the row with this local id. Other queries in this class leave
     * out rules whose mute is 2.
     */
    public void setMute(Long id, int mutedValue) {
        ContentValues values = new ContentValues();

        values.put("mute", mutedValue);

        // updating rule
        db.update(table, values, idColumn + " = ?",
                new String[]{id + ""});
    }
    /**
     * Updates rule in the db.
     *
     * @param rule
     * @return
     */
	public long updateRule(Rule rule) {
		ContentValues values = new ContentValues();
		
		// The event and task columns are not part of the update, so the rule keeps its existing
		// links.
		values.put("name", rule.getName());
		values.put("user_by", rule.getUserBy());
		values.put("user_for", rule.getUserFor());

        // server_id is written only when it holds a real value. A null, -1 or 0 leaves the stored
        // server id unchanged, so a local edit does not clear an id that was assigned earlier.
        if (rule.getServerId() != null && rule.getServerId() != -1 && rule.getServerId() != 0) {
            values.put("server_id", rule.getServerId());
        }

        // A missing lastUpdated is filled with the current time in milliseconds. The same default
        // is used by the insert and the update by server id.
        values.put("last_updated", (rule.getLastUpdated() != null?rule.getLastUpdated():Calendar.getInstance().getTimeInMillis()));
		values.put("synced", rule.getSynced());
		values.put("social", rule.getSocial());
		values.put("mute", rule.getMute());
        values.put("type", rule.getType());

		// updating row
		int updatedRecordCount = db.update(table, values, idColumn + " = ?",
				new String[] { rule.getId() + "" });

        // Attribute rows are rewritten even when no rule row matched the id. The returned count
        // covers only the rule rows that were updated.
        replaceAttributes(rule);

        return updatedRecordCount;
	}

 	/**
 	 * Changes the value of an existing attribute row only and never inserts one. If the rule has
 	 * no attribute with this name, setSocialCount and setCommentsCount change nothing.
 	 */
 	public void updateAttribute(long ruleId, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);

		// updating row
		db.update("rule_attrs", values, "rule = ? and name = ?",
				new String[] { ruleId + "", name });
	}

    /**
     * Deletes every attribute row for the rule's local id and then inserts the current map. Names
     * removed from the map therefore disappear from the database, and a null or empty map leaves
     * the rule with no attributes.
     */
    public void replaceAttributes(Rule rule) {
        deleteAttributes(rule.getId());
        if (rule.getCustomAttributes() != null && rule.getCustomAttributes().size() > 0) {
            insertAttributes(rule);
        }
    }

    /**
     * Updates rule in the db.
     *
     * @param rule
     * @return
     */
    public long updateRuleByServerId(Rule rule) {
        // Unlike updateRule, this matches on server_id and never writes server_id, event or task.
        ContentValues values = new ContentValues();

        values.put("name", rule.getName());
        values.put("user_by", rule.getUserBy());
        values.put("user_for", rule.getUserFor());

        values.put("last_updated", (rule.getLastUpdated() != null?rule.getLastUpdated():Calendar.getInstance().getTimeInMillis()));
        values.put("synced", rule.getSynced());
        values.put("social", rule.getSocial());
        values.put("mute", rule.getMute());
        values.put("type", rule.getType());

        // updating row
        int updatedRecordCount = db.update(table, values, "server_id" + " = ?",
                new String[] { rule.getServerId() + "" });

        // replaceAttributes uses rule.getId(), the local id, so the rule passed in must already
        // hold its local id as well as its server id.
        replaceAttributes(rule);
        return updatedRecordCount;
    }

    public void updateServerId(Long id, Long serverId) {
        ContentValues values = new ContentValues();

        values.put("server_id", serverId);

        // updating row
        db.update(table, values, idColumn + " = ?",
                new String[]{id + ""});
    }

	/**
	 * Returns true when at least one row with this local id was changed.
	 */
	public boolean setSynced(Long ruleId, final int synced) {
		ContentValues values = new ContentValues();

		values.put("synced", synced);

		int updatedRows = db.update(table, values, idColumn + " = ?",
				new String[] { ruleId + "" });

		return updatedRows > 0;
	}

	public boolean setRuleSynced(Long ruleId, final int synced, boolean forceUpdate) {
		ContentValues values = new ContentValues();

		values.put("synced", synced);

		int updatedRows = 0;
        // Without forceUpdate, the status can only move upward: the row changes only if its stored
        // synced value is lower than the new one. For example, with a stored 3 and a new 2 the row
        // is left alone and the method returns false; with a stored 1 and a new 2 it is updated
        // and returns true.
        if (!forceUpdate) {
            updatedRows = db.update(table, values, idColumn + " = ? AND synced < ? ",
                    new String[]{ruleId + "", "" + synced});
        } else {
            updatedRows = db.update(table, values, idColumn + " = ?",
                    new String[]{ruleId + ""});
        }

		return updatedRows > 0;
	}

	/**
	 * Inserts rule into db.
	 * 
	 * @param rule
	 * @return new rule id.
	 */
	public long insertRule(Rule rule) {
		ContentValues values = new ContentValues();
		
		values.put("name", rule.getName());
		// The rule's event and task must not be null, because their ids are read here.
		values.put("event", rule.getEvent().getId());
		values.put("task", rule.getTask().getId());

		values.put("user_by", rule.getUserBy());
		values.put("user_for", rule.getUserFor());

		// Unlike updateRule, server_id is written as given, including null, 0 or -1.
		values.put("server_id", rule.getServerId());
        values.put("last_updated", (rule.getLastUpdated() != null?rule.getLastUpdated():Calendar.getInstance().getTimeInMillis()));

		values.put("synced", rule.getSynced());
		values.put("mute", rule.getMute());
		values.put("social", rule.getSocial());
        values.put("type", rule.getType());

		// SQLiteDatabase.insert returns -1 on failure. That value is still set as the rule's id
		// and used for its attribute rows.
		long id = db.insert(table, null, values);

		rule.setId(id);
		insertAttributes(rule);
		
		return id;
	}

    /**
     * Adds one rule_attrs row for each map entry, keyed to rule.getId(). Existing rows are not
     * deleted first, so calling this twice stores every attribute twice; replaceAttributes avoids
     * this by deleting first.
     */
    public void insertAttributes(Rule rule) {
        Map<String, String> attrs = rule.getCustomAttributes();
        if (attrs != null) {
            for (String key : attrs.keySet()) {
                ContentValues attrvalues = new ContentValues();
                attrvalues.put("name", key);
                attrvalues.put("value", attrs.get(key));
                attrvalues.put("rule", rule.getId());
                db.insert("rule_attrs", null, attrvalues);
            }
        }
    }

	/**
	 * Deletes all rules from the database.
	 */
	public void deleteAll() {
		db.delete(table, null, null);
        db.delete("rule_attrs", null, null);
	}

	/**
	 * Deletes rule with the specified id.
	 * 
	 * @param id
	 */
	public void deleteById(long id) {
		// Removes the rule row and its attribute rows. The linked event and task rows are left in
		// place.
		db.delete(table, idColumn + " = " + id, null);
        deleteAttributes(id);
	}

	/**
	 * The ids given here are matched against server_id, not against the local _id.
	 */
	public void deleteRulesByIds(long[] ids) {
		// Builds a list such as (5,7,9) by appending each id followed by a comma and then dropping
		// the trailing comma. An empty array gives ().
		String idStr = "(";
		for (int i = 0; i < ids.length; i++) {
			idStr += ids[i] + ",";
		}

		if (idStr.indexOf(',') > -1) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}

		idStr += ")";

		// Attribute rows are deleted first because they are found through the rules' local ids,
		// which the subquery can resolve only while the rule rows still exist.
		db.delete("rule_attrs", "rule in (select " + idColumn + " from " + table + " where server_id in " + idStr + ")", null);
        db.delete(table, "server_id in " + idStr, null);
	}

    public List<Rule> getRulesForUser(String userBy) {
        java.util.Calendar conditionDate = java.util.Calendar.getInstance();
        // Only rules whose event value, read as an integer time in milliseconds, lies after a
        // point four months before now are counted.
        conditionDate.add(Calendar.MONTH, -4);

        List<Rule> rules = new ArrayList<Rule>();
        // Rules are grouped by name, and the five names that occur most often are returned, one
        // row per name. SQLite fills the other columns from one of the rules in each group.
        String queryStr = "SELECT rule.*, count(rule.name) FROM rules rule, events event " +
                " where rule.event=event._id " +
                "AND rule.user_by = ? " +
                " AND cast(event.value as int) > '" + conditionDate.getTimeInMillis() + "' group by rule.name order by count(rule.name) desc limit 5" ;
        Cursor c = db.rawQuery(queryStr, new String[] {userBy});

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Rule rule = readRule(c);
            rule.setCustomAttributes(getAttributes(rule.getId()));
            rules.add(rule);
            c.moveToNext();
        }

        c.close();
        return rules;
    }
 	    public int overdueCountByLabel(Label label) {
	        int count = 0;
	        // Counts rules that meet all of these conditions: the label attribute contains the
	        // label's UUID (LIKE with % on both sides, so a value that lists several UUIDs also
	        // matches), mute is not 2, type is 1, synced is not 8, and the event time is at or
	        // before now.
	        String queryStr = "SELECT count(1) FROM rule_attrs ra, rules rule, events event " +
	        		" where ra.rule=rule._id and event._id=rule.event and ra.name='label' " +
	        		" and ra.value like ? and rule.mute<>'2' and rule.type='1' and rule.synced<>'8' and cast(event.value as int)<='" + String.valueOf(System.currentTimeMillis()) + "'";
	        Cursor c = db.rawQuery(queryStr, new String[] { "%" + label.getUUId() + "%" });
	        // The aggregate returns a single row, so count ends as that row's value.
	        if (c.moveToFirst()) {
	            do {
	                count = c.getInt(0);
	            } while (c.moveToNext());
	        }
	
	        c.close();
	        return count;
	    }

    public Rule findById(Long id) {

        String query = "SELECT  * FROM rules WHERE "
                + idColumn + " = " + id;


        Cursor c = db.rawQuery(query, null);

        Rule rule = null;
        // Returns null when no row has this id.
        if (c != null && c.moveToFirst()) {
            rule = readRule(c);
            rule.setCustomAttributes(getAttributes(id));
        }

        if (c != null) {
            c.close();
        }
        return rule;
    }

    /**
     * Returns an empty map, never null, when the rule has no attributes. If a name appears more
     * than once, the last value read is kept.
     */
    public Map<String, String> getAttributes(Long ruleId) {
        String queryStr = "SELECT  * FROM rule_attrs WHERE rule = " + ruleId;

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
	 * Finds rule by unique server id.
	 * 
	 * @param id
	 * @return
	 */
	public Rule findByServerId(Long id) {
		String query = "SELECT  * FROM rules WHERE "
				+ "server_id" + " = " + id;


		Cursor c = db.rawQuery(query, null);

        Rule rule = null;
        if (c != null && c.moveToFirst()) {
            rule = readRule(c);
            // Attributes are looked up by the local id read from the row, because rule_attrs is
            // keyed on that id. If several rows share the server id, the first row is used.
            rule.setCustomAttributes(getAttributes(rule.getId()));
        }

        if (c != null) {
            c.close();
        }

        return rule;
    }

    public int countByLabel(Label label) {
        java.util.Calendar conditionDate = java.util.Calendar.getInstance();
        // The cut-off is midnight at the start of the previous day. For example, a call on the
        // 15th at 14:30 gives the 14th at 00:00:00; milliseconds keep their current value.
        conditionDate.add(Calendar.DATE, -1);
        conditionDate.set(Calendar.HOUR_OF_DAY, 0);
        conditionDate.set(Calendar.MINUTE, 0);
        conditionDate.set(Calendar.SECOND, 0);

        int count = 0;
        // A rule counts when its label attribute contains the UUID, its mute is not 2, and either
        // it has type 1 with synced not equal to 8, or it has type 0 with an event time at or
        // after the cut-off.
        String queryStr = "SELECT count(1) FROM rule_attrs ra, rules rule, events event " +
                " where ra.rule=rule._id and event._id=rule.event " +
                "and ra.name='label' " +
                " and ra.value like ? " +
                "and rule.mute<>'2' " +
                "and (" +
                "( rule.type=1 AND rule.synced<>8 )" +
                " OR " +
                "(rule.type=0 AND cast(event.value as int)>='" + String.valueOf(conditionDate.getTimeInMillis()) + "')" +
                ")";
        Cursor c = db.rawQuery(queryStr, new String[] { "%" + label.getUUId() + "%" });
        if (c.moveToFirst()) {
            do {
                count = c.getInt(0);
            } while (c.moveToNext());
        }

        c.close();
        return count;
    }

    public List<Rule> findFiltered(HashMap<String, String> filters, String orderBy, int limit) {
        List<Rule> rules = new ArrayList<Rule>();
        Cursor cursor = null;

        String limitClause = "";
        // A limit of zero or less means no limit clause is added.
        if (limit > 0) {
            limitClause = " limit " + limit;
        }

        StringBuilder filterClause = new StringBuilder();
        filterClause.append(buildFilterClause(filters));
        String query = null;
        // The join keeps only rules whose event and task rows both exist, and filter keys may use
        // the aliases rule, event and task. orderBy is inserted as written and must not be empty,
        // because " order by " is always appended.
        query = "SELECT rule.* FROM rules rule, events event, tasks task " +
                " where rule.event=event._id and rule.task=task._id" +
                filterClause.toString() + " order by " + orderBy + limitClause;
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Rule rule = readRule(cursor);
            rule.setCustomAttributes(getAttributes(rule.getId()));
            rules.add(rule);
            cursor.moveToNext();
        }

        cursor.close();
        return rules;
    }

    public ArrayList<Rule> findByUser(String userBy) {
        ArrayList<Rule> rules = new ArrayList<Rule>();
        // Rules with mute 2 are left out.
        String query = "SELECT * FROM rules WHERE user_by = ? and mute <> '2'";

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(userBy) });

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Rule rule = readRule(cursor);
            rule.setCustomAttributes(getAttributes(rule.getId()));
            rules.add(rule);
            cursor.moveToNext();
        }

        cursor.close();
        return rules;
    }

    public int countFiltered(HashMap<String, String> filters) {
        int cnt = 0;
        Cursor cursor = null;

        StringBuilder filterClause = new StringBuilder();
        filterClause.append(buildFilterClause(filters));
        // Uses the same join and filter clause as findFiltered, so the count equals the number of
        // rows findFiltered would return with no limit.
        String query = "SELECT count() FROM rules rule, events event, tasks task " +
                " where rule.event=event._id and rule.task=task._id" +
                filterClause.toString();
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        cnt = cursor.getInt(0);

        cursor.close();
        return cnt;
    }
    /**
	 * Finds rules for the specified user.
	 * 
	 * @param userFor
	 * @return
	 */
	public List<Rule> findByUserFor(String userFor) {
		List<Rule> rules = new ArrayList<Rule>();
		// Unlike findByUser, rules with mute 2 are included.
		String query = "SELECT * FROM rules WHERE user_for = ?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(userFor) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
            Rule rule = readRule(cursor);
            rule.setCustomAttributes(getAttributes(rule.getId()));
            rules.add(rule);
			cursor.moveToNext();
		}

		cursor.close();
		return rules;
	}

    public List<Rule> findFrequentRulesByUser(String userBy) {
        java.util.Calendar conditionDate = java.util.Calendar.getInstance();
        conditionDate.add(Calendar.MONTH, -4);

        List<Rule> rules = new ArrayList<Rule>();
        // Unlike getRulesForUser, rows are grouped by event value rather than by name, and no
        // limit is applied. The result has one rule per distinct event time in the last four
        // months, with the most frequent first.
        String queryStr = "SELECT rule.*, count(rule.name) FROM rules rule, events event " +
                " where rule.event=event._id " +
                "AND rule.user_by = ? " +
                " AND cast(event.value as int) > '" + conditionDate.getTimeInMillis() + "' group by event.value order by count(rule.name) desc";
        Cursor c = db.rawQuery(queryStr, new String[] {userBy});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Rule rule = readRule(c);
            rule.setCustomAttributes(getAttributes(rule.getId()));
            rules.add(rule);
            c.moveToNext();
        }

        c.close();
        return rules;
    }

	/**
	 * Checks if a rule exists with given unique server id.
	 * 
	 * @param serverId
	 * @return
	 */
	public boolean existsByServerId(Long serverId) {
		// A null or 0 server id is treated as no server id and returns false without running a
		// query.
		if (serverId != null && serverId != 0) {
			String query = "SELECT  * FROM rules WHERE "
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

	/**
	 * Checks if a rule exists with given id.
	 * 
	 * @param id
	 * @return
	 */
	public boolean existsById(Long id) {
		String query = "SELECT  * FROM rules WHERE "
				+ idColumn + " = " + id;

		Cursor c = db.rawQuery(query, null);

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}

		if (c != null) {
			c.close();
		}

		return false;
	}

	public boolean ruleExists(String name, Object value) {
		// value is converted with toString and compared to event.value as text, so it must not be
		// null.
		Cursor c = db.rawQuery("SELECT * FROM rules rule, events event " +
                " where rule.event=event._id AND rule.name = ? AND event.value = ?", new String[] { name, value.toString() });

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}

		if (c != null) {
			c.close();
		}

		return false;
	}

	public boolean isDuplicateSyncRule(String name, String userBy, Object value) {
		// Performs the same check as ruleExists but limits it to one user_by.
		Cursor c = db.rawQuery("SELECT * FROM rules rule, events event " +
                " where rule.event=event._id AND rule.name = ? AND rule.user_by = ? AND event.value = ?", new String[] { name, userBy, value.toString() });

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}

		if (c != null) {
			c.close();
		}

		return false;
	}

    public void setLastUpdated(Long ruleId, Long lastUpdated) {
        ContentValues values = new ContentValues();

        values.put("last_updated", lastUpdated);

        // updating row
        db.update(table, values, idColumn + " = ?",
                new String[] { ruleId + "" });
    }

    public void setSocialCount(Long ruleId, int likes) {
        // The count is stored as text in the social_count attribute.
        updateAttribute(ruleId, "social_count", "" + likes);
    }

    public void deleteAttributes(long ruleId) {
        db.delete("rule_attrs", "rule = " + ruleId, null);
    }

    public List<Rule> findFilteredSorted(HashMap<String, String> filters, boolean ascending) {
        // Sorts by the event value and passes -1, so findFiltered adds no limit.
        String orderBy = "event.value ";
        if (ascending) {
            orderBy += "asc";
        } else {
            orderBy += "desc";
        }

        return findFiltered(filters, orderBy, -1);
    }

    public void setCommentsCount(Long ruleId, int count) {
        updateAttribute(ruleId, "comments_count", "" + count);
    }
}
