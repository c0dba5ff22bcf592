/*
 * Runs the rules merge off the callback thread. It picks the local rules to compare against and
 * hands them, with the server's rules, to SyncManager.syncRules. It then records sync timestamps,
 * reschedules alarms and starts follow-up refreshes. The sync options all come from the
 * RulesSyncCallback that created it, and the shared rulesSyncing flag is cleared in finally
 * whatever the outcome.
 */
package app.support;

import android.content.Context;

import app.ui.SubscriptionListFragment;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Loads rules from database from conditions passed by callback  and passes to sync manager to sync with local database.
 *
 */
final class RulesSyncRunnable implements Runnable {
    final RulesSyncCallback callback;
    final JSONArray rules;

    RulesSyncRunnable(RulesSyncCallback callback, JSONArray rules) {
        this.callback = callback;
        this.rules = rules;
    }

    @Override
    public void run() {
        try {
            HashMap<String, String> querySet = new HashMap<String, String>();
            List<Rule> allRules = null;
            if (callback.fullSync) {
                // Full sync: an empty filter map loads every local rule, so rules absent from the
                // server response can be deleted locally.
                allRules = PiReminderApp.ruleDao.findFilteredSorted(querySet, true);
            } else {
                String subscribed = "";
                if(callback.sync) {
                    subscribed = " OR exists(select 1 from rule_attrs ra where ra.rule = rule._id" +
                            " and ra.name='subscribed' and ra.value='1' AND rule.social>0)";
                }
                // The key leaves its outermost parenthesis open, and the value closes it after the
                // optional subscribed clause, so the two must stay together. Example: with
                // lastUpdated 1000 and sync false, the key ends in the copied test and the value
                // is just ")". This selects rules updated after the cutoff or marked copied.
                querySet.put("((cast(rule.last_updated as int)>'" + callback.lastUpdated
                        + "')"
                        + " OR exists(select 1 from rule_attrs ra where ra.rule = rule._id" +
                        " and ra.name='copied' and ra.value>='1'" +
                        ")", subscribed + ")");
                allRules = PiReminderApp.ruleDao.findFiltered(querySet,
                        "last_updated", -1);
            }
            SyncManager.syncRules(callback.context.getApplicationContext(), rules, allRules,
                            callback.fullSync, callback.sync);
            // Written only after the merge returns. If the merge throws, the catch skips these
            // updates, so the next sync reuses the old cutoff.
            AppPrefs.setSyncLastUpdated(callback.context.getApplicationContext(), callback.syncStart);
            AppPrefs.setSyncSubsLastRan(callback.context.getApplicationContext(), callback.sync);
            if(callback.sync) {
                AppPrefs.setSyncSubsLastUpdated(callback.context.getApplicationContext(), callback.syncStart);
            }
            PiReminderApp.scheduleAlarms(callback.context.getApplicationContext(),15);
            //update subscriptions for full sync
            if(callback.fullSync) {
                SubscriptionListFragment.updateSubscriptions(callback.context, false);
            }
            if(callback.sync){
                // A subscription sync also triggers a label sync with both flags true.
                SyncManager.syncLabelsFromServer(callback.context, true, true);
            }

        } catch (Exception e) {
            AppLog.error(SyncManager.getTag(), e.getMessage());
        } finally {
            // Runs on success and on failure, releasing the guard that syncRulesFromServer checks
            // before starting a request.
            SyncManager.rulesSyncing = false;
        }
    }

}
