/*
 * Shows one call or SMS record as a list of label and value rows, offers actions on it, and
 * extends the list from server replies. The record comes in through the fragment arguments.
 * onCreateView builds a fixed block of rows from those arguments: a header, the two parties, the
 * time, the duration or status, and the cost. It then wires row taps and the call and SMS footer.
 * Finally it sends a lookupsms request for SMS or addon "new" records, and always a history
 * request. Each request goes through executeServerReq, which replaces the shared myNetwork field,
 * so every reply lands in getData and appends rows to the same adapter.
 */
package com.peltevan.mylogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so that the MyNetwork instances built in executeServerReq can hand their
 * result strings back to getData.
 */
public class CalldetailFragment extends Fragment implements GetResponse {

    /**
     * The log tag is taken from the host activity class, so getData error lines appear under
     * TabHomeActivity rather than under this fragment.
     */
    private final static String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * The one adapter behind the list. onCreateView fills rows 0 to 5, getData appends any rows
     * after them, and the click listener reads rows back by position.
     */
    private SettingsAdapter mAdapter;
    /**
     * Holds only the latest request. executeServerReq overwrites it, so getObjectQ and execute
     * must follow their own executeServerReq call before the next request is created.
     */
    private MyNetwork myNetwork;
    /**
     * Either "Call" or "SMS", set in onCreateView from the location suffix. It chooses the row
     * labels, how history rows are worded, and which click positions act.
     */
    private String recType;
    /**
     * Arguments are attached only when a bundle is given, yet onCreateView reads them with no null
     * check. Callers must pass a bundle with location, dest, destname, other, callingcode,
     * calltime, duration, charge, extra and addon, plus voicemail for calls.
     */
    public static CalldetailFragment newInstance(Bundle b) {
        CalldetailFragment fragment = new CalldetailFragment();
        if(b != null)
            fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);
        // The footer is inflated with no parent and attached later through addFooterView, so it
        // stays below every row, including those getData appends.
        LinearLayout lfoot = (LinearLayout)inflater.inflate(R.layout.fragment_footer, null);
        getActivity().setTitle(getString(R.string.call_detail));
        mAdapter = new SettingsAdapter(getContext(), 6);
        // This is the default type, replaced below only when the location ends in "sms".
        recType = "Call";

        //get rechistory type
        if(getArguments().getString("location").length() >= 3) {
            // The length guard above keeps substring from throwing on short locations. "outgoing
            // sms" ends in "sms" and makes recType SMS, while "incoming call" keeps Call.
            if (getArguments().getString("location").substring(getArguments().getString("location").length() - 3, getArguments().getString("location").length()).equals("sms"))
                recType = "SMS";
        }

        // Only these three exact locations count as incoming calls or SMS. Any other value, such
        // as a place name, falls to the outgoing call branch, where it is appended after the
        // called number.
        if(Arrays.asList("incoming call", "incoming sms", "outgoing sms").contains(getArguments().getString("location"))){
            if(getArguments().getString("location").equals("incoming call")){
                //incoming call
                mAdapter.addSectionHeaderItem(getString(R.string.incoming_call)+" "+MyObject.getEmijoByUnicode(10006), null, null, null);
                // A known contact name replaces the number. Either way the remote party row gets
                // the trailing info marker and the "more" tag, and for incoming records this is
                // row 1, the row whose tap opens the action menu.
                if(!getArguments().getString("destname").isEmpty())
                    mAdapter.addItem(getString(R.string.call_from), getArguments().getString("destname") + " \u2139\uFE0F", "more", null);
                else
                    mAdapter.addItem(getString(R.string.call_from), MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")) + " \u2139\uFE0F", "more", null);
                // The other field is the local side, formatted with the same calling code.
                mAdapter.addItem(getString(R.string.call_to), MyObject.dest_to_display(getArguments().getString("other"), getArguments().getString("callingcode")), null, null);
            }
            else{
                //incoming sms vs outgoing sms
                if(getArguments().getString("location").equals("incoming sms"))
                    mAdapter.addSectionHeaderItem(getString(R.string.incoming_sms), null, null, null);
                else
                    mAdapter.addSectionHeaderItem(getString(R.string.outgoing_sms), null, null, null);

                // The substring is in range here because each of the three listed locations is at
                // least eight characters long.
                if(getArguments().getString("location").substring(0, 8).equals("incoming")){
                    if(!getArguments().getString("destname").isEmpty())
                        mAdapter.addItem(getString(R.string.sms_from), getArguments().getString("destname") + " \u2139\uFE0F", "more", null);
                    else
                        mAdapter.addItem(getString(R.string.sms_from), MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")) + " \u2139\uFE0F", "more", null);
                    mAdapter.addItem(getString(R.string.sms_to), MyObject.dest_to_display(getArguments().getString("other"), getArguments().getString("callingcode")), null, null);
                }else{
                    // For outgoing SMS the sides swap: the local number is row 1 and the remote
                    // party is row 2, which matches the position 2 click case.
                    mAdapter.addItem(getString(R.string.sms_from), MyObject.dest_to_display(getArguments().getString("other"), getArguments().getString("callingcode")), null, null);
                    if(!getArguments().getString("destname").isEmpty())
                        mAdapter.addItem(getString(R.string.sms_to), getArguments().getString("destname")  + " \u2139\uFE0F", "more", null);
                    else
                        mAdapter.addItem(getString(R.string.sms_to), MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode"))  + " \u2139\uFE0F", "more", null);
                }
            }

        }
        else{
            //outgoing call
            mAdapter.addSectionHeaderItem(getString(R.string.outgoing_call), null, null, null);
            // Outgoing calls list the local number first, so the remote party is row 2.
            mAdapter.addItem(getString(R.string.call_from), MyObject.dest_to_display(getArguments().getString("other"), getArguments().getString("callingcode")), null, null);
            if(!getArguments().getString("destname").isEmpty())
                mAdapter.addItem(getString(R.string.call_to), getArguments().getString("destname") + " \u2139\uFE0F", "more", null);
            else
                mAdapter.addItem(getString(R.string.call_to), MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode"))+" "+getArguments().getString("location") + " \u2139\uFE0F", "more", null);
        }

        // Rows 3, 4 and 5 are the time, the status or duration, and the cost for both types. This
        // gives six fixed rows at positions 0 to 5, and the click handler depends on that order.
        if(recType.equals("SMS")) {
            mAdapter.addItem(getString(R.string.sms_time), getArguments().getString("calltime"), null, null);
            mAdapter.addItem(getString(R.string.sms_status), getArguments().getString("duration"), null, null);

            // A charge of "tbd" is shown as zero with the info marker, and only that marker makes
            // a tap on row 5 show the cost notice. A missing charge is passed on as null.
            if (getArguments().getString("charge") != null && getArguments().getString("charge").equals("tbd"))
                mAdapter.addItem(getString(R.string.sms_cost), "$0.00 \u2139\uFE0F", null, null);
            else
                mAdapter.addItem(getString(R.string.sms_cost), getArguments().getString("charge"), null, null);
        }else{
            mAdapter.addItem(getString(R.string.call_time), getArguments().getString("calltime"), null, null);
            // A voicemail call gets an info-tagged duration row at position 4, and a tap there
            // opens the voicemail list. An empty duration string is shown as no answer.
            if(getArguments().getString("voicemail").equals("yes"))
                mAdapter.addItem(getString(R.string.call_duration), getString(R.string.no_answer_voicemail)  + " \u2139\uFE0F", "more", null);
            else
                if(getArguments().getString("duration").length() == 0)
                    mAdapter.addItem(getString(R.string.call_duration), getString(R.string.no_answer), null, null);
                else
                    mAdapter.addItem(getString(R.string.call_duration), getArguments().getString("duration"), null, null);

            if(getArguments().getString("charge") != null && getArguments().getString("charge").equals("tbd"))
                mAdapter.addItem(getString(R.string.call_cost), "$0.00 \u2139\uFE0F", null, null);
            else
                mAdapter.addItem(getString(R.string.call_cost), getArguments().getString("charge"), null, null);
        }

        // These are the action menus for the remote party. fiveArray adds blocking and is used
        // only for unnamed incoming records, fourArray for unnamed non-incoming ones, and
        // threeArray whenever a contact name exists. Each switch below maps the chosen index to
        // these positions, so reordering an array means reordering its switch.
        final String[] fiveArray = new String[]{getString(R.string.make_call), getString(R.string.send_sms), getString(R.string.add_contact), getString(R.string.block_call), getString(R.string.cancel)};
        final String[] fourArray = new String[]{getString(R.string.make_call), getString(R.string.send_sms), getString(R.string.add_contact), getString(R.string.cancel)};
        final String[] threeArray = new String[]{getString(R.string.make_call), getString(R.string.send_sms), getString(R.string.cancel)};

        //Setup List view
        ListView list = (ListView)view.findViewById(R.id.list);
        list.setAdapter(mAdapter);
        // The checks in this listener are separate if blocks, not else-if. Each pairs a position
        // with the record type, so a tap matching none of them does nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, final int i, long l) {
                Log.d("APP", "VALUE: ->"+ mAdapter.getItem(i).label + ","+i+","+getArguments().getString("extra"));

                // Position 0 is the section header, and tapping it asks whether to delete this
                // record on the server.
                if(i == 0){
                    //remove cdr
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.remove_cdr_message));

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The request is created first so that getObjectQ and execute
                                    // below act on it. The reply carries update_id, which getData
                                    // handles by refreshing recent calls and going back.
                                    executeServerReq("remove");
                                    JSONObject jsonObject = new JSONObject();
                                    try{
                                        jsonObject.put("extra", getArguments().getString("extra"));
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jsonObject);
                                    myNetwork.execute();
                                }

                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    // A dialog's buttons exist only after show(), so the negative button is
                    // fetched and tinted afterwards.
                    Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    nbutton.setTextColor(Color.GRAY);
                }

                // The length check keeps substring(0, 8) from throwing on the shorter outgoing
                // locations.
                if(getArguments().getString("location").length() >= 8) {
                    // For incoming records the remote party is row 1.
                    if (getArguments().getString("location").substring(0, 8).equals("incoming") && i == 1) {
                        if (getArguments().getString("destname").isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            TextView title = new TextView(getContext());
                            title.setText(getString(R.string.choose_call_sms) + " " + MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")));
                            title.setGravity(Gravity.CENTER_HORIZONTAL);
                            title.setTextSize(15);
                            title.setTypeface(null, Typeface.BOLD);
                            // A custom TextView title lets the number appear centered and bold in
                            // place of the default title.
                            builder.setCustomTitle(title);
                            // The switch cases follow fiveArray in order: call, SMS, add contact,
                            // block, cancel.
                            builder.setItems(fiveArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            makeCallFunc();
                                            break;
                                         case 1:
                                            makeSMSFunc();
                                            break;
                                        case 2:
                                            addContactFunc();
                                            break;
                                        case 3:
                                            blockCallFunc();
                                            break;
                                        case 4:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                            builder.create().show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            TextView title = new TextView(getContext());
                            title.setText(getString(R.string.choose_call_sms) + " " + MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")));
                            title.setGravity(Gravity.CENTER_HORIZONTAL);
                            title.setTextSize(15);
                            title.setTypeface(null, Typeface.BOLD);
                            builder.setCustomTitle(title);
                            // When a contact name is already known, adding the contact or blocking
                            // it is not offered.
                            builder.setItems(threeArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            makeCallFunc();
                                            break;
                                         case 1:
                                            makeSMSFunc();
                                            break;
                                        case 2:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                            builder.create().show();
                        }

                    }
                }

                // This mirrors the incoming case for every other record, where the remote party is
                // row 2. The || tests the length first, so substring is never reached for
                // locations under eight characters.
                if ((getArguments().getString("location").length() < 8 || !getArguments().getString("location").substring(0, 8).equals("incoming")) && i == 2) {
                    if (getArguments().getString("destname").isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getContext());
                        title.setText(getString(R.string.choose_call_sms) + " " + MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")));
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.setTextSize(15);
                        title.setTypeface(null, Typeface.BOLD);
                        builder.setCustomTitle(title);
                        // fourArray has no block entry, so blocking is offered only for incoming
                        // numbers.
                        builder.setItems(fourArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        makeCallFunc();
                                        break;
                                     case 1:
                                        makeSMSFunc();
                                        break;
                                    case 2:
                                        addContactFunc();
                                        break;
                                    case 3:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getContext());
                        title.setText(getString(R.string.choose_call_sms) + " " + MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode")));
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.setTextSize(15);
                        title.setTypeface(null, Typeface.BOLD);
                        builder.setCustomTitle(title);
                        builder.setItems(threeArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        makeCallFunc();
                                        break;
                                    case 1:
                                        makeSMSFunc();
                                        break;
                                    case 2:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                    }
                }

                // Row 4 opens the voicemail list only when the record was a voicemail.
                if(i == 4 && getArguments().getString("voicemail").equals("yes")) {
                    //Open Voicemail list
                    ((TabHomeActivity)getActivity()).openNewContentFragment("voicemaillist", null);
                }

                // Row 5 is the cost row. It carries the info marker only when the charge was
                // "tbd", so only then is the notice shown.
                if(i == 5 && mAdapter.getItem(i).value.contains("\u2139\uFE0F")){
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.cost_notice));

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    alertDialog.show();
                }

                // For SMS, row 6 is the message text when getData added one. The null and empty
                // check skips rows without a value, and the text is handed to other apps through a
                // share chooser.
                if(recType.equals("SMS") && i == 6){
                    if(mAdapter.getItem(i).value != null && !mAdapter.getItem(i).value.isEmpty()) {
                        Foreground.get().tabHomeActivity.setNoStopSIP(true);
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                        share.putExtra(Intent.EXTRA_TEXT, mAdapter.getItem(i).value);

                        startActivity(Intent.createChooser(share, getString(R.string.share)));
                    }
                }

                if(recType.equals("SMS") && i > 6){
                    if(mAdapter.getItem(i).sid != null && !mAdapter.getItem(i).sid.isEmpty()) {
                        String[] uris = mAdapter.getItem(i).sid.split("!", 2);

                        if(uris[0].equals("image")) {
                            Bundle b = new Bundle();
                            b.putString("uri", uris[1]);
                            b.putString("type", "image");
                            ((TabHomeActivity) getActivity()).openNewContentFragment("image", b);
                        }else if(uris[0].equals("video") || uris[0].equals("audio")){
                            // Audio and video both open the video fragment with only the URI.
                            Bundle b = new Bundle();
                            b.putString("uri", uris[1]);
                            ((TabHomeActivity)getActivity()).openNewContentFragment("video", b);
                        }else if(uris[0].equals("pdf")) {
                            // A PDF reuses the image fragment, told apart by the type value pdf.
                            Bundle b = new Bundle();
                            b.putString("uri", uris[1]);
                            b.putString("type", "pdf");
                            ((TabHomeActivity) getActivity()).openNewContentFragment("image", b);
                        }
                    }
                }
            }
        });

        //Add footer
        Button btnMake = (Button) lfoot.findViewById(R.id.btn_save);
        // The footer's save and cancel buttons are relabeled as call and SMS shortcuts that act
        // directly on the record's number.
        btnMake.setText(getString(R.string.call));
        btnMake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCallFunc();
            }
        });
        Button btnSms = (Button) lfoot.findViewById(R.id.btn_cancel);
        btnSms.setText(getString(R.string.sms));
        btnSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSMSFunc();
            }
        });

        list.addFooterView(lfoot);
        //send server request
        if(recType.equals("SMS")|| getArguments().getString("addon").equals("new")) {
            // SMS records, and records whose addon is "new", ask the server for the message body
            // and its media. That reply may add the message row and media rows.
            executeServerReq("lookupsms");
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("extra", getArguments().getString("extra"));
                jsonObject.put("addon", getArguments().getString("addon"));
            }catch(JSONException e){
                e.printStackTrace();
            }
            myNetwork.getObjectQ(jsonObject);
            myNetwork.execute();
        }

        // The history request always runs. It replaces myNetwork, which is why the lookup request
        // above is executed before this call.
        executeServerReq("history");
        JSONObject jsonObject = new JSONObject();
        try{
            // This is the device zone's offset from UTC at the current instant, with daylight
            // saving included. A zone at UTC-5 gives -18000000 ms, so "-18000" is sent.
            long timezoneInSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            jsonObject.put("timezone_seconds", Long.toString(timezoneInSeconds));
            // History is looked up by the remote number dest.
            jsonObject.put("number", getArguments().getString("dest"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jsonObject);
        myNetwork.execute();

        return view;
    }

    /**
     * Each call builds a new MyNetwork for the action and registers this fragment as its callback.
     * Callers then queue the JSON with getObjectQ and call execute, in that order.
     */
    public void executeServerReq(String action){
        myNetwork = new MyNetwork(action, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        // A reply that comes after the screen left its activity (recreated, say) is dropped.
        if (!isAdded())
            return null;
        try {
            // Every reply shares this one handler, so the keys present decide which request it
            // answers. Malformed JSON or a missing key throws JSONException, and the reply adds
            // nothing.
            JSONObject jsonObject = new JSONObject(result);
            // A success value of 0 means failure, and the server's error_message is both logged
            // and shown as a long toast.
            if(jsonObject.getInt("success") == 0){
                Log.d(TAG, jsonObject.getString("error_message"));
                Toast.makeText(getActivity(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
            }else{

                // update_id comes back from the remove request. Recent calls are refreshed and
                // this screen is closed.
                if (jsonObject.has("update_id")) {
                    //Update recent calls
                    ((TabHomeActivity)getActivity()).recentcallsFragment.refreshRecentcalls();
                    getActivity().onBackPressed();
                }else if (jsonObject.has("add_block")) {
                    //Open call block list
                    final Bundle b = new Bundle();
                    // add_block comes back from blockCallFunc, and the blocked number did is
                    // passed to the call block list as VALUE.
                    b.putString("VALUE", jsonObject.getString("did"));
                    ((TabHomeActivity)getActivity()).openNewContentFragment("callblock", b);
                }else {
                    // The message row is added only when the text is non-empty. Row 6 is read as
                    // that message only for SMS records.
                    if (jsonObject.has("message") && jsonObject.getString("message").length() > 0) {
                        mAdapter.addItem(getString(R.string.sms_content), jsonObject.getString("message"), null, null);

                        if (jsonObject.has("medias")) {
                            JSONArray medias = jsonObject.getJSONArray("medias");

                            for (int s = 0; s < medias.length(); s++) {
                                // The MIME type is split once at /, so "image/png" gives "image"
                                // and "png". The row's sid becomes "image!" plus the uri, which
                                // the click handler splits back, and the media labels count from
                                // 1.
                                String[] uris = medias.getJSONObject(s).getString("type").split("/", 2);

                                if(uris[0].equals("image"))
                                    mAdapter.addItem(getString(R.string.sms_media) + " " + (s+1), getString(R.string.photo)+" "+(s+1) + " \u2139\uFE0F", "more", uris[0]+"!"+medias.getJSONObject(s).getString("uri"));
                                else if(uris[0].equals("video") || uris[0].equals("audio"))
                                    mAdapter.addItem(getString(R.string.sms_media) + " " + (s+1), getString(R.string.video)+" "+(s+1) + " \u2139\uFE0F", "more", uris[0]+"!"+medias.getJSONObject(s).getString("uri"));
                                else if(uris[0].equals("application") && uris[1].equals("pdf"))
                                    mAdapter.addItem(getString(R.string.sms_media) + " " + (s+1), "PDF"+" "+(s+1) + " \u2139\uFE0F", "more", "pdf!"+medias.getJSONObject(s).getString("uri"));
                            }
                        }
                    }

                    // An is_update value of Y asks the recent calls list to refresh while this
                    // screen stays open.
                    if (jsonObject.has("is_update") && jsonObject.getString("is_update").equals("Y")){
                        //Update recent calls
                        ((TabHomeActivity)getActivity()).recentcallsFragment.refreshRecentcalls();
                    }

                    // History rows go under their own header with calltime as the label. Call rows
                    // add the duration after the location, and SMS rows show the location alone.
                    // These rows carry no sid, so the media tap case skips them.
                    if (jsonObject.has("calls")) {
                        mAdapter.addSectionHeaderItem(getString(R.string.history), null, null, null);
                        JSONArray array = jsonObject.getJSONArray("calls");
                        for (int t = 0; t < array.length(); t++) {
                            if(recType.equals("SMS"))
                                mAdapter.addItem(array.getJSONObject(t).getString("calltime"), array.getJSONObject(t).getString("location"), null, null);
                            else
                                mAdapter.addItem(array.getJSONObject(t).getString("calltime"), array.getJSONObject(t).getString("location")+" "+array.getJSONObject(t).getString("duration"), null, null);
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    //Make Voice Call
    public void makeCallFunc(){
        String str = getArguments().getString("dest");
        String phonedisp = MyObject.dest_to_display(str, getArguments().getString("callingcode"));

        // When dest_to_display returns the number unchanged and the record is not an incoming
        // call, a + is prefixed, so "15551234567" becomes "+15551234567". Then every character
        // except digits and + is stripped before convertPhoneNumber, and page 0 is selected before
        // the keypad fragment places the call.
        if(phonedisp.equals(str) && !getArguments().getString("location").equals("incoming call"))
            phonedisp = "+"+str;

        ((TabHomeActivity)getActivity()).selectPage(0);
        ((TabHomeActivity)getActivity()).keypadFragment.makeCall(MyObject.convertPhoneNumber(phonedisp.replaceAll("[^0-9+]", "")));
    }

    //Make SMS Function
    public void makeSMSFunc(){
        String str = getArguments().getString("dest");
        String phonedisp = MyObject.dest_to_display(str, getArguments().getString("callingcode"));

        // For an incoming call whose number is shown unchanged, the calling code goes in front of
        // the raw number. For example, callingcode "1" and dest "5551234567" give "15551234567".
        if(phonedisp.equals(str) && getArguments().getString("location").equals("incoming call"))
            str = getArguments().getString("callingcode")+str;

        // A leading + is dropped so that the SMS screen gets bare digits. This reads the first
        // character, so dest must not be empty.
        if(str.substring(0, 1).equals("+"))
            str = str.substring(1);

        final Bundle b = new Bundle();
        b.putString("VALUE", str);
        // FROM carries other, the local number shown on this record.
        b.putString("FROM", getArguments().getString("other"));
        ((TabHomeActivity)getActivity()).openNewContentFragment("sms", b);
    }

    public void addContactFunc(){
        // Opens the contact form prefilled with the displayed number. SMS records fill the mobile
        // field, calls fill the main field, and fromView is set to calls.
        String phonedisp = MyObject.dest_to_display(getArguments().getString("dest"), getArguments().getString("callingcode"));
        final Bundle b = new Bundle();
        b.putString("callingcode", getArguments().getString("callingcode"));
        b.putString("fromView", "calls");

        if(recType.equals("SMS"))
            b.putString("mobile", phonedisp);
        else
            b.putString("main", phonedisp);

        ((TabHomeActivity)getActivity()).openNewContentFragment("contactadd", b);
    }

    //Block Call Number
    public void blockCallFunc(){
        // Sends the record's extra as cid to mynumber_addblock. A reply holding add_block makes
        // getData open the call block list.
        executeServerReq("mynumber_addblock");
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("cid", getArguments().getString("extra"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jsonObject);
        myNetwork.execute();
    }
}
