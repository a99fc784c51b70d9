/*
 * Shows a list of lookup records fetched from the server, with a footer offering contact and back
 * actions. onCreateView builds the list and footer, then executeServerReq creates a MyNetwork for
 * "lookup_list" with this fragment as its getResponse, and the request is sent with a null
 * payload. getData parses the reply and, on success, fills the SettingsAdapter and only then
 * attaches it to the list. Tapping a record marks it in the adapter and opens the "lookupdetail"
 * content with the record's sid under "VALUE".
 */
package com.peltevan.mylogin.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookuplistFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Created by executeServerReq and null until then, so that call must come before getObjectQ
     * and execute.
     */
    private MyNetwork myNetwork;
    private ListView lv;
    /**
     * Created in onCreateView before the request is sent, so getData can add rows to it; it is
     * attached to lv only after a successful reply.
     */
    private SettingsAdapter mAdapter;

    public LookuplistFragment(){}

    public static LookuplistFragment newInstance(Bundle bundle){
        LookuplistFragment fragment = new LookuplistFragment();
        if(bundle != null){
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);
        getActivity().setTitle(getString(R.string.lookup_list));

        // Footer with an empty description and two buttons
        LinearLayout mFooter = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);
        TextView fd = mFooter.findViewById(R.id.footer_desc);
        fd.setText("");
        lv = (ListView) view.findViewById(R.id.list);
        // The footer is added before any adapter is set, which older ListView versions require.
        lv.addFooterView(mFooter);

        Button btnSave = mFooter.findViewById(R.id.btn_save);
        btnSave.setText(getString(R.string.contact_us));
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((TabHomeActivity)getActivity()).openNewContentFragment("contactus", null);
            }
        });

        Button btnCancel = mFooter.findViewById(R.id.btn_cancel);
        btnCancel.setText(getString(R.string.go_back));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        mAdapter = new SettingsAdapter(getContext(), 3);
        // Must run before the next two calls, because it is what creates myNetwork; the list
        // request then goes out with null as its payload.
        executeServerReq(); // set interface
        myNetwork.getObjectQ(null);
        myNetwork.execute();

        // Click the listitem to go detail page
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The footer row reports id -1 and is no record.
                if (id < 0) return;
                // Rows whose adapter view type is 1 do nothing; any other row is marked with
                // "check" through setItem at the adapter position that getPosition returns, and
                // its sid is passed on.
                if(mAdapter.getItemViewType(position) != 1) {
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position), "check");
                    // 添加数据
                    Bundle bundle = new Bundle();
                    bundle.putString("VALUE", mAdapter.getItem(position).sid);
                    ((TabHomeActivity) getActivity()).openNewContentFragment("lookupdetail", bundle);
                }
            }
        });

        return view;
    }

    public void executeServerReq(){
        myNetwork = new MyNetwork("lookup_list", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseValue){
        // Returns early once the fragment is no longer attached, because getString and getActivity
        // below need a host.
        if (!isAdded()) return null;

        String success_flag;
        String error_message;
        try {
            JSONObject jsonObject = new JSONObject(responseValue);
            // success is read as an int: 0 means failure, and error_message is shown as a long
            // toast; any other value means lists holds the records.
            success_flag = Integer.valueOf(jsonObject.getInt("success")).toString();
            if(Integer.valueOf(success_flag)==0){
                error_message = jsonObject.getString("error_message");
                Log.d(TAG, error_message);
                Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
            }
            else{
                // Populate Listview
                JSONArray lists = jsonObject.getJSONArray("lists");
                // Each entry needs number, description, charge and lookup_id; for example number
                // "1234", charge "2.50" and lookup_id "7" become a row labelled with the
                // phone_number string plus " : 1234", the price "$ 2.50" and the id "7".
                for(int i=0;i<lists.length();i++){
                    mAdapter.addItem(
                            getString(R.string.phone_number)+" : "+lists.getJSONObject(i).getString("number"),
                            lists.getJSONObject(i).getString("description"),
                            "$ "+lists.getJSONObject(i).getString("charge"),
                            lists.getJSONObject(i).getString("lookup_id")
                    );
                }
                // The adapter is attached only here, so an error reply or a malformed one leaves
                // the list without data.
                lv.setAdapter(mAdapter);
            }
        } catch (JSONException e) {
            // A missing key or bad JSON stops parsing; any rows already added stay in the adapter,
            // but the adapter is never attached.
            e.printStackTrace();
        }
        return null;
    }

}
