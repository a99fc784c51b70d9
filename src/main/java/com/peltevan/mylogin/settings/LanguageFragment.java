/*
 * Lists the display names from MyObject.languageMap and checks the one that equals the "VALUE"
 * argument. A footer holds the description and the Save and Cancel buttons. Tapping a row keeps
 * that language's map key. Save sends the key with platform "Android" as an "update_language"
 * request. A successful reply stores the key in the "pref_language" preferences and calls
 * finishTranslation on the host TabHomeActivity.
 */
package com.peltevan.mylogin.settings;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageFragment extends Fragment implements GetResponse {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    /**
     * Holds a languageMap key, not the display label. It stays null until the argument matches a
     * row or a row is tapped, and Save would then send null.
     */
    private String choosed_language=null;

    public static LanguageFragment newInstance(Bundle bundle){
        LanguageFragment fg = new LanguageFragment();
        if(bundle != null){
            fg.setArguments(bundle);
        }
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sublist, container, false);

        getActivity().setTitle(getString(R.string.language));

        LayoutInflater lfooter = getLayoutInflater(savedInstanceState);
        // The footer is inflated without a parent and later added to the ListView. Its widgets are
        // therefore looked up on footer, not on v.
        LinearLayout footer = (LinearLayout) lfooter.inflate(R.layout.fragment_footer, null);

        //region "Title description"
        TextView txtView = (TextView) footer.findViewById(R.id.footer_desc);
        txtView.setText(getString(R.string.language_desc));
        //endregion

        mAdapter = new SettingsAdapter(getContext(),0);

        // Row order follows the map's own iteration order.
        for (Map.Entry<String, String> entry : MyObject.languageMap.entrySet()) {
            // Requires arguments to be set. A missing "VALUE" just leaves every row unchecked.
            if(entry.getValue().equals(getArguments().getString("VALUE"))){
                mAdapter.addItem(entry.getValue(), null, "check",null);
                choosed_language = entry.getKey();
            } else{
                mAdapter.addItem(entry.getValue(), null, null, null);
            }
        }

        ListView lv = (ListView) v.findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.addFooterView(footer);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The footer row reports id -1 and is no language.
                if (id < 0) return;
                if (mAdapter.getItemViewType(position) != 1) {
                    // Maps the tapped display label back to its key through MyObject.getObjectKey,
                    // since the rows hold only labels.
                    choosed_language = MyObject.getObjectKey("language",mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position),"check");
                }
            }
        });

        Button btn_save = (Button) footer.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates the request object before it is filled and executed below. If put fails,
                // the request is still sent.
                executeServerReq();

                JSONObject curJob = new JSONObject();
                try {
                    curJob.put("language", choosed_language);
                    curJob.put("platform", "Android");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                myNetwork.getObjectQ(curJob);
                myNetwork.execute();
            }

        });

        Button btn_cancel = (Button) footer.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }

        });

        return v;
    }

    /**
     * Each call builds a new "update_language" request and registers this fragment to receive its
     * reply.
     */
    public void executeServerReq(){
        myNetwork = new MyNetwork("update_language", true, getActivity());
        myNetwork.getResponse = LanguageFragment.this;
    }


    @Override
    public Void getData(String str) {
        // Skips replies that arrive after the fragment has left its activity.
        if (!isAdded()) return null;
        try{
            JSONObject jObj = new JSONObject(str);
            // On failure, the server's error_message is logged and shown, and the selection is
            // left unsaved.
            if(jObj.getInt("success")==0){
                Log.d(TAG, jObj.getString("error_message"));
                Toast.makeText(getActivity(),jObj.getString("error_message"),Toast.LENGTH_LONG).show();

            }
            else{
                SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_language", Context.MODE_PRIVATE).edit();
                editor.putString("switch_language", choosed_language);
                // commit writes synchronously, so the new value is stored before finishTranslation
                // runs.
                editor.commit();

                ((TabHomeActivity) getActivity()).finishTranslation();

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
