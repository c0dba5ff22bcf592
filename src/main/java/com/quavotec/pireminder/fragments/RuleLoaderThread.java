/*
 * Loads a batch of rules for the list fragment on a background thread and hands it to the UI
 * thread. run picks the query start from the event time of the first rule already listed, else
 * from midnight of the selected calendar date or of yesterday, and asks ruleDao for up to 1000
 * rules from that time with no end. showRules then rebuilds the fragment's day colors and rule
 * list, sets the scroll position, adds inline ads when needed and posts RuleRefreshTask, which
 * reads this object's fragment and scrollToDate.
 */
package com.quavotec.pireminder.fragments;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.Rule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Loads rules off the UI thread, then puts them into the fragment's list and redraws it
 * (RuleRefreshTask) on the UI thread, where the adapter reads the list.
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
        final List rules = new ArrayList();
        Calendar from = Calendar.getInstance();
        // A non-empty list keeps its current start time, so a reload covers the same window and
        // not a newly chosen day.
        if (this.fragment.rules.size() > 0) {
            from.setTimeInMillis(((Rule) this.fragment.rules.get(0)).getEvent().getLongValue());
        } else {
            if (this.fragment.calendarAdapter != null) {
                from.setTime(this.fragment.getSelectedDate());
            } else {
                // With no calendar shown the window starts yesterday, for example at 00:00 of the
                // 9th when run on the 10th.
                from.add(Calendar.DATE, -1);
            }
            // Hour, minute and second are zeroed so the whole start day is included.
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
        }
        // The sort direction follows the mode, so the first rule is the earliest in ascending
        // modes and the latest in descending ones.
        rules.addAll(PiReminderApp.ruleDao.findFiltered(RuleListFragment.buildQueryParams(this.fragment.mode, this.fragment.searchText, this.fragment.label, from.getTime(), null, this.fragment.showCompleted), "event.value " + (RuleListFragment.isDescendingMode(this.fragment.mode) ? "desc" : "asc"), 1000));
        // The fragment may have been detached while the query ran, and getActivity would then give
        // no activity to post to.
        if (this.fragment.isAdded()) {
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRules(rules);
                }
            });
        }
    }

    private void showRules(List rules) {
        // Day color counts are cleared before processRules, so they are rebuilt from this batch
        // only.
        this.fragment.dayColorCounts.clear();
        // processRules sees the new batch before fragment.rules is replaced by it.
        this.fragment.processRules(rules);
        this.fragment.rules.clear();
        this.fragment.rules.addAll(rules);
        // Only in mode 23 is each loaded rule marked with sync state 6, stamped with the current
        // time and saved, and the save is skipped for any rule while the fragment has no activity.
        if (this.fragment.mode == 23) {
            Iterator it = this.fragment.rules.iterator();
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
            // Stored on the fragment so RuleRefreshTask can scroll there once the adapter has
            // redrawn.
            ruleListFragment.scrollPosition = ruleListFragment.findPositionForTime(Calendar.getInstance());
        }
        if (!UpgradeActivity.hasActivePlan(this.fragment.getActivity(), false)) {
            // Ads go into the same list the adapter shows, with the scroll position passed along.
            this.fragment.insertInlineAds(this.fragment.rules, this.fragment.scrollPosition);
        }
        if (this.fragment.isAdded()) {
            // On the UI thread already, so the refresh runs at once.
            this.fragment.getActivity().runOnUiThread(new RuleRefreshTask(this));
        }
    }
}
