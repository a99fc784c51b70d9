/*
 * Lets the user pick three number-search filters (function, number type and registration
 * requirement) as radio buttons and hands the choice back to a list screen. onCreateView
 * preselects buttons from the "pfunc", "ptype" and "pdoc" argument strings. Save turns the checked
 * buttons back into those same strings and writes them into the hosting activity's
 * arealistFragment before going back. Cancel only clears every button. The chosen codes pass to
 * the host through that fragment's fields, not through arguments or a result.
 */
package com.peltevan.mylogin.numbers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

public class FilterFragment extends Fragment{

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private View view;

    private RadioButton functionAny;
    private RadioButton functionVoice;
    private RadioButton functionSMS;
    private RadioButton functionMMS;

    private RadioButton typeAny;
    private RadioButton typeLocal;
    private RadioButton typeMobile;
    private RadioButton typeTollFree;

    private RadioButton regAny;
    private RadioButton regNone;
    private RadioButton regAddress;
    private RadioButton regDocument;

    /**
     * Codes written by the Save handler and copied into the host's list fragment. They start
     * empty, and a group with no checked button leaves its code at the last value set, which is
     * empty on a first Save.
     */
    private String pfunc = "";
    private String ptype = "";
    private String pdoc = "";

    /**
     * Arguments are attached only when a bundle is given. onCreateView reads "pfunc", "ptype" and
     * "pdoc" from them, so callers pass a bundle holding those keys.
     */
    public static FilterFragment newInstance(Bundle bundle) {
        FilterFragment myFragment = new FilterFragment();
        if (bundle != null) {
            myFragment.setArguments(bundle);
        }
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_filter, container, false);

        getActivity().setTitle(getString(R.string.filter));

        functionAny = (RadioButton)view.findViewById(R.id.function_any);
        functionVoice = (RadioButton)view.findViewById(R.id.function_voice);
        functionSMS = (RadioButton)view.findViewById(R.id.function_sms);
        functionMMS = (RadioButton)view.findViewById(R.id.function_mms);
        // A null, empty or unrecognised code leaves every button in the group unchecked; for
        // example, pfunc "sms" checks only functionSMS.
        if (getArguments().getString("pfunc") != null && !getArguments().getString("pfunc").isEmpty()) {
            if (getArguments().getString("pfunc").equals("any")) {
                functionAny.setChecked(true);
            }
            else if (getArguments().getString("pfunc").equals("voice")) {
                functionVoice.setChecked(true);
            }
            else if (getArguments().getString("pfunc").equals("sms")) {
                functionSMS.setChecked(true);
            }
            else if (getArguments().getString("pfunc").equals("mms")) {
                functionMMS.setChecked(true);
            }
        }

        typeAny = (RadioButton)view.findViewById(R.id.type_any);
        typeLocal = (RadioButton)view.findViewById(R.id.type_local);
        typeMobile = (RadioButton)view.findViewById(R.id.type_mobile);
        typeTollFree = (RadioButton)view.findViewById(R.id.type_tollfree);
        // Same mapping for the number type, with the codes "any", "local", "mobile" or "tollfree".
        if (getArguments().getString("ptype") != null && !getArguments().getString("ptype").isEmpty()) {
            if (getArguments().getString("ptype").equals("any")) {
                typeAny.setChecked(true);
            }
            else if (getArguments().getString("ptype").equals("local")) {
                typeLocal.setChecked(true);
            }
            else if (getArguments().getString("ptype").equals("mobile")) {
                typeMobile.setChecked(true);
            }
            else if (getArguments().getString("ptype").equals("tollfree")) {
                typeTollFree.setChecked(true);
            }
        }

        regAny = (RadioButton)view.findViewById(R.id.registration_any);
        regNone = (RadioButton)view.findViewById(R.id.registration_none);
        regAddress = (RadioButton)view.findViewById(R.id.registration_address);
        regDocument = (RadioButton)view.findViewById(R.id.registration_document);
        // Registration codes are "any", "none", "address" or "document".
        if (getArguments().getString("pdoc") != null && !getArguments().getString("pdoc").isEmpty()) {
            if (getArguments().getString("pdoc").equals("any")) {
                regAny.setChecked(true);
            }
            else if (getArguments().getString("pdoc").equals("none")) {
                regNone.setChecked(true);
            }
            else if (getArguments().getString("pdoc").equals("address")) {
                regAddress.setChecked(true);
            }
            else if (getArguments().getString("pdoc").equals("document")) {
                regDocument.setChecked(true);
            }
        }

        Button save = (Button) view.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each chain takes the first checked button in its group. The strings here must
                // match those tested in onCreateView, so that a saved choice shows again when the
                // screen reopens with these values.
                if (functionAny.isChecked()) pfunc="any";
                else if (functionVoice.isChecked()) pfunc="voice";
                else if (functionSMS.isChecked()) pfunc="sms";
                else if (functionMMS.isChecked()) pfunc="mms";

                if (typeAny.isChecked()) ptype="any";
                else if (typeLocal.isChecked()) ptype="local";
                else if (typeMobile.isChecked()) ptype="mobile";
                else if (typeTollFree.isChecked()) ptype="tollfree";

                if (regAny.isChecked()) pdoc="any";
                else if (regNone.isChecked()) pdoc="none";
                else if (regAddress.isChecked()) pdoc="address";
                else if (regDocument.isChecked()) pdoc="document";

                // Skipped once the fragment is detached, because getActivity() would then have no
                // host to write to.
                if (FilterFragment.this.isAdded()) {
                    // Only these two hosts are handled. Each owns an arealistFragment whose three
                    // fields receive the codes, and onBackPressed then returns to it. Any other
                    // host makes the click do nothing.
                    if (getActivity() instanceof TabHomeActivity) {
                        ((TabHomeActivity) getActivity()).arealistFragment.pfunc = pfunc;
                        ((TabHomeActivity) getActivity()).arealistFragment.ptype = ptype;
                        ((TabHomeActivity) getActivity()).arealistFragment.pdoc = pdoc;
                        ((TabHomeActivity) getActivity()).onBackPressed();
                    } else if (getActivity() instanceof UserActivity) {
                        ((UserActivity) getActivity()).arealistFragment.pfunc = pfunc;
                        ((UserActivity) getActivity()).arealistFragment.ptype = ptype;
                        ((UserActivity) getActivity()).arealistFragment.pdoc = pdoc;
                        ((UserActivity) getActivity()).onBackPressed();
                    }
                }

            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only unchecks all twelve buttons and stays on screen. A later Save keeps
                // each code's previous value for any group left empty.
                functionAny.setChecked(false);
                functionVoice.setChecked(false);
                functionSMS.setChecked(false);
                functionMMS.setChecked(false);
                typeAny.setChecked(false);
                typeLocal.setChecked(false);
                typeMobile.setChecked(false);
                typeTollFree.setChecked(false);
                regAny.setChecked(false);
                regNone.setChecked(false);
                regAddress.setChecked(false);
                regDocument.setChecked(false);
            }
        });

        return view;
    }


}
