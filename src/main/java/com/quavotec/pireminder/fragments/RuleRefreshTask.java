/*
 * Runs on the UI thread after RuleLoaderThread has filled the list: it redraws the list, scrolls
 * to the saved position when asked, clears the fetching flag and repaints day colors and the
 * calendar selection. Nothing happens once the fragment has lost its activity.
 */
package com.quavotec.pireminder.fragments;

class RuleRefreshTask implements Runnable {
    final RuleLoaderThread loader;

    RuleRefreshTask(RuleLoaderThread ruleLoader) {
        this.loader = ruleLoader;
    }

    @Override
    public void run() {
        if (this.loader.fragment.getActivity() != null) {
            this.loader.fragment.refreshEmptyState();
            if (this.loader.fragment.ruleAdapter != null) {
                this.loader.fragment.ruleAdapter.notifyDataSetChanged();
            }
            if (this.loader.scrollToDate) {
                RuleListFragment ruleListFragment = this.loader.fragment;
                ruleListFragment.scrollToPosition(ruleListFragment.scrollPosition, false);
            }
            this.loader.fragment.fetching = false;
            this.loader.fragment.applyDayColors();
            this.loader.fragment.updateCalendarSelection(true);
            // An empty result starts a load of earlier rules so the list is not left blank.
            if (this.loader.fragment.rules.size() == 0) {
                this.loader.fragment.loadEarlierRules();
            }
        }
    }
}
