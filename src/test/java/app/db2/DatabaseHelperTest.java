package app.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void newDatabaseHasEveryTableTheColumnsClassesName() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Each name listed in RuleColumns.columns must appear in rules; the column name is the
        // failure message.
        for (String c : RuleColumns.columns) assertTrue(c, columns(db, "rules").contains(c));
        for (String t : new String[]{"events", "tasks", "users", "labels", "rule_attrs", "event_attrs", "task_attrs", "label_attrs"}) {
            assertTrue(t, !columns(db, t).isEmpty());
        }
        // Opening through the helper leaves the database at version 6.
        assertEquals(6, db.getVersion());
    }

    @Test
    public void upgradeFromVersionOneAddsSocialTypeAndTheNewTables() {
        Application app = RuntimeEnvironment.getApplication();
        // Builds a version-1 file at the path the helper is expected to open. getWritableDatabase
        // then finds it and upgrades it instead of creating the schema from scratch.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.example.remindme.db"), null);
        old.execSQL("CREATE TABLE rules (_id INTEGER PRIMARY KEY, name TEXT, user_by TEXT, user_for TEXT, event TEXT,"
                + " task TEXT, server_id TEXT, last_updated TEXT, mute INTEGER, synced INTEGER)");
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, name TEXT, value TEXT, type TEXT, server_id TEXT)");
        old.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY, name TEXT, value TEXT, type TEXT, server_id TEXT)");
        old.execSQL("INSERT INTO rules (name) VALUES ('kept')");
        // Version 1 makes the helper upgrade from 1 to 6; the file is closed before the helper
        // opens it.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        List<String> rules = columns(db, "rules");
        assertTrue(rules.contains("social"));
        assertTrue(rules.contains("type"));
        assertTrue(!columns(db, "labels").isEmpty());
        // The row written before the upgrade must still be there, reading 0 in the social and type
        // columns that the upgrade adds.
        try (Cursor c = db.rawQuery("SELECT name, social, type FROM rules", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
    }
}
