/*
 * Projection of all eight labels table columns in creation order; _ID from BaseColumns names the
 * "_id" key.
 */
package app.db2;

import android.provider.BaseColumns;

public abstract class LabelColumns implements BaseColumns {
    public static final String[] columns = new String [] {
            _ID,
            "name",
            "uuid",
            "social",
            "permission",
            "last_updated",
            "server_id",
            "deleted"
    };
}
