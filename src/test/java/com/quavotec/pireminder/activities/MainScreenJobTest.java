/*
 * Robolectric tests that the main screen's rule list shows the stored rules, narrows to tasks when
 * the drawer picks the Tasks page, and narrows by the text of a view link's query. Each test first
 * stores rules offline through GuestFixture and then builds MainActivity. The rendered rows are
 * read back through names, which waits for the adapter, forces a layout and keeps only rule rows.
 * The last test also checks that a row's time value is drawn at full width.
 */
package com.quavotec.pireminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.services.GuestFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.rules.adapter.RuleListAdapter2;

/** Job 4: the main screen shows the rule list of the page the drawer or a link picks, searched by the link's text. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    /**
     * Returns the names in adapter order, but only for rows the forced layout bound:
     * findViewHolderForAdapterPosition gives null for any position outside the 1080 by 4000 pixel
     * area, so such rows are silently left out.
     */
    private static List<String> names(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.rule_list);
        OnlineFixture.waitFor("the rule list", () -> list.getAdapter() != null);
        // Runs queued main-thread work, such as posted adapter updates, before the list is
        // measured.
        ShadowLooper.idleMainLooper();
        // The explicit measure and layout make the RecyclerView bind its view holders now, so they
        // can be looked up by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>(); // the rows shown, section headers left out
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row instanceof RuleListAdapter2.RuleViewHolder) names.add(((RuleListAdapter2.RuleViewHolder) row).rule.getName());
        }
        return names;
    }

    @Test
    public void theDrawersTasksPageListsTasksAndALinksSearchNarrowsTheList() throws Exception {
        PiReminderApp app = GuestFixture.useOffline();
        // One hour ahead is 3,600,000 ms. The second rule is due 60,000 ms later, and the first
        // assertion expects the earlier one to come first.
        long soon = System.currentTimeMillis() + 3600_000L;
        GuestFixture.store("Dentist", soon, null);
        Rule milk = GuestFixture.store("Buy milk", soon + 60_000L, null);
        milk.setType(1); // a task
        // The type is changed on the returned object and then written back through the DAO, so the
        // stored rule carries the task type.
        PiReminderApp.ruleDao.updateRule(milk);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Dentist", "Buy milk"), names(main));

        main.onDrawerItemSelected(null, 13, 0, 0, null); // the drawer's Tasks item
        assertEquals(List.of("Buy milk"), names(main));

        // A second screen built from a VIEW intent bound to the app's own package. Its query text
        // "dent" should match only the first rule.
        MainActivity search = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://sampleapp.example/reminders?q=dent")).setPackage(app.getPackageName())).setup().get();
        assertEquals(List.of("Dentist"), names(search));
    }

    @Test
    public void aRowShowsItsWholeTimeValue() throws Exception {
        GuestFixture.useOffline();
        GuestFixture.store("Dentist", System.currentTimeMillis() + 3600_000L, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Dentist"), names(main));

        TextView value = main.findViewById(R.id.event_value);
        assertTrue(value.getText().length() > 0);
        // The value is not cut off only if the view is at least as wide as the text measured with
        // the view's own paint.
        assertTrue(value.getWidth() >= value.getPaint().measureText(value.getText().toString()));
    }
}
