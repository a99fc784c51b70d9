/*
 * Supplies four pager pages (keypad, contacts, recents, settings), each a content fragment built
 * from the same argument bundle and wrapped in a HostFragment. The titles, host and content lists
 * share index order, so position i gives title i and host i.
 */
package com.peltevan.mylogin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read once from application resources when the adapter is built; the order must match
     * initializeTabs.
     */
    private final List<String> tabTitles = new ArrayList<String>() {
        {
            add(MyApplication.getResourses().getString(R.string.keypad));
            add(MyApplication.getResourses().getString(R.string.contacts));
            add(MyApplication.getResourses().getString(R.string.recents));
            add(MyApplication.getResourses().getString(R.string.settings));
        }
    };

    /**
     * Host wrappers handed out by getItem; the pager adds these, not the content fragments.
     */
    private List<Fragment> tabs = new ArrayList<>();
    // the content fragments themselves, without their HostFragment wrappers
    public List<Fragment> fragments = new ArrayList<>();

    public CustomPagerAdapter(FragmentManager childFragmentManager, Bundle arguments) {
        super(childFragmentManager);
        initializeTabs(arguments);
    }

    /**
     * Runs from the constructor, so every list is full before the pager queries it.
     */
    private void initializeTabs(Bundle args) {
        KeypadFragment keypadFragment = KeypadFragment.newInstance(args);
        ContactsFragment contactsFragment = ContactsFragment.newInstance(args);
        RecentcallsFragment callsFragment = RecentcallsFragment.newInstance(args);
        SettingsFragment settingsFragment = SettingsFragment.newInstance(args);

        fragments.add(keypadFragment);
        fragments.add(contactsFragment);
        fragments.add(callsFragment);
        fragments.add(settingsFragment);

        tabs.add(HostFragment.newInstance(keypadFragment));
        tabs.add(HostFragment.newInstance(contactsFragment));
        tabs.add(HostFragment.newInstance(callsFragment));
        tabs.add(HostFragment.newInstance(settingsFragment));
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 throw IndexOutOfBoundsException.
        return tabs.get(position);
    }

    @Override
    public int getCount() {
        // Always 4, since only initializeTabs adds to this list.
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
