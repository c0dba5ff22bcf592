package app.db;

import app.db2.UserColumns;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavotec.pireminder.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * User store dao. Users are known by email; a user's server id also keys groups.
 *
 */
public class UserDao {
	// database handle
	private SQLiteDatabase db;
	// table for this class
	private String table = "users";

	private String[] columns = UserColumns.columns;

	// name of the column that represents ID
	private String idColumn = "_id";

	/**
	 * Constructor.
	 *
	 * @param db
	 */
	public UserDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts user into db.
	 *
	 * @param user
	 * @return new user id.
	 */
	public long addUser(User user) {
		ContentValues values = readValues(user);
		values.put("email", user.getEmail());

		return db.insert(table, null, values);
	}

	/**
	 * Updates the stored user with the same email.
	 *
	 * @param user
	 * @return number of updated rows.
	 */
	public int updateUser(User user) {
		return db.update(table, readValues(user), "email = ?",
				new String[] { user.getEmail() });
	}

	private ContentValues readValues(User user) {
		ContentValues values = new ContentValues();
		values.put("name", user.getFirstName());
		values.put("photo_uri", user.getPhotoUri());
		values.put("server_id", user.getServerId());
		return values;
	}

	/**
	 * Checks if a user is stored with the given email.
	 */
	public boolean userExists(String email) {
		if (email == null) {
			return false;
		}
		Cursor c = db.rawQuery("SELECT _id FROM users WHERE email = ?", new String[] { email });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	public User findByEmail(String email) {
		if (email == null) {
			return null;
		}
		return findOne("email = ?", email);
	}

	/**
	 * Finds the user, or group, with the given server id.
	 */
	public User findByServerId(Long serverId) {
		return findOne("server_id = ?", serverId + "");
	}

	private User findOne(String where, String arg) {
		Cursor c = db.rawQuery("SELECT * FROM users WHERE " + where, new String[] { arg });

		User user = null;
		if (c.moveToFirst()) {
			user = readUser(c);
		}
		c.close();
		return user;
	}

	/**
	 * All stored users, in a list the caller may add to.
	 */
	public List<User> getUsers() {
		List<User> users = new ArrayList<User>();
		Cursor c = db.rawQuery("SELECT * FROM users ORDER BY " + idColumn, null);
		while (c.moveToNext()) {
			users.add(readUser(c));
		}
		c.close();
		return users;
	}

	/**
	 * People named on stored rules, as creator or recipient, who are not stored as users. Each
	 * comes with the email as name.
	 */
	public List<User> getOtherUsers() {
		List<User> users = new ArrayList<User>();
		Cursor c = db.rawQuery("SELECT user_by FROM rules UNION SELECT user_for FROM rules", null);
		while (c.moveToNext()) {
			String email = c.getString(0);
			if (email != null && email.length() > 0 && !userExists(email)) {
				User user = new User();
				user.setEmail(email);
				user.setFirstName(email);
				users.add(user);
			}
		}
		c.close();
		return users;
	}

	/**
	 * Called when a group gets a new message. The users table keeps no per-group state and
	 * nothing reads one, so nothing is stored.
	 */
	public void markGroupUpdated(Long groupServerId) {
	}

	/**
	 * Helper method for getting user from db cursor.
	 *
	 * @param cursor
	 * @return
	 */
	private User readUser(Cursor cursor) {
		User user = new User();

		user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		user.setFirstName(cursor.getString(cursor.getColumnIndex("name")));
		user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		user.setPhotoUri(cursor.getString(cursor.getColumnIndex("photo_uri")));
		user.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));

		return user;
	}

	/**
	 * Deletes all users from the database.
	 */
	public void deleteAll() {
		db.delete(table, null, null);
	}
}
