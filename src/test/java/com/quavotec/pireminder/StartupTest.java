/*
 * Checks where the app goes on start, using Robolectric's record of started activities. The splash
 * screen forwards to the login screen, the main screen or a link's own screen, depending on the
 * stored user and the intent's data. The login screen's offline button stores a guest user with an
 * `ApiHandler` session. Each test builds an activity from a chosen intent and reads the next
 * started activity from the application's shadow.
 */
package com.quavotec.pireminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.SplashActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiHandler;
import app.api.ServerApi;
import host.PhoneHost;

/** Jobs 1 and 2: the start from the launcher or a link, and "Use offline", through the app as its manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so the providers are started again
        // before any activity is built.
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
    }

    /**
     * `setup()` takes the splash screen through create, start and resume, and idling the main
     * looper runs work it posted. The result is the activity the splash then asked for, or null if
     * it started none.
     */
    private Intent start(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The intent the launcher sends, so the splash screen gets the same action and categories as
     * on a phone.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void freshStartShowsTheLoginScreen() {
        // No user has been stored yet in this test, so the splash screen sends the user to log in.
        Intent next = start(launcher());
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void useOfflineReachesTheMainScreenWithTheGuestUser() {
        Activity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        login.findViewById(R.id.useOffline).performClick();
        // The click's follow-up work is posted to the main looper and only runs once the looper is
        // idled.
        ShadowLooper.idleMainLooper();

        assertEquals("me@me.com", PiReminderApp.currentUser.getEmail());
        assertEquals("offline", PiReminderApp.currentUser.getApiKey());
        assertTrue(PiReminderApp.session instanceof ApiHandler);
        assertTrue(login.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Guest", ((TextView) main.findViewById(R.id.tv_logged_in_user)).getText().toString());
        // the guest stays after a restart of the process
        app.onCreate();
        assertEquals("me@me.com", PiReminderApp.currentUser.getEmail());
        assertTrue(PiReminderApp.session instanceof ApiHandler);
    }

    @Test
    public void aStoredUserGoesStraightToTheMainScreen() {
        User user = new User();
        user.setEmail("ann@mail.example");
        user.setUsername("ann");
        user.setApiKey("key-1");
        // The user is only written to preferences here, and `onCreate` then loads it. Because the
        // key is not "offline", the session becomes a `ServerApi`.
        PiReminderApp.saveUserPrefs(app, user);
        app.onCreate();

        Intent next = start(launcher());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PiReminderApp.session instanceof ServerApi);
    }

    @Test
    public void aLinkOpenedWhileLoggedOutOpensAfterLogin() {
        // With no user, the splash screen still forwards the link to the main screen. The main
        // screen then starts the login screen, which carries the link on in its intent.
        Intent main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp://tasks")));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());

        User user = new User();
        user.setEmail("ann@mail.example");
        user.setApiKey("key-1");
        // Once a user is current, rebuilding the login screen from the intent it was given sends
        // it on to the main screen. The link's data is kept, so it still opens.
        PiReminderApp.setCurrentUser(app, user);
        Robolectric.buildActivity(LoginRegisterActivity.class, login).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sampleapp://tasks", next.getDataString());
    }

    @Test
    public void aDeepLinkRoutesToItsScreen() {
        // A web link and a link with the app's own scheme both route by path. "tasks" goes to the
        // main screen with the data kept, and "pricing" goes to the upgrade screen. Any other
        // segment is taken as a username and passed to the profile screen as a serializable "user"
        // extra.
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/tasks")));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://sampleapp.example/tasks", next.getDataString());

        next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp://pricing")));
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

        next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/ann")));
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann", ((User) next.getSerializableExtra("user")).getUsername());
    }
}
