/*
 * Lists the priced plans held in MyObject.phoneplanMap and, when one is tapped, opens the host's
 * "numberlist" screen for that plan in one fixed area. onCreate refills the shared map with three
 * entries, and onCreateView turns each entry into a row whose sid is the plan key; no server
 * request is sent. The footer shows a buy-plan description with its button hidden.
 */
package com.peltevan.mylogin.numbers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import java.util.Map;

public class PlanlistFragment extends Fragment {
	private static final String TAG = TabHomeActivity.class.getSimpleName();
	private SettingsAdapter mAdapter;
	private MyNetwork myNetwork;

	public static PlanlistFragment newInstance(Bundle options) {
		PlanlistFragment fragment = new PlanlistFragment();
		if (options != null) {
			fragment.setArguments(options);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clearing keeps the map at exactly three entries, which is the row count the click
		// listener's position check relies on.
		MyObject.phoneplanMap.clear();
		MyObject.phoneplanMap.put("us_canada", "$9.95 "+getString(R.string.usa_canada_plan));
		MyObject.phoneplanMap.put("us_canada_china", "$24.95 "+getString(R.string.usa_canada_china_plan));
		MyObject.phoneplanMap.put("us_canada_india", "$29.95 "+getString(R.string.usa_canada_india_plan));

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sublist, container, false);
		// The title is a literal rather than a string resource, so it reads the same in every
		// locale.
		getActivity().setTitle("Plan Price List");

		LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
		LinearLayout footer = (LinearLayout)layoutInflater.inflate(R.layout.fragment_footer, null);
		footer.findViewById(R.id.btn_list).setVisibility(View.INVISIBLE);
		((TextView)footer.findViewById(R.id.footer_desc)).setText(getString(R.string.buy_plan_desc));

		mAdapter = new SettingsAdapter(getContext(), 0);

		// Rows follow the map's own iteration order; each row's label is the priced text and its
		// sid is the plan key, for example "us_canada".
		for (Map.Entry<String, String> entry : MyObject.phoneplanMap.entrySet()) {
			mAdapter.addItem(entry.getValue(), null, "more", entry.getKey());
		}

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.addFooterView(footer);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (mAdapter.getItemViewType(position) != 1) {
					// positions past the plan rows belong to the footer
					if (position < 3) {
						mAdapter.setItem(mAdapter.getPosition(position), "check");

						Bundle bundle = new Bundle();
						// The plan key is sent as "did", which NumberlistFragment puts in its
						// request and passes on. iso2, area_code and area_name are fixed values,
						// not taken from this screen's arguments.
						bundle.putString("did", mAdapter.getItem(position).sid);
						bundle.putString("iso2", "US");
						bundle.putString("area_code", "1567248");
						bundle.putString("area_name", "Toledo, NW Ohio");

						// Navigation happens only when the host is TabHomeActivity or
						// UserActivity.
						if (getActivity() instanceof TabHomeActivity) {
							((TabHomeActivity)getActivity()).openNewContentFragment("numberlist", bundle);
						} else if (getActivity() instanceof UserActivity) {
							((UserActivity)getActivity()).openNewContentFragment("numberlist", bundle);
						}
					}
				}
			}
		});

		return view;
	}

}
