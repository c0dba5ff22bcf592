package com.quavotec.pireminder.fragments;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.Rule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Loads rules off the UI thread into the fragment's list, then posts a RuleRefreshTask to redraw
 * on the UI thread.
 */
class RuleLoaderThread extends Thread {
    final RuleListFragment fragment;
    final boolean scrollToDate;

    RuleLoaderThread(RuleListFragment ruleListFragment, boolean scrollToDate) {
        this.fragment = ruleListFragment;
        this.scrollToDate = scrollToDate;
    }

    @Override
    public void run() {
        List rules = new ArrayList();
        Calendar instance = Calendar.getInstance();
        // With rules already shown, the query starts at the first rule's event time. Otherwise it
        // starts at midnight of the selected date, or of yesterday when there is no calendar
        // adapter.
        if (RuleListFragment.getRules(this.fragment).size() > 0) {
            instance.setTimeInMillis(((Rule) RuleListFragment.getRules(this.fragment).get(0)).getEvent().getLongValue());
        } else {
            if (RuleListFragment.getCalendarAdapter(this.fragment) != null) {
                instance.setTime(RuleListFragment.getSelectedDateFor(this.fragment));
            } else {
                // Calendar field 5 is DATE. Fields 11, 12 and 13 below are HOUR_OF_DAY, MINUTE and
                // SECOND, so the start becomes 00:00:00.
                instance.add(5, -1);
            }
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 0);
        }
        // Past mode sorts newest first and other modes oldest first. At most 1000 rules are
        // fetched.
        rules.addAll(PiReminderApp.ruleDao.queryRules(RuleListFragment.buildQueryParams(RuleListFragment.getMode(this.fragment), RuleListFragment.getSearchText(this.fragment), RuleListFragment.getLabel(this.fragment), instance.getTime(), null, RuleListFragment.isShowCompleted(this.fragment)), "event.value " + (RuleListFragment.isPastMode(RuleListFragment.getMode(this.fragment)) ? "desc" : "asc"), 1000));
        // Day color counts are cleared before refreshRulesFor, so they are rebuilt from this batch
        // only.
        RuleListFragment.getDayColorCounts(this.fragment).clear();
        RuleListFragment.refreshRulesFor(this.fragment, rules);
        // The same list object is kept and only its contents are replaced.
        RuleListFragment.getRules(this.fragment).clear();
        RuleListFragment.getRules(this.fragment).addAll(rules);
        // In mode 23 every loaded rule is flagged synced 6 with the current time. It is saved only
        // while the fragment still has an activity.
        if (RuleListFragment.getMode(this.fragment) == 23) {
            Iterator it = RuleListFragment.getRules(this.fragment).iterator();
            while (it.hasNext()) {
                Rule rule = (Rule) it.next();
                rule.setSynced(6);
                rule.setLastUpdated(System.currentTimeMillis());
                if (this.fragment.getActivity() != null) {
                    PiReminderApp.saveRuleFlags(this.fragment.getActivity(), rule, "UPDATE_SYNCED_BOTH", true, false, false);
                }
            }
        }
        if (this.scrollToDate) {
            RuleListFragment ruleListFragment = this.fragment;
            // The scroll position is found from the current time before inline ads are inserted
            // below.
            RuleListFragment.setScrollPosition(ruleListFragment, RuleListFragment.findPositionFor(ruleListFragment, Calendar.getInstance()));
        }
        if (!UpgradeActivity.hasActivePlan(this.fragment.getActivity(), false)) {
            RuleListFragment.addInlineAds(this.fragment, RuleListFragment.getRules(this.fragment), RuleListFragment.getScrollPosition(this.fragment));
        }
        if (this.fragment.q0()) {
            // Adapter updates must run on the UI thread, so they are posted instead of called
            // here.
            this.fragment.getActivity().runOnUiThread(new RuleRefreshTask(this));
        }
    }
}
