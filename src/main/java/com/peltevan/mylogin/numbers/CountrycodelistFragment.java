/*
 * Lists every region supported by libphonenumber, scrolls to the device locale's country, and lets
 * the user filter the list and pick an entry. A tap stores the chosen label in the host
 * TabHomeActivity's sms_prefix and goes back. Two app bars share the header: the standard bar and
 * a search bar holding the filter field. mAppBarState records which bar shows, toggleToolBarState
 * flips it, setAppBarState applies it together with the keyboard, and onResume resets it to
 * standard.
 */
package com.peltevan.mylogin.numbers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class CountrycodelistFragment extends Fragment {
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private static final int STANDARD_APPBAR = 0;
    private static final int SEARCH_APPBAR = 1;

    private SettingsAdapter mAdapter;
    private ListView contactsList;
    EditText mSearchContacts;
    private AppBarLayout viewContactsBar;
    private AppBarLayout searchBar;


    public static CountrycodelistFragment newInstance(Bundle args) {
        CountrycodelistFragment f = new CountrycodelistFragment();

        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, @Nullable ViewGroup container,
             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_countrycodelist, container, false);

        viewContactsBar = (AppBarLayout) v.findViewById(R.id.viewContactsToolbar);
        searchBar = (AppBarLayout) v.findViewById(R.id.searchToolbar);
        contactsList = v.findViewById(R.id.contactsList);
        mSearchContacts = v.findViewById(R.id.etSearchContacts);

        // getView() is still null here because onCreateView has not returned yet. The
        // keyboard-hiding call throws, and the catch in setAppBarState absorbs it.
        setAppBarState(STANDARD_APPBAR);

        ImageView ivSearchIcon = v.findViewById(R.id.ivSearchIcon);

        ivSearchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: clicked searched icon");
                toggleToolBarState();
            }
        });

        ImageView ivBackArrow = v.findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "onClick: clicked back arrow.");
                toggleToolBarState();
            }
        });

        getActivity().setTitle(getString(R.string.country_region_list));
        mAdapter = new SettingsAdapter(getContext(), 0);

        // The first configured system locale supplies the country that picks the initial scroll
        // position.
        Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        String iso;
        iso = current.getCountry();

        // Sorting by region code gives a fixed alphabetical order, which the filter rebuild
        // reproduces. Each label is "+", the calling code, the country name in the display
        // language and the code in parentheses; in an English locale "FR" gives "+33 France (FR)".
        Set<String> regionCodes = PhoneNumberUtil.getInstance().getSupportedRegions();
        String[] countryCodes = regionCodes.toArray(new String[regionCodes.size()]);
        Arrays.sort(countryCodes);

        // Stays 0 when no region matches the device country, so the list then opens at the top.
        int position = 0;

        for (int i = 0; i < regionCodes.size(); i++) {
            Locale locale = new Locale("en", countryCodes[i]);
            String label_str = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodes[i]) + " " + locale.getDisplayCountry() + " (" + countryCodes[i] + ")";
            mAdapter.addItem(label_str, null, "more", null);

            if (iso.equals(countryCodes[i])) {
                position = i;
            }
        }

        mSearchContacts.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every text change rebuilds the adapter from the full region set and keeps the
                // labels that contain the typed text, ignoring case. Typing "+3" keeps the regions
                // whose calling code starts with 3, because "+" appears only at the start of a
                // label. Typing "fr" keeps "+33 France (FR)".
                String text = mSearchContacts.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.clearData();

                Set<String> regionCodes = PhoneNumberUtil.getInstance().getSupportedRegions();
                String[] countryCodes = regionCodes.toArray(new String[regionCodes.size()]);
                Arrays.sort(countryCodes);

                for (int i = 0; i < regionCodes.size(); i++) {
                    Locale locale = new Locale("en", countryCodes[i]);
                    String label_str = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodes[i]) + " " + locale.getDisplayCountry() + " (" + countryCodes[i] + ")";

                    if (label_str.toLowerCase().contains(text.toLowerCase())) {
                        mAdapter.addItem(label_str, null, "more", null);
                    }
                }
                // The adapter is told about the change explicitly after the clear and the re-adds.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The scroll index comes from the unfiltered sorted array, so it matches the adapter rows
        // only while no filter has been applied.
        contactsList.setAdapter(mAdapter);
        contactsList.setSelection(position);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // view type 1 is a separator row
                if (mAdapter.getItemViewType(position) != 1) {
                    // Marks the tapped row with "check" in the adapter, then hands its label, such
                    // as "+33 France (FR)", to the host. The cast requires the host to be
                    // TabHomeActivity.
                    mAdapter.setItem(mAdapter.getPosition(position), "check");

                    ((TabHomeActivity) getActivity()).sms_prefix = mAdapter.getItem(position).label;

                    getActivity().onBackPressed();
                }

            }
        });
        return v;
    }

    /**
     * The search icon and the back arrow both call this, so either one switches to whichever bar
     * is not showing.
     */
    private void toggleToolBarState() {
        Log.d(TAG, "toggleToolBarState: toggling AppBarState.");

        if (mAppBarState == STANDARD_APPBAR) {

            setAppBarState(SEARCH_APPBAR);
        } else {

            setAppBarState(STANDARD_APPBAR);
        }
    }

    /**
     * Its default of 0 equals STANDARD_APPBAR, and onCreateView sets it explicitly before any
     * toggle can happen.
     */
    private int mAppBarState;

    private void setAppBarState(int state) {
        Log.d(TAG, "setAppBarState: changing app bar state to: " + state);
        mAppBarState = state;

        // The standard state hides the search bar and tries to close the keyboard through the root
        // view's window token; a NullPointerException from that step is logged and ignored.
        if (mAppBarState == STANDARD_APPBAR) {
            searchBar.setVisibility(View.GONE);
            viewContactsBar.setVisibility(View.VISIBLE);
            View view = getView();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (NullPointerException npe) {
                Log.d(TAG, "setAppBarState: NullPointerException: " + npe);
            }

        } else if (mAppBarState == SEARCH_APPBAR) {

            // The search state shows the search bar and forces the soft keyboard open so the user
            // can type the filter.
            viewContactsBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }

    /**
     * Returning to this fragment always shows the standard bar and closes the keyboard, even if
     * search was open when the user left.
     */
    @Override
    public void onResume() {
        super.onResume();
        setAppBarState(STANDARD_APPBAR);
    }
}
