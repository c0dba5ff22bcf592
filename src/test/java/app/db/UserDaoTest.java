/*
 * Tests UserDao against the schema that DatabaseHelper creates, under Robolectric. Before each
 * test, setUp opens a writable database through the helper and wraps it in a new UserDao. Users
 * are built with user(), while addRule writes rule rows straight into the rules table with SQL.
 * getOtherUsers can then be checked against people who appear only in rules and are never stored
 * as users.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.db2.DatabaseHelper;

import com.quavotec.pireminder.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDaoTest {

    private SQLiteDatabase db;
    private UserDao dao;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        dao = new UserDao(db);
    }

    private static User user(String name, String email, long serverId) {
        User user = new User();
        user.setFirstName(name);
        user.setEmail(email);
        user.setServerId(serverId);
        user.setPhotoUri("content://photo/" + name);
        return user;
    }

    private void addRule(String userBy, String userFor) {
        // Bound arguments store a null or empty address exactly as given, which
        // otherUsersAreRulePeopleNotStoredAsUsers relies on; the rule name is a fixed placeholder
        // because only user_by and user_for matter here.
        db.execSQL("INSERT INTO rules (name, user_by, user_for) VALUES (?, ?, ?)", new Object[]{"r", userBy, userFor});
    }

    /**
     * Keeps the users' order, so an index in the returned list matches the same user's position in
     * the input list.
     */
    private static List<String> emails(List<User> users) {
        List<String> emails = new ArrayList<>();
        for (User u : users) emails.add(u.getEmail());
        return emails;
    }

    @Test
    public void addedUserIsFoundByEmail() {
        dao.addUser(user("Ann", "ann@example.com", 7));

        assertTrue(dao.userExists("ann@example.com"));
        User read = dao.findByEmail("ann@example.com");
        assertEquals("Ann", read.getFirstName());
        assertEquals("content://photo/Ann", read.getPhotoUri());
        assertEquals(7, read.getServerId());
    }

    @Test
    public void unknownOrNullEmailIsNotFound() {
        dao.addUser(user("Ann", "ann@example.com", 7));

        assertFalse(dao.userExists("bob@example.com"));
        // A null address gives false and null instead of throwing.
        assertFalse(dao.userExists(null));
        assertNull(dao.findByEmail("bob@example.com"));
        assertNull(dao.findByEmail(null));
    }

    @Test
    public void updateUserChangesOnlyTheUserWithThatEmail() {
        dao.addUser(user("Ann", "ann@example.com", 7));
        dao.addUser(user("Bob", "bob@example.com", 8));

        // The update is matched on email. The returned count is the number of rows changed, and
        // the name and server id are both replaced.
        int updated = dao.updateUser(user("Annie", "ann@example.com", 9));

        assertEquals(1, updated);
        assertEquals("Annie", dao.findByEmail("ann@example.com").getFirstName());
        assertEquals(9, dao.findByEmail("ann@example.com").getServerId());
        assertEquals("Bob", dao.findByEmail("bob@example.com").getFirstName());
        // A count of two shows that the update changed the existing row rather than inserting a
        // new one.
        assertEquals(2, dao.getUsers().size());
    }

    @Test
    public void findByServerIdFindsAGroup() {
        dao.addUser(user("Ann", "ann@example.com", 7));
        dao.addUser(user("Team", "team@example.com", 31));

        assertEquals("Team", dao.findByServerId(31L).getFirstName());
        // A server id that no user has gives null.
        assertNull(dao.findByServerId(99L));
    }

    @Test
    public void getUsersGivesAListTheCallerCanAddTo() {
        dao.addUser(user("Ann", "ann@example.com", 7));

        List<User> users = dao.getUsers();
        // The list returned by getUsers accepts additions without throwing.
        users.add(new User());

        assertEquals(2, users.size());
    }

    @Test
    public void otherUsersAreRulePeopleNotStoredAsUsers() {
        dao.addUser(user("Ann", "ann@example.com", 7));
        addRule("ann@example.com", "bob@example.com");
        addRule("carl@example.com", "bob@example.com");
        // This rule has a null user_for and the next has an empty user_by; neither adds a person.
        addRule("ann@example.com", null);
        addRule("", "ann@example.com");

        // Rules name Bob twice, plus Carl and Ann. Ann is dropped because she is stored as a user
        // and Bob is listed once, which leaves exactly two people.
        List<User> others = dao.getOtherUsers();

        List<String> emails = emails(others);
        assertEquals(2, emails.size());
        assertTrue(emails.contains("bob@example.com"));
        assertTrue(emails.contains("carl@example.com"));
        // A person known only from rules carries their email address as the first name.
        assertEquals("bob@example.com", others.get(emails.indexOf("bob@example.com")).getFirstName());
    }

    @Test
    public void deleteAllRemovesEveryUser() {
        dao.addUser(user("Ann", "ann@example.com", 7));

        dao.deleteAll();

        assertEquals(0, dao.getUsers().size());
        assertFalse(dao.userExists("ann@example.com"));
    }
}
