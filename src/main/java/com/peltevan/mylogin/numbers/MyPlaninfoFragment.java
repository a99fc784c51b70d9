/*
 * Shows the plan details for one number, which arrives in the arguments under "VALUE". onCreate
 * refills the shared MyObject.phoneplanMap with three priced plan labels. onCreateView builds an
 * empty list with a footer and sends a "get_plan" request, and getData fills the list and the
 * footer text from the JSON reply. The footer's description view is kept in a field because the
 * reply arrives after onCreateView has returned.
 */
package com.peltevan.mylogin.numbers;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlaninfoFragment extends Fragment implements GetResponse {
	/**
	 * Log lines from this fragment appear under TabHomeActivity's class name, not its own.
	 */
	private static final String TAG = TabHomeActivity.class.getSimpleName();
	private SettingsAdapter mAdapter;
	private MyNetwork myNetwork;
	private TextView desc;

	public static MyPlaninfoFragment newInstance(Bundle options) {
		MyPlaninfoFragment fragment = new MyPlaninfoFragment();
		if (options != null) {
			fragment.setArguments(options);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// phoneplanMap is static and PlanlistFragment fills it the same way; clearing first leaves
		// exactly these three entries, whatever another screen put there, and getData looks plan
		// keys up in it.
		MyObject.phoneplanMap.clear();
		MyObject.phoneplanMap.put("us_canada", "$9.95 "+getString(R.string.usa_canada_plan));
		MyObject.phoneplanMap.put("us_canada_china", "$24.95 "+getString(R.string.usa_canada_china_plan));
		MyObject.phoneplanMap.put("us_canada_india", "$29.95 "+getString(R.string.usa_canada_india_plan));

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sublist, container, false);
		getActivity().setTitle(getString(R.string.plan_details));

		// The footer is inflated without a parent and attached later through addFooterView; its
		// button is hidden so only the description shows.
		LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
		LinearLayout footer = (LinearLayout)layoutInflater.inflate(R.layout.fragment_footer, null);
		desc = (TextView)footer.findViewById(R.id.footer_desc);
		footer.findViewById(R.id.btn_list).setVisibility(View.INVISIBLE);

		mAdapter = new SettingsAdapter(getContext(), 0);

		// This must run before getObjectQ and execute, because it is what creates myNetwork and
		// registers this fragment for the reply.
		executeServerReq();
		JSONObject req = new JSONObject();
		try {
			// getArguments() is null when newInstance was given null options, so this screen needs
			// a bundle carrying "VALUE".
			req.put("number", this.getArguments().getString("VALUE"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myNetwork.getObjectQ(req);
		myNetwork.execute();

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.addFooterView(footer);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			}
		});

		return view;
	}

	public void executeServerReq() {
		myNetwork = new MyNetwork("get_plan", true, getActivity());

		// Setting getResponse to this makes getData the method that receives this request's reply.
		myNetwork.getResponse = this;
	}

	public Void getData (String result) {
		// A reply that comes after the screen was left has no activity to show it.
		if (!isAdded()) return null;
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(result);

			// A success of 0 means failure: the server's error_message is logged and shown in a
			// toast, and no rows are added.
			if (jObj.getInt("success") == 0) {
				Log.d(TAG, jObj.getString("error_message"));
				Toast.makeText(getActivity(), jObj.getString("error_message"), Toast.LENGTH_LONG).show();
			} else {
				mAdapter.addSectionHeaderItem(getString(R.string.plan_name), null, null, null);
				// The raw "plan" key, for example "us_canada", is passed with phoneplanMap to
				// MyObject.getValueMap to show the priced label filled in during onCreate.
				mAdapter.addItem(MyObject.getValueMap(MyObject.phoneplanMap, jObj.getString("plan")), null, null, null);
				mAdapter.addSectionHeaderItem(getString(R.string.phone_number), null, null, null);
				mAdapter.addItem(jObj.getString("number"), null, null, null);
				// Only these two status values add a third section and footer text; any other
				// status leaves the list at plan and number and keeps the footer description as
				// inflated.
				if (jObj.getString("status").equals("Plan Requested")) {
					mAdapter.addSectionHeaderItem(getString(R.string.country_area), null, null, null);
					mAdapter.addItem(getString(R.string.toledo_nw_ohio), null, null, null);
					SpannableString spannableString = new SpannableString(getString(R.string.plan_received_request));
					// The span runs from 0 to the string's length, so the whole footer message is
					// bold.
					spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannableString.length(), 0);
					desc.setText(spannableString);
				} else if (jObj.getString("status").equals("Plan Done")) {
					mAdapter.addSectionHeaderItem(getString(R.string.time_period), null, null, null);
					mAdapter.addItem(jObj.getString("startdate")+" to "+jObj.getString("stopdate"), null, null, null);
					SpannableString spannableString = new SpannableString(getString(R.string.plan_received_return));
					spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannableString.length(), 0);
					desc.setText(spannableString);
				}
			}
		} catch (JSONException e) {
			// A JSONException, such as one for a missing key, stops parsing at that point, and
			// rows added before it stay in the list.
			e.printStackTrace();
		}

		return null;
	}

}
