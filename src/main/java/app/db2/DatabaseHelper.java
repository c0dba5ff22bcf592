/*
 * Opens a SQLite database at schema version 6 through SQLiteOpenHelper, which calls onCreate when
 * the database file is new and onUpgrade when the stored version is lower. onCreate builds nine
 * tables in their current form, while onUpgrade brings older databases forward by adding two rules
 * columns and creating five tables if absent. A device reaches the schema by either path depending
 * on whether it already had the database, so a change to one path usually needs a matching change
 * to the other.
 */
package app.db2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context ctx) {
        // Raising the version above 6 sends existing databases through onUpgrade on their next
        // open, while new installs go straight to onCreate.
        super(ctx, "com.example.remindme.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The rules table already includes the social and type columns here, so a fresh database
        // never needs the ALTER statements in onUpgrade.
        db.execSQL("CREATE TABLE rules (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "user_by TEXT," +
                "user_for TEXT," +
                "event TEXT," +
                "task TEXT," +
                "server_id TEXT," +
                "last_updated TEXT," +
                "mute INTEGER," +
                "social INTEGER," +
                "synced INTEGER," +
                "type INTEGER " +
                ")");

        db.execSQL("CREATE TABLE events (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "type TEXT," +
                "server_id TEXT " +
                ")");

        db.execSQL("CREATE TABLE tasks (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "type TEXT," +
                "server_id TEXT " +
                ")");

        // Each attribute table stores name/value rows plus a TEXT column (rule, event, task or
        // label); no foreign key or other constraint is declared on it.
        db.execSQL("CREATE TABLE rule_attrs (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "rule TEXT " +
                ")");

        db.execSQL("CREATE TABLE event_attrs (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "event TEXT " +
                ")");

        db.execSQL("CREATE TABLE task_attrs (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "task TEXT " +
                ")");

        db.execSQL("CREATE TABLE users (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "email TEXT," +
                "photo_uri TEXT," +
                "server_id TEXT " +
                ")");

        db.execSQL("CREATE TABLE labels (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "uuid TEXT," +
                "social INTEGER," +
                "permission INTEGER," +
                "last_updated TEXT," +
                "server_id TEXT," +
                "deleted INTEGER " +
                ")");

        db.execSQL("CREATE TABLE label_attrs (" +
                "_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "value TEXT," +
                "label TEXT " +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int nw) {
        // Nothing runs unless nw exceeds old. Example: upgrading from version 1 to 6 runs both
        // ALTER statements, from 3 only the type one, from 5 neither.
        if (nw > old) {
            // Adds the social column to databases older than version 2; existing rows get 0.
            if (old < 2) {
                db.execSQL("ALTER TABLE rules ADD COLUMN social INTEGER DEFAULT 0");
            }
            // Adds the type column to databases older than version 5; existing rows get 0.
            if (old < 5) {
                db.execSQL("ALTER TABLE rules ADD COLUMN type INTEGER DEFAULT 0");
            }
            // Each remaining statement uses IF NOT EXISTS, so it runs on every upgrade but creates
            // the users, rule_attrs, task_attrs, labels and label_attrs tables only where missing;
            // an existing table keeps its columns untouched.
            db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "email TEXT," +
                    "photo_uri TEXT," +
                    "server_id TEXT " +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS rule_attrs (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "value TEXT," +
                    "rule TEXT " +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS task_attrs (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "value TEXT," +
                    "task TEXT " +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS labels (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "uuid TEXT," +
                    "social INTEGER," +
                    "permission INTEGER," +
                    "last_updated TEXT," +
                    "server_id TEXT," +
                    "deleted INTEGER " +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS label_attrs (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "value TEXT," +
                    "label TEXT " +
                    ")");
        }
    }
}
