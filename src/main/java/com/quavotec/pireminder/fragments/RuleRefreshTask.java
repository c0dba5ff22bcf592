package com.quavotec.pireminder.fragments;

/**
 * Runs on the UI thread after RuleLoaderThread fills the list. Does nothing once the fragment has
 * lost its activity.
 */
class RuleRefreshTask implements Runnable {
    final RuleLoaderThread loader;

    RuleRefreshTask(RuleLoaderThread ruleLoader) {
        this.loader = ruleLoader;
    }

    @Override
    public void run() {
        if (this.loader.fragment.getActivity() != null) {
            RuleListFragment.refreshEmptyStateFor(this.loader.fragment);
            if (RuleListFragment.getRuleAdapter(this.loader.fragment) != null) {
                RuleListFragment.getRuleAdapter(this.loader.fragment).notifyDataSetChanged();
            }
            if (this.loader.scrollToDate) {
                RuleListFragment ruleListFragment = this.loader.fragment;
                RuleListFragment.scrollToPositionFor(ruleListFragment, RuleListFragment.getScrollPosition(ruleListFragment), false);
            }
            // Fetching is cleared only after the adapter is notified and the list scrolled.
            RuleListFragment.setFetching(this.loader.fragment, false);
            RuleListFragment.applyDayColorsFor(this.loader.fragment);
            RuleListFragment.updateCalendarSelectionFor(this.loader.fragment, true);
            // An empty result triggers loading of earlier rules.
            if (RuleListFragment.getRules(this.loader.fragment).size() == 0) {
                RuleListFragment.loadEarlierRulesFor(this.loader.fragment);
            }
        }
    }
}
