package com.peltevan.mylogin.newuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.HostFragment;

// HostFragment for the user tab: wraps its content fragment and shows it in its own child container
public class UserHostFragment extends HostFragment {

    /**
     * Set only by newInstance; otherwise null, and onCreateView then leaves the container empty.
     */
    private Fragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (fragment != null) replaceFragment(fragment, false);
        return view;
    }

    public static UserHostFragment newInstance(Fragment fragment) {
        UserHostFragment userHostFragment = new UserHostFragment();
        userHostFragment.fragment = fragment;
        return userHostFragment;
    }
}
