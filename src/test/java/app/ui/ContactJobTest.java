/*
 * Robolectric tests open MainActivity on its contacts page through a VIEW intent for a contacts
 * link, with the READ_CONTACTS permission granted and DeviceFake reset before each test. Users are
 * added straight to the user DAO, and each row is read by laying the RecyclerView out by hand. The
 * tests check the order of the list, a case-insensitive search, the add-reminder and profile taps,
 * a contact whose email ends another email, and the offline prompt for a guest.
 */
package app.ui;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.calendar.DeviceFake;
import host.PhoneHost;

/** Job 16: the contacts page lists and searches recipients, starts a reminder for one and opens a profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        DeviceFake.reset();
        // The permission is granted up front, so the page can read contacts without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        DeviceFake.stopServer();
    }

    /**
     * Adds a user with only an email and a first name.
     */
    private static void known(String email, String name) {
        User u = new User();
        u.setEmail(email);
        u.setFirstName(name);
        PiReminderApp.userDao.addUser(u);
    }

    private RecyclerView contactsPage() {
        // The link opens MainActivity on its contacts page. Clearing the started activities
        // afterwards drops whatever the launch started, so getNextStartedActivity later sees only
        // what a tap starts.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/contacts"))).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
        return main.findViewById(R.id.contacts_list);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int n) {
        // A RecyclerView creates its holders only during layout, so the list is measured and laid
        // out at 480×2000 first; without that, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(n);
    }

    private static String name(RecyclerView list, int n) {
        return ((TextView) row(list, n).itemView.findViewById(R.id.user_for_text)).getText().toString();
    }

    @Test
    public void theContactsPageSearchesAndStartsAReminderOrAProfile() throws Exception {
        DeviceFake.startServer();
        DeviceFake.appLogin(app, "ann@mail.example", "Ann");
        known("bob@mail.example", "Bob");
        known("carol@mail.example", "Carol");

        RecyclerView list = contactsPage();
        // Three rows: the logged-in Ann first, then Bob and Carol.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ann", name(list, 0));
        assertEquals("Bob", name(list, 1));

        EditText search = ((Activity) list.getContext()).findViewById(R.id.search);
        // The upper-case "CAR" still finds Carol, so the search ignores case. Filtering is
        // asynchronous, hence the wait.
        search.setText("CAR");
        assertTrue(DeviceFake.waitFor(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("Carol", name(list, 0));

        row(list, 0).itemView.findViewById(R.id.add_rule_btn).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("carol@mail.example", ((Rule) add.getSerializableExtra("rule")).getUserFor());

        row(list, 0).itemView.performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Carol", ((User) profile.getSerializableExtra("user")).getFirstName());

        // Clearing the search brings back all three rows.
        search.setText("");
        assertTrue(DeviceFake.waitFor(() -> list.getAdapter().getItemCount() == 3));
    }

    @Test
    public void aContactWhoseEmailEndsAnotherEmailIsListedToo() throws Exception {
        DeviceFake.startServer();
        DeviceFake.appLogin(app, "ann@mail.example", "Ann");
        known("nn@mail.example", "Nn");

        RecyclerView list = contactsPage();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Nn", name(list, 1));
    }

    @Test
    public void offlineAReminderForAContactAsksToGoOnlineFirst() throws Exception {
        GuestFixture.pickUseOffline(app);
        known("bob@mail.example", "Bob");

        RecyclerView list = contactsPage();
        // As a guest, Bob is the only row.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).itemView.findViewById(R.id.add_rule_btn).performClick();
        ShadowLooper.idleMainLooper();
        // No activity is started for the reminder; a dialog is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
    }
}
