/*
 * Projection of the twelve rules table columns; synced comes before mute here, unlike the table
 * definition, so cursor indices follow this array's order.
 */
package app.db2;

import android.provider.BaseColumns;

public abstract class RuleColumns implements BaseColumns {
    public static final String[] columns = new String [] {
            _ID,
            "name",
            "user_by",
            "user_for",
            "event",
            "task",
            "server_id",
            "last_updated",
            "synced",
            "mute",
            "social",
            "type"
    };
}
