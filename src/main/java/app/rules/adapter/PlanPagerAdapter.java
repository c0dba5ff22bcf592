/*
 * Supplies the pages of a fragment pager, giving each page the user as a serialized argument under
 * the key user. Position 0 is a rule list, positions 1 and 2 are subscription lists with
 * EXTRA_MODE 0 and 1 and their footers turned off, and any other position gets an empty Fragment.
 */
package app.rules.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.RuleListFragment3;
import app.ui.SubscriptionListFragment;

import com.quavotec.pireminder.model.User;

public class PlanPagerAdapter extends FragmentPagerAdapter {

    User user;
    Context context;

    public PlanPagerAdapter(FragmentManager fm, User user, Context context) {
        super(fm);
        this.user = user;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        // Each page gets a new Bundle; putSerializable accepts the User only because it is
        // Serializable.
        switch (position) {
            case 0:
                fragment = new RuleListFragment3();
                Bundle args1 = new Bundle();
                args1.putSerializable("user", this.user);
                fragment.setArguments(args1);
                break;
            case 1:
                fragment = new SubscriptionListFragment();
                Bundle args2 = new Bundle();
                args2.putSerializable("user", this.user);
                args2.putInt("EXTRA_MODE", 0);
                args2.putBoolean("EXTRA_SHOW_FOOTER", false);
                fragment.setArguments(args2);
                break;


            case 2:
                fragment = new SubscriptionListFragment();
                Bundle args3 = new Bundle();
                args3.putSerializable("user", this.user);
                args3.putInt("EXTRA_MODE", 1);
                args3.putBoolean("EXTRA_SHOW_FOOTER", false);
                fragment.setArguments(args3);
                break;

            default:
                fragment = new Fragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // With a count of 1 the pager shows only the page for position 0.
        return 1;
    }
}
