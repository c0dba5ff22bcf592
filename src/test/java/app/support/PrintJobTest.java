/*
 * Tests printing the rule list from the main screen's menu, using two Robolectric shadows. Printer
 * records the names of print jobs instead of printing, and Page records the last WebView given
 * HTML and fires its page-loaded callbacks. setUp clears both shadows, picks the offline guest and
 * saves two rules. plusPlan applies a sync response carrying a plus plan, so a test can compare
 * the form before and after the plan exists. openPrintForm opens the form, and the tests inspect
 * the HTML that Page kept and the job names that Printer recorded.
 */
package app.support;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import host.PhoneHost;
import host.WorkQueue;

/** Job 25: the rule list's "print": the page built from the raw templates goes to the print service, for plan holders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintJobTest.Printer.class, PrintJobTest.Page.class})
public class PrintJobTest {
    private PiReminderApp app;

    /** The print service: keeps the names of the jobs it is given. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static and shared by every test, so setUp clears it.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** WebView that loads the pages it is given (calling its client back) and keeps the last one. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static Page last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            last = this;
            // The client's callbacks run before super records the load, so anything the client
            // starts on page load happens inside this call. The tests read the loaded data only
            // after it returns.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        Printer.jobs.clear();
        // Cleared so a page from an earlier test cannot satisfy the assertions.
        Page.last = null;
        GuestFixture.pickUseOffline(app);
        saveRule("Buy milk", 1, "two litres");
        saveRule("Dentist", 0, "bring the card");
    }

    private void saveRule(String name, int type, String text) throws Exception {
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        // Due one hour ahead; the task text is the description that the form can hide.
        rule.setEvent(new DateTimeEvent(System.currentTimeMillis() + 3600_000L));
        rule.setTask(new AlarmTask());
        rule.getTask().setValue(text);
        rule.setType(type);
        PiReminderApp.saveRuleWithAction(app, rule, "SAVE_BOTH");
        WorkQueue.runAll();
    }

    private void plusPlan() throws Exception {
        // A plus plan with status 1 that expires a day from now, Base64-encoded without line
        // breaks under the plan key of a sync response.
        String plan = "{\"plan\":\"plus\",\"status\":1,\"expiry\":" + (System.currentTimeMillis() + 86400_000L) + "}";
        PiReminderApp.applySyncResponse(app, new JSONObject().put("plan", Base64.encodeToString(plan.getBytes(), Base64.NO_WRAP)));
    }

    /** Opens the list's print form from its menu. */
    private AlertDialog openPrintForm() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Fifty idle passes with 20 ms sleeps, about one second in all, give background loading
        // time to post its results to the main looper.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The reset makes getLatestDialog return the dialog opened by the menu click; the title
        // check confirms it is the print form.
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_print);
        ShadowLooper.idleMainLooper();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_print), shadowOf(form).getTitle().toString());
        return form;
    }

    // Collects matching views depth first in tree order, so index 0 is the first match in the
    // layout.
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, into);
        }
        return into;
    }

    @Test
    public void printingTheListSendsItsPageToThePrintServiceForAPlanHolder() throws Exception {
        AlertDialog form = openPrintForm();
        // no plan: the upgrade offer shows and nothing is printed
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isShowing());
        assertNull(Page.last);
        assertTrue(ShadowDialog.getLatestDialog() != form);

        plusPlan();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(form.isShowing());
        assertNotNull(Page.last);
        String html = Page.last.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Buy milk"));
        assertTrue(html.contains("Dentist"));
        assertTrue(html.contains("two litres"));
        // With no title typed, the page heading is the home screen's title.
        assertTrue(html.contains("<h1>" + app.getString(R.string.title_home) + "</h1>"));
        // printed once the page has loaded
        assertEquals(1, Printer.jobs.size());
        // The job name is the app name followed by a colon and a space.
        assertTrue(Printer.jobs.get(0), Printer.jobs.get(0).startsWith(app.getString(R.string.app_name) + ": "));
    }

    @Test
    public void theFormChoosesTheTitleAndWhatEachRowShows() throws Exception {
        plusPlan();
        AlertDialog form = openPrintForm();
        Dialog d = form;
        // Types a title into the first text field. Then every checkbox is cleared, which hides the
        // description and footer sections and drops the task text.
        views(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("Shopping");
        for (CheckBox box : views(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>())) {
            box.setChecked(false);
        }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String html = Page.last.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Shopping</h1>"));
        assertFalse(html.contains("two litres"));
        assertTrue(html.contains("class=\"desc hide\""));
        assertTrue(html.contains("class=\"footer hide\""));
        // no label colour: white band, grey title line
        assertTrue(html.contains("solid #FFFFFF") && html.contains("solid #C2C2C2"));
        // The job name joins the app name and the typed title, for example the app name followed
        // by ": Shopping".
        assertEquals(app.getString(R.string.app_name) + ": Shopping", Printer.jobs.get(0));
    }
}
