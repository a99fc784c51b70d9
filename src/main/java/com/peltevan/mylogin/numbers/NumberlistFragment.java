/*
 * Lists the phone numbers the server offers for an area and plan, and opens a detail screen for
 * the one tapped. onCreateView turns on the number-list menu flag in whichever of the two host
 * activities it runs in, then sends a "number_list" request built from its arguments. getData
 * turns each entry of the reply's "lists" array into a row whose sid packs the phone number and
 * its "from" value. The click listener unpacks that sid and passes it, with the area values from
 * the arguments, to the host's "numberinfo" screen.
 */
package com.peltevan.mylogin.numbers;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberlistFragment extends Fragment implements GetResponse {
	private static final String TAG = TabHomeActivity.class.getSimpleName();
	private SettingsAdapter mAdapter;
	private MyNetwork myNetwork;

	public static NumberlistFragment newInstance(Bundle options) {
		NumberlistFragment fragment = new NumberlistFragment();
		if (options != null) {
			fragment.setArguments(options);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sublist, container, false);
		getActivity().setTitle(getString(R.string.phone_number_list));

		mAdapter = new SettingsAdapter(getContext(), 3);

		// The flag is set and the menu invalidated only when the flag was false, so coming back to
		// this screen does not rebuild the menu again. invalidateOptionsMenu makes the activity
		// recreate its options menu. Other hosts get no menu change and no navigation on click.
		if (getActivity() instanceof TabHomeActivity) {
			if (!((TabHomeActivity)getActivity()).isNumberListMenuVisible) {
				((TabHomeActivity) getActivity()).isNumberListMenuVisible = true;
				((TabHomeActivity) getActivity()).invalidateOptionsMenu();
			}
		} else if (getActivity() instanceof UserActivity) {
			if (!((UserActivity)getActivity()).isNumberListMenuVisible) {
				((UserActivity) getActivity()).isNumberListMenuVisible = true;
				((UserActivity) getActivity()).invalidateOptionsMenu();
			}
		}

		JSONObject req = new JSONObject();
		// This creates myNetwork, which getObjectQ and execute below need; building req before it
		// does not matter.
		executeServerReq();
		try {
			// A value missing from the arguments comes back as null, and Android's JSONObject.put
			// removes a name whose value is null, so that key is left out of the request.
			// PlanlistFragment, for example, passes no pfunc, ptype or pdoc.
			req.put("did", this.getArguments().getString("did"));
			req.put("area_code", this.getArguments().getString("area_code"));
			req.put("area_name", this.getArguments().getString("area_name"));
			req.put("iso2", this.getArguments().getString("iso2"));
			req.put("pfunc", this.getArguments().getString("pfunc"));
			req.put("ptype", this.getArguments().getString("ptype"));
			req.put("pdoc", this.getArguments().getString("pdoc"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myNetwork.getObjectQ(req);
		myNetwork.execute();

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Rows of view type 1 do nothing when tapped.
				if (mAdapter.getItemViewType(position) != 1) {
					Log.d("APP", "VALUE: ->"+mAdapter.getItem(position).label);
					// The tapped row is given "check" at its adapter position before the next
					// screen opens.
					mAdapter.setItem(mAdapter.getPosition(position), "check");

					// sid is "phone_number:from"
					String[] value = mAdapter.getItem(position).sid.split(":", 2);
					// The limit of 2 splits only at the first colon, so a sid of "123:ab:c" gives
					// "123" for VALUE and "ab:c" for from. did, iso2 and the area values pass
					// through unchanged from this screen's arguments.
					Bundle bundle = new Bundle();
					bundle.putString("did", getArguments().getString("did"));
					bundle.putString("VALUE", value[0]);
					bundle.putString("from", value[1]);
					bundle.putString("iso2", getArguments().getString("iso2"));
					bundle.putString("area_code", getArguments().getString("area_code"));
					bundle.putString("area_name", getArguments().getString("area_name"));

					if (getActivity() instanceof TabHomeActivity) {
						((TabHomeActivity)getActivity()).openNewContentFragment("numberinfo", bundle);
					} else if (getActivity() instanceof UserActivity) {
						((UserActivity)getActivity()).openNewContentFragment("numberinfo", bundle);
					}
				}
			}
		});

		return view;
	}

	public void executeServerReq() {
		myNetwork = new MyNetwork("number_list", true, getActivity());

		// Registers this fragment so that getData receives the "number_list" reply.
		myNetwork.getResponse = this;
	}

	public Void getData (String result) {
		// A reply that comes after the screen was left has no activity to show it.
		if (!isAdded()) return null;
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(result);

			// On failure the server's error_message is logged and shown in a toast, and the list
			// stays empty.
			if (jObj.getInt("success") == 0) {
				Log.d(TAG, jObj.getString("error_message"));
				Toast.makeText(getActivity(), jObj.getString("error_message"), Toast.LENGTH_LONG).show();
			} else {
				// For each entry the "extra" string is read by position: characters 0, 1 and 2
				// each decide whether a symbol is appended to features.
				JSONArray jArray = jObj.getJSONArray("lists");
				for (int i=0; i < jArray.length(); i++){
					// each character of "extra" flags one feature of the number
					String features = "";
					// Worked example: extra "yby" appends the first symbol for 'y' at 0, the
					// alternative for 'b' at 1 and the third-position symbol for 'y' at 2, while
					// "nnn" leaves features empty. Any other character adds nothing, and 'b'
					// counts only at position 1.
					if (jArray.getJSONObject(i).getString("extra").substring(0,1).equals("y")) {
						features = features+"\uD83D\uDCDE  ";
					}
					if (jArray.getJSONObject(i).getString("extra").substring(1,2).equals("y")) {
						features = features+"\u24C2\uFE0F  ";
					} else if (jArray.getJSONObject(i).getString("extra").substring(1,2).equals("b")) {
						features = features+"\uD83C\uDD71\uFE0F";
					}
					if (jArray.getJSONObject(i).getString("extra").substring(2,3).equals("y")) {
						features = features+"\uFE0F\uD83D\uDCD1";
					}
					// The label joins the translated phone-number heading with the number, the
					// second text holds setup fee, monthly fee and features, and the sid
					// "phone_number:from" is what the click listener splits.
					mAdapter.addItem(getString(R.string.phone_number)+":"+jArray.getJSONObject(i).getString("phone_number"),
							getString(R.string.setup_fee)+":"+jArray.getJSONObject(i).getString("setup_amount")+
									" " +getString(R.string.monthly_fee)+":"+jArray.getJSONObject(i).getString("monthly_amount")+
									" " +getString(R.string.features)+": "+features,
							"more", jArray.getJSONObject(i).getString("phone_number")+":"+jArray.getJSONObject(i).getString("from"));
				}
				// An empty array adds no rows, so a toast says that no numbers were found instead
				// of leaving a blank list.
				if (jArray.length() == 0) {
					Toast.makeText(getActivity(), R.string.no_number_list_found, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			// A JSONException stops the loop, and rows already added stay in the list.
			e.printStackTrace();
		}

		return null;
	}

}
