/*
 * Projection of the five users table columns in table order; _ID from BaseColumns is "_id".
 */
package app.db2;

import android.provider.BaseColumns;

public abstract class UserColumns implements BaseColumns {
    public static final String[] columns = new String [] {
            _ID,
            "name",
            "email",
            "photo_uri",
            "server_id"
    };
}
