/*
 * Tests the rating dialog that MainActivity shows, and what each choice in it leads to. launch()
 * clears the record of shown dialogs, starts MainActivity, idles the looper and returns an
 * AppRaterDialog if one is showing. launches(n) asserts that n launches in a row show none. Each
 * test seeds launch_count in the apprater preferences so that the dialog is due at once or after
 * one quiet launch. It then checks the effect of a rating, and how many later launches stay quiet.
 */
package app.support;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** Job 26: the rating dialog the main screen shows after a number of launches, and feedback by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterJobTest {
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        app = GuestFixture.useOffline();
    }

    /** Starts the main screen as the launcher does and returns the rating dialog if one shows. */
    private Dialog launch() {
        // Without the reset, a dialog from an earlier launch could be returned.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AppRaterDialog && d.isShowing()) return d;
        }
        return null;
    }

    private void launches(int n) {
        // The failure message names which launch showed the dialog.
        for (int i = 0; i < n; i++) assertNull("launch " + (i + 1), launch());
    }

    @Test
    public void aLowRatingAfterTheLaunchesAsksForFeedbackAndMailsIt() {
        // With a seeded count of 5, one launch passes quietly and the next shows the dialog. The
        // tests seeded with 6 see it on their first launch.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 5).commit();
        launches(1);
        Dialog rater = launch();
        assertTrue("the dialog shows once the launches reach the threshold", rater != null);

        ((RatingBar) rater.findViewById(R.id.dialog_rating_rating_bar)).setRating(2f);
        assertEquals(View.VISIBLE, rater.findViewById(R.id.dialog_rating_feedback).getVisibility());
        assertEquals(View.GONE, rater.findViewById(R.id.dialog_rating_rating_bar).getVisibility());

        // blank feedback keeps the dialog open and sends nothing
        rater.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertTrue(rater.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) rater.findViewById(R.id.dialog_rating_feedback)).setText("  The widget is too small ");
        rater.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertFalse(rater.isShowing());
        // The mail goes out as a chooser wrapping a SENDTO intent with a mailto address, with the
        // subject and text given as extras.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("mail@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The widget is too small", mail.getStringExtra(Intent.EXTRA_TEXT));

        // rated once: it does not come back
        launches(8);
    }

    @Test
    public void aFullRatingOpensTheStoreAndLaterWaitsForTheNextRound() {
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6).commit();
        Dialog rater = launch();
        // "later" (the positive-side button) only closes it: it shows again after six more launches
        rater.findViewById(R.id.dialog_rating_button_positive).performClick();
        assertFalse(rater.isShowing());
        launches(5);
        rater = launch();
        assertTrue(rater != null);

        ((RatingBar) rater.findViewById(R.id.dialog_rating_rating_bar)).setRating(5f);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(AppRaterDialog.hasOpenedPlayStore(app));
        assertFalse(rater.isShowing());
        // After the store was opened, seven more launches show no dialog.
        launches(7);
    }

    @Test
    public void noThanksEndsTheQuestions() {
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6).commit();
        // Declining with the negative button leaves thirteen later launches quiet.
        launch().findViewById(R.id.dialog_rating_button_negative).performClick();
        launches(13);
    }
}
