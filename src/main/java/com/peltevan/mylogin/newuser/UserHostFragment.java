package com.peltevan.mylogin.newuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;

// wraps the user tab's content fragment and shows it in its own child container
public class UserHostFragment extends Fragment {

    /**
     * Set only by newInstance; otherwise null, and onCreateView then leaves the container empty.
     */
    private Fragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_host, container, false);
        if (fragment != null) replaceFragment(fragment, false);
        return view;
    }

    /**
     * Does nothing unless attached. With b true the replace goes on the back stack, so Back
     * restores the previous content.
     */
    public void replaceFragment(Fragment fragment, boolean b) {
        if (isAdded())
            if (b) {
                // commit throws IllegalStateException once state is saved; the retry accepts
                // losing this change.
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment,
                            fragment).addToBackStack(null).commit();
                } catch (IllegalStateException e) {
                    getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment,
                            fragment).addToBackStack(null).commitAllowingStateLoss();
                }
            } else {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment, fragment).commit();
                } catch (IllegalStateException e) {
                    getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment, fragment).commitAllowingStateLoss();
                }
            }
    }

    public static UserHostFragment newInstance(Fragment fragment) {
        UserHostFragment userHostFragment = new UserHostFragment();
        userHostFragment.fragment = fragment;
        return userHostFragment;
    }
}
