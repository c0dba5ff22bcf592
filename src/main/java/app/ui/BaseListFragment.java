/*
 * Contract for tab-page fragments: tab selection, search support and scrolling to the top.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public abstract class BaseListFragment extends Fragment {
    public abstract void onTabSelected();
    public abstract boolean isSearchEnabled();
    public abstract void scrollToTop();
}
