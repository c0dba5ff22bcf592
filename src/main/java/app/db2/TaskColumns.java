/*
 * Projection of the five tasks table columns in table order; _ID from BaseColumns is "_id".
 */
package app.db2;

import android.provider.BaseColumns;

public abstract class TaskColumns implements BaseColumns {
    public static final String[] columns = new String [] {
            _ID,
            "name",
            "value",
            "type",
            "server_id"
    };
}
