/*
 * Runs as a background sync adapter that, for a logged-in user, posts overdue and missed-reminder
 * notifications from rule counts and then starts a full sync of the app's data.
 */
package app.rules.adapter;

import app.support.AppPrefs;
import app.support.RuleUpdater;
import app.support.SyncManager;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.fragments.RuleListFragment;

import java.util.HashMap;

public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

	Context context;

	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
							  ContentProviderClient provider, SyncResult syncResult) {

		// Defer the next sync by one day (value in seconds).
		syncResult.delayUntil = System.currentTimeMillis()/1000 + 86400L;

		// The one-day deferral above is set before this check, so it applies even when no user is
		// logged in.
		if (!PiReminderApp.isLoggedIn()) {
			return;
		}

		if (AppPrefs.isOverdueNotifEnabled(context)) {
			// The overdue count is limited to rules whose user_for is the current user's email;
			// the missed-reminder count below has no such restriction.
			HashMap<String, String> filter = RuleListFragment.buildQueryParams(14);
			filter.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
			int tasksCount = PiReminderApp.ruleDao.countFiltered(filter);
			RuleUpdater.showOverdueTasksNotification(context, tasksCount);
		}

		HashMap<String, String> filter = RuleListFragment.buildQueryParams(23);
		int tasksCount = PiReminderApp.ruleDao.countFiltered(filter);
		RuleUpdater.showMissedRemindersNotification(context, tasksCount);

		SyncManager.syncAll(context.getApplicationContext(), true, true);
	}
}
