package com.peltevan.mylogin.newuser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the User activity
 */
public class UserPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds titles by tab position and must have one entry per tab, because getPageTitle indexes
     * it with the same position.
     */
    private final List<String> tabTitles = new ArrayList<String>()
    {
        {
            add(MyApplication.getResourses().getString(R.string.welcome_to_peltevan));
        }
    };

    private List<Fragment> tabs = new ArrayList<>();

    /**
     * fragments.get(i) is the content inside tabs.get(i). UserActivity reads index 0 as its
     * UserFragment.
     */
    public List<Fragment> fragments = new ArrayList<>();// used by activity to get the fragments

    public UserPagerAdapter(FragmentManager fragmentManager, Bundle bundle) {
        super(fragmentManager);
        // get the tabs set up
        initializeTabs(bundle);

    }

    /**
     * Add a HostFragment passed with the corresponding fragment. This is done this way with a host
     * fragment as to allow for nested fragments within each of the tabs. Also add a reference to
     * that fragment we insert.
     *
     */
    private void initializeTabs(Bundle bundle) {

        UserFragment userFragment = UserFragment.newInstance(bundle);
        fragments.add(userFragment);
        // The host wraps the user fragment so the tab can stack nested content screens.
        tabs.add(UserHostFragment.newInstance(userFragment));
    }

    @Override
    public Fragment getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
