/*
 * Wraps one content fragment and puts it into the hosted_fragment container through the child
 * fragment manager when the view is inflated. Later calls swap that content, optionally on the
 * back stack. The content reference lives in a field set by newInstance, not in the arguments.
 */
package com.peltevan.mylogin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// wraps a content fragment and shows it in its own child container
public class HostFragment extends Fragment {

    /**
     * Null when the framework recreates the host with the no-argument constructor, so onCreateView
     * then adds nothing.
     */
    private Fragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_host, container, false);
        // Commits run asynchronously, so the replace happens after the returned view holds the
        // container. There is no back stack entry, so Back won't empty the host.
        if (fragment != null) replaceFragment(fragment, false);
        return view;
    }


    /**
     * Does nothing unless attached. With addToBackStack true the replace goes on the back stack,
     * so Back restores the previous content.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // The unbraced else pairs with the inner if.
        if (isAdded())
            if (addToBackStack) {
                // commit throws IllegalStateException once state is saved; the retry then accepts
                // that this change may be lost.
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

    /**
     * Skips the plain commit attempt and always allows state loss.
     */
    public void replaceLossFragment(Fragment fragment, boolean addToBackStack) {
        if (isAdded())
            if (addToBackStack)
                getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment,
                        fragment).addToBackStack(null).commitAllowingStateLoss();
            else
                getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment,
                        fragment).commitAllowingStateLoss();
    }

    public static HostFragment newInstance(Fragment fragment) {
        HostFragment hostFragment = new HostFragment();
        hostFragment.fragment = fragment;
        return hostFragment;
    }
}
