/*
 * Shows the details of one phone plan and drives its purchase, its cancellation and its
 * national-plan toggle through server requests. onCreateView builds an empty list and sends a
 * "plan_area" request carrying the iso2, from, group_id and plan_id arguments. getData receives
 * that reply and every later one: it fills the list, stores the price and area fields, and rewires
 * the footer buttons and description. The row tap handler and the footer listeners read those
 * stored fields and the rows' sid values, so they only behave fully after the first reply has
 * arrived. Every request first goes through executeServerReq, which swaps in a fresh MyNetwork
 * whose reply comes back to getData.
 */
package com.peltevan.mylogin.plans;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so that each MyNetwork created here can hand its raw reply text back to
 * getData. Each new view sends its own "plan_area" request and refills the list from the reply.
 */
public class MyPlaninfoFragment extends Fragment implements GetResponse {

    /**
     * The log tag reuses the host activity's simple class name, so this fragment's log lines
     * appear under that activity's tag.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * Set in onAttach only when the context is an Activity, and used as the context for every
     * AlertDialog this fragment builds.
     */
    private Activity mActivity;
    private Button saveButton;
    private Button cancelButton;
    /**
     * The request currently in flight; executeServerReq replaces it, so the getObjectQ and execute
     * calls that follow always act on the newest instance.
     */
    private MyNetwork myNetwork;
    /**
     * Starts empty in onCreateView and gets its section headers and rows only from getData; the
     * item fields label, value and sid are what the tap handler inspects.
     */
    private SettingsAdapter mAdapter;
    private LinearLayout footer;
    /**
     * Footer description text, which getData rewrites after each reply and often makes clickable
     * as a link to the next screen.
     */
    private TextView desc;
    /**
     * The amounts hold reply text or "%.2f" strings and stay null until a status reply arrives;
     * TextUtils.isEmpty treats that null like the empty setup_amount, which means no setup fee.
     */
    private String monthly_amount, setup_amount, prepay_amount, total_amount, status;
    /**
     * Copied from the status reply so that later dialogs and description links can rebuild the
     * masked number and area details without the reply object.
     */
    private String country_code, area_code, area_name;
    /**
     * Number of prepaid months from the reply, set only when it is above zero, and formatted into
     * the prepay notices.
     */
    private Integer prepay;

    /**
     * Attaches the bundle only when it is non-null; onCreateView later reads iso2, from, group_id
     * and plan_id from these arguments.
     */
    public static MyPlaninfoFragment newInstance(final Bundle arguments) {
        MyPlaninfoFragment fragment = new MyPlaninfoFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        // The host activity's title is replaced while this screen is showing.
        getActivity().setTitle(getString(R.string.plan_details));

        // The footer is inflated without a parent and then added as a list footer, so the save and
        // cancel buttons and the description scroll together with the rows.
        footer = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);

        // desc is kept in a field because getData replaces its text and click listener after every
        // reply.
        desc = (TextView) footer.findViewById(R.id.footer_desc);
        desc.setTextSize(16);

        // The adapter starts empty, so the list shows only the footer until the "plan_area" reply
        // arrives.
        mAdapter = new SettingsAdapter(getContext(), 0);

        // executeServerReq must come before getObjectQ and execute, because it creates the
        // MyNetwork that those calls use; the reply later reaches getData.
        executeServerReq("plan_area");
        JSONObject object = new JSONObject();
        try {
            // Missing argument keys give null strings; JSONObject.put with a null value removes or
            // omits that key instead of sending it.
            object.put("iso2", getArguments().getString("iso2"));
            object.put("from", getArguments().getString("from"));
            object.put("group_id", getArguments().getString("group_id"));
            object.put("plan_id", getArguments().getString("plan_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hands the payload to the new request and starts it; nothing here waits for the reply.
        myNetwork.getObjectQ(object);
        myNetwork.execute();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        // The footer is added as the last list entry, so the adapter's rows always come before it.
        listView.addFooterView(footer);

        // Tap behaviour depends on status, which getData sets from the reply and which stays null
        // before it. Any status other than "Plan Done" only shows explanatory notices. "Plan Done"
        // opens other screens or offers to toggle the national plan. The row is chosen by the
        // adapter's getPosition value for the tapped list position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null status, meaning no reply has arrived yet, takes this notice-only branch
                // as well.
                if (TextUtils.isEmpty(status) || !status.equals("Plan Done")) {
                    // The length check guards the substring call. For a label such as
                    // "+1415#######", the last seven characters are all '#', which matches the
                    // masked placeholder numbers that getData builds for plans that are not yet
                    // done, so a demo-number notice appears.
                    if ((mAdapter.getPosition(position) == 1) && !TextUtils.isEmpty(mAdapter.getItem(position).label) && mAdapter.getItem(position).label.length() >= 7 && mAdapter.getItem(position).label.substring(mAdapter.getItem(position).label.length() - 7).equals("#######")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(getString(R.string.demo_number_plan_desc));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else if ((mAdapter.getPosition(position) == 4) && !TextUtils.isEmpty(mAdapter.getItem(position).sid)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(getString(R.string.activation_requirement) + "\n\n" + mAdapter.getItem(position).sid);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else if ((mAdapter.getPosition(position) == 5) && !TextUtils.isEmpty(mAdapter.getItem(position).value)) {
                        if ((mAdapter.getItem(position).value.length() > 0) && mAdapter.getItem(position).sid.equals("has")) {
                            // A non-empty prepay_amount means the reply had prepay above zero. The
                            // message then combines the prepay text with either the setup
                            // description or the no-setup text, depending on setup_amount.
                            if (!TextUtils.isEmpty(prepay_amount)) {
                                if (!TextUtils.isEmpty(setup_amount)) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setTitle(getString(R.string.prepay_amount_notice));
                                    // prepay is the month count that getData stored, formatted
                                    // into the resource text.
                                    alertDialog.setMessage(getString(R.string.setup_amount_plan_desc) + "\n\n" + String.format(getString(R.string.monthly_prepay_amount_plan_desc_1), prepay));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setTitle(getString(R.string.prepay_amount_notice));
                                    alertDialog.setMessage(String.format(getString(R.string.monthly_prepay_amount_plan_desc_1), prepay) + "\n\n" + getString(R.string.no_setup_plan_desc));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } else {
                                // Without prepay, the "has" row is the plain setup-fee row, so
                                // only the setup description is shown.
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.setup_amount_notice));
                                alertDialog.setMessage(getString(R.string.setup_amount_plan_desc));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    } else if ((mAdapter.getPosition(position) == 6) && !TextUtils.isEmpty(mAdapter.getItem(position).value)) {
                        if (!TextUtils.isEmpty(prepay_amount)) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.prepay_amount_notice));
                            alertDialog.setMessage(String.format(getString(R.string.monthly_prepay_amount_plan_desc_1), prepay) + "\n\n" + getString(R.string.monthly_prepay_amount_plan_desc_2));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else if ((mAdapter.getItem(position).value.length() > 0) && mAdapter.getItem(position).sid.equals("check")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.monthly_amount_notice));
                            alertDialog.setMessage(getString(R.string.monthly_amount_plan_desc_1));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else if (!TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).sid.equals("request")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.monthly_amount_notice));
                            alertDialog.setMessage(getString(R.string.monthly_amount_plan_desc_2));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                } else {
                    if ((mAdapter.getPosition(position) == 1) && !TextUtils.isEmpty(mAdapter.getItem(position).label)) {
                        // Any exception, including a failed cast when the host is not a
                        // TabHomeActivity, is swallowed, so the tap then does nothing.
                        try {
                            android.os.Bundle bundle = new Bundle();
                            // For a finished plan the phone-number row's label is the real number
                            // from "did", and it is passed on as VALUE.
                            bundle.putString("VALUE", mAdapter.getItem(position).label);

                            ((TabHomeActivity)getActivity()).openNewContentFragment("mynumberinfo", bundle);
                        } catch (Exception e) {

                        }
                    } else if ((mAdapter.getPosition(position) == 4)) {
                        // For a finished plan this position only shows the monthly-amount notice,
                        // with no check on the row's content.
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(getString(R.string.monthly_amount_plan_desc_1));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else if ((mAdapter.getPosition(position) == 5)) {
                        // Forwards the row's sid as VALUE; getData gives the renewal-date row the
                        // number from "did" as its sid.
                        android.os.Bundle bundle = new Bundle();
                        bundle.putString("VALUE", mAdapter.getItem(position).sid);

                        ((TabHomeActivity)getActivity()).openNewContentFragment("mynumberextend", bundle);
                    } else if ((mAdapter.getPosition(position) == 6)) {
                        // The confirmation text follows the current tariff: sid "9" gets the
                        // disable text, and any other sid, including the "" kept when "tariff" is
                        // missing, gets the enable text.
                        String confirmdesc;

                        confirmdesc = getString(R.string.national_plan_enable_confirm);

                        if (mAdapter.getItem(position).sid.equals("9")) {
                            confirmdesc = getString(R.string.national_plan_disable_confirm);
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(confirmdesc);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The save button sends the opposite tariff through a new
                                // "update_plan" request. A sid of "9" sends plan "4", and any
                                // other sid, such as "4" or "", sends plan "9". The reply is
                                // handled in getData.
                                executeServerReq("update_plan");
                                JSONObject object = new JSONObject();
                                try {
                                    String plan = "9";

                                    if (mAdapter.getItem(position).sid.equals("9")) {
                                        plan = "4";
                                    }

                                    object.put("plan", plan);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(object);
                                myNetwork.execute();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        // AlertDialog creates its buttons during show, so the negative button can
                        // only be recolored after show has been called.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    }
                }
            }
        });

        // The save button gets its text and listener only in getData, once the plan status is
        // known.
        saveButton = (Button) footer.findViewById(R.id.btn_save);

        cancelButton = (Button) footer.findViewById(R.id.btn_cancel);
        // Until getData rewires it for requested or pending plans, the cancel button just leaves
        // the screen through the activity's back handling.
        cancelButton.setText(R.string.go_back);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return view;

    }

    @Override
    public void onAttach(Context context) {
        // Stores the activity for later dialog building; if the context is not an Activity,
        // mActivity stays unchanged.
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    /**
     * Each call builds a new MyNetwork for the given action and registers this fragment as its
     * reply receiver. The caller must then call getObjectQ and execute on the new instance.
     */
    public void executeServerReq(final String act) {
        myNetwork = new MyNetwork(act,true,getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * Dispatches each reply on its content. When "success" is 0, the footer shows the error, with
     * a buy-credit path for "no_enough_credit". Otherwise a "status" key builds the whole plan
     * view, "del" confirms a cancelled request, "add" answers a purchase, and "new_plan" returns
     * to the start.
     */
    @Override
    public Void getData(String result) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;
        try {
            // Malformed or incomplete replies throw JSONException, which the outer catch only
            // prints, so the screen is left as it was.
            JSONObject returnObject = new JSONObject(result);

            // getInt also accepts numeric text, and a missing "success" key throws into the outer
            // catch.
            Integer icode = returnObject.getInt("success");
            if (icode == 0) {
                Log.d(TAG, returnObject.getString("error_message"));
                // Lack of credit brings the buttons back and offers to open the purchase screen.
                // Any other error message is printed in the footer instead.
                if (returnObject.getString("error_message").equals("no_enough_credit")) {
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);

                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setTitle(getString(R.string.buy_plan_notice));
                    alertDialog.setMessage(getString(R.string.no_enough_buy_plan));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Bundle bundle = new Bundle();
                            // The area fields and amounts come from the earlier status reply, so
                            // this bundle describes the same masked number that the list shows.
                            bundle.putString("number", country_code + area_code + "#######");
                            bundle.putString("iso2", getArguments().getString("iso2"));
                            bundle.putString("area_code", area_code);
                            bundle.putString("area_name", area_name);
                            bundle.putString("from", getArguments().getString("from"));
                            // The purchase screen receives the group_id argument under the key
                            // "plan_id".
                            bundle.putString("plan_id", getArguments().getString("group_id"));

                            bundle.putString("sm", setup_amount);
                            bundle.putString("mm", monthly_amount);

                            // "pp" is added only for prepay plans, the only plans for which
                            // getData fills prepay_amount.
                            if (!TextUtils.isEmpty(prepay_amount)) {
                                bundle.putString("pp", prepay_amount);
                            }

                            // "diff" is optional in the error reply; when it is missing, the
                            // bundle simply goes without it.
                            try {
                                bundle.putString("diff", returnObject.getString("diff"));
                            } catch (JSONException e) {

                            }


                            // Either host activity type can open the purchase screen; with any
                            // other host the tap does nothing.
                            if (getActivity() instanceof TabHomeActivity) {
                                ((TabHomeActivity) getActivity()).openNewContentFragment("purchase", bundle);
                            } else if (getActivity() instanceof UserActivity) {
                                ((UserActivity) getActivity()).openNewContentFragment("purchase", bundle);
                            }
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    // The button must be recolored after show for the reason noted on the tap
                    // handler's dialog.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                    // The footer tells the user the plan is pending while the credit dialog is
                    // open.
                    desc.setText(getString(R.string.plan_pending_desc));
                } else {
                    // Any other server error text is shown directly in the footer, with both
                    // buttons made visible so the user can retry or go back.
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);

                    desc.setText(returnObject.getString("error_message"));
                }
            } else {
                // A reply with "status" rebuilds the view from scratch. It stores the area fields
                // first so that later listeners can use them. Rows are then added in a fixed
                // order: the country section, the phone-number section with the number row, voice,
                // sms, the document row unless the plan is done, and the price section.
                if (returnObject.has("status")) {
                    status = returnObject.getString("status");
                    country_code = returnObject.getString("country_code");
                    area_code = returnObject.getString("area_code");
                    area_name = returnObject.getString("area_name");
                    mAdapter.addSectionHeaderItem(getString(R.string.plan_country), null, null, null);
                    mAdapter.addItem("+" + returnObject.getString("country_code") + " " + returnObject.getString("country_name"), null, null, null);

                    mAdapter.addSectionHeaderItem(getString(R.string.phone_number), null, null, null);

                    // A finished plan hides both footer buttons, lists the real number, and makes
                    // the footer description a link to that number's info screen.
                    if (returnObject.getString("status").equals("Plan Done")) {
                        saveButton.setVisibility(View.INVISIBLE);
                        cancelButton.setVisibility(View.INVISIBLE);
                        mAdapter.addItem(returnObject.getString("did"), getString(R.string.setup) + " " + MyObject.getEmijoByUnicode(0x25B6), null, null);
                        SpannableString ss1 = new SpannableString(getString(R.string.plan_done_desc_1) + " " + getString(R.string.plan_done_desc_2) + " " + getString(R.string.plan_done_desc_3));
                        // The underline and bold cover only the middle string. The span starts
                        // after part one and its separating space and runs for part two's length.
                        // If part one is 10 characters long and part two 6, the span covers
                        // indexes 11 to 17.
                        ss1.setSpan(new UnderlineSpan(), getString(R.string.plan_done_desc_1).length() + 1, getString(R.string.plan_done_desc_1).length() + 1 + getString(R.string.plan_done_desc_2).length(), 0);
                        ss1.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.plan_done_desc_1).length() + 1, getString(R.string.plan_done_desc_1).length() + 1 + getString(R.string.plan_done_desc_2).length(), 0);
                        desc.setText(ss1);
                        desc.setOnClickListener(new TextView.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A missing "did" key throws here and is swallowed, so the click
                                // then does nothing.
                                try {
                                    android.os.Bundle bundle = new Bundle();
                                    bundle.putString("VALUE", returnObject.getString("did"));

                                    ((TabHomeActivity)getActivity()).openNewContentFragment("mynumberinfo", bundle);
                                } catch (JSONException e) {

                                }

                            }
                        });
                    } else if (returnObject.getString("status").equals("Plan Requested")) {
                        // Requested, pending and other plans show a masked demo number: the
                        // country code, then the area code, then seven '#' characters, which is
                        // the suffix the tap handler looks for.
                        mAdapter.addItem("+" + returnObject.getString("country_code") + returnObject.getString("area_code") + "#######", "Demo " + MyObject.getEmijoByUnicode(10067), null, null);
                        // When documents are required, the save button and the footer link both
                        // lead to the document screen. Otherwise the save button starts the
                        // purchase flow.
                        if (returnObject.getString("address").equals("Yes")) {
                            saveButton.setText(getString(R.string.upload_document));
                            saveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.os.Bundle bundle = new Bundle();
                                    try {
                                        // This builds the same number and area values as the
                                        // stored fields, but reads them from the reply again when
                                        // tapped.
                                        bundle.putString("number", returnObject.getString("country_code") + returnObject.getString("area_code") + "#######");
                                        bundle.putString("iso2", getArguments().getString("iso2"));
                                        bundle.putString("from", getArguments().getString("from"));
                                        bundle.putString("area_code", returnObject.getString("area_code"));
                                        bundle.putString("area_name", returnObject.getString("area_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    ((TabHomeActivity)getActivity()).openNewContentFragment("document", bundle);
                                }
                            });

                            // Same underline and bold span arithmetic as in the finished-plan
                            // description, applied to the document texts.
                            SpannableString ss1 = new SpannableString(getString(R.string.plan_document_desc_1) + " " + getString(R.string.plan_document_desc_2) + " " + getString(R.string.plan_document_desc_3));
                            ss1.setSpan(new UnderlineSpan(), getString(R.string.plan_document_desc_1).length() + 1, getString(R.string.plan_document_desc_1).length() + 1 + getString(R.string.plan_document_desc_2).length(), 0);
                            ss1.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.plan_document_desc_1).length() + 1, getString(R.string.plan_document_desc_1).length() + 1 + getString(R.string.plan_document_desc_2).length(), 0);
                            desc.setText(ss1);
                            desc.setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.os.Bundle bundle = new Bundle();
                                    try {
                                        bundle.putString("number", country_code + area_code + "#######");
                                        bundle.putString("iso2", getArguments().getString("iso2"));
                                        bundle.putString("area_code", area_code);
                                        bundle.putString("area_name", area_name);
                                        bundle.putString("from", getArguments().getString("from"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ((TabHomeActivity)getActivity()).openNewContentFragment("document", bundle);
                                }
                            });
                        } else {
                            // The purchase confirmation sends a "plan_request" carrying the device
                            // token from the host activity; its reply comes back under the "add"
                            // key.
                            saveButton.setText(getString(R.string.buy_phone_plan));
                            saveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setTitle(getString(R.string.buy_plan_notice));
                                    alertDialog.setMessage(getString(R.string.plan_purchase_confirm));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_phone_plan), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            executeServerReq("plan_request");
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("iso2", getArguments().getString("iso2"));
                                                object.put("from", getArguments().getString("from"));
                                                object.put("group_id", getArguments().getString("group_id"));
                                                object.put("device", ((TabHomeActivity)getActivity()).getMyToken());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Hiding both buttons before the send means an
                                            // INVISIBLE button can't take a second tap, and the
                                            // footer shows progress until the reply arrives.
                                            saveButton.setVisibility(View.INVISIBLE);
                                            cancelButton.setVisibility(View.INVISIBLE);
                                            desc.setText(getString(R.string.plan_request_processing));

                                            myNetwork.getObjectQ(object);
                                            myNetwork.execute();
                                        }
                                    });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                                }
                            });

                            // The whole received-request text is bold, and tapping it returns to
                            // the start through onBackAll.
                            SpannableString ss1 = new SpannableString(getString(R.string.plan_received_request));
                            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                            desc.setText(ss1);
                            desc.setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((TabHomeActivity) getActivity()).onBackAll();
                                }
                            });
                        }

                        // For a requested plan the cancel button stops acting as back and instead
                        // offers to cancel the request on the server.
                        cancelButton.setText(getString(R.string.cancel_request));
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.notice));
                                alertDialog.setMessage(getString(R.string.cancel_plan_confirm));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel_the_plan_request), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeServerReq("plan_request");
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("iso2", getArguments().getString("iso2"));
                                            object.put("from", getArguments().getString("from"));
                                            object.put("group_id", getArguments().getString("group_id"));
                                            // The "del" action asks the server to remove the
                                            // request; a reply holding "del" then shows a toast
                                            // and leaves the screen.
                                            object.put("act", "del");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(object);
                                        myNetwork.execute();
                                    }
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.keep_the_plan_request), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                            }
                        });
                    } else if (returnObject.getString("status").equals("Plan Pending")) {
                        // Pending plans get the same purchase flow as the fallback branch below,
                        // but with the pending description and a cancel-request button.
                        saveButton.setText(getString(R.string.buy_this_plan));
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.buy_plan_notice));
                                alertDialog.setMessage(getString(R.string.plan_purchase_confirm));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_phone_plan), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeServerReq("plan_request");
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("iso2", getArguments().getString("iso2"));
                                            object.put("from", getArguments().getString("from"));
                                            object.put("group_id", getArguments().getString("group_id"));
                                            object.put("device",((TabHomeActivity)getActivity()).getMyToken());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        saveButton.setVisibility(View.INVISIBLE);
                                        cancelButton.setVisibility(View.INVISIBLE);
                                        desc.setText(getString(R.string.plan_request_processing));

                                        myNetwork.getObjectQ(object);
                                        myNetwork.execute();
                                    }
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                            }
                        });
                        // The masked placeholder row is added after the listener is set up; the
                        // order makes no difference because the listener only runs on a tap.
                        mAdapter.addItem("+" + returnObject.getString("country_code") + returnObject.getString("area_code") + "#######", "Demo " + MyObject.getEmijoByUnicode(10067), null, null);
                        SpannableString ss1 = new SpannableString(getString(R.string.plan_pending_desc));
                        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                        desc.setText(ss1);

                        cancelButton.setText(getString(R.string.cancel_request));
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.notice));
                                alertDialog.setMessage(getString(R.string.cancel_plan_confirm));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel_the_plan_request), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeServerReq("plan_request");
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("iso2", getArguments().getString("iso2"));
                                            object.put("from", getArguments().getString("from"));
                                            object.put("group_id", getArguments().getString("group_id"));
                                            object.put("act", "del");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(object);
                                        myNetwork.execute();
                                    }
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.keep_the_plan_request), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                            }
                        });
                    } else {
                        // Any other status, for example a plan not yet requested, offers purchase
                        // and keeps the default go-back cancel button.
                        saveButton.setText(getString(R.string.buy_this_plan));
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.buy_plan_notice));
                                alertDialog.setMessage(getString(R.string.plan_purchase_confirm));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_phone_plan), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeServerReq("plan_request");
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("iso2", getArguments().getString("iso2"));
                                            object.put("from", getArguments().getString("from"));
                                            object.put("group_id", getArguments().getString("group_id"));
                                            object.put("device",((TabHomeActivity)getActivity()).getMyToken());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        saveButton.setVisibility(View.INVISIBLE);
                                        cancelButton.setVisibility(View.INVISIBLE);
                                        desc.setText(getString(R.string.plan_request_processing));

                                        myNetwork.getObjectQ(object);
                                        myNetwork.execute();
                                    }
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                            }
                        });
                        mAdapter.addItem("+" + returnObject.getString("country_code") + returnObject.getString("area_code") + "#######", "Demo " + MyObject.getEmijoByUnicode(10067), null, null);

                        SpannableString ss1 = new SpannableString(getString(R.string.plan_detail_desc));
                        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                        desc.setText(ss1);
                    }

                    // Voice needs an exact "Yes" to earn the extra symbol; the length check adds
                    // nothing beyond equals.
                    if ((returnObject.getString("voice").length() >= 3) && returnObject.getString("voice").equals("Yes")) {
                        mAdapter.addItem(getString(R.string.voice_support) + " \uD83D\uDCDE", returnObject.getString("voice"), null, null);
                    } else {
                        mAdapter.addItem(getString(R.string.voice_support), returnObject.getString("voice"), null, null);
                    }

                    // SMS matches on its first three characters, so "Yes" or any text starting
                    // with "Yes" gets the symbol. "No" fails the length check, which keeps
                    // substring from throwing.
                    if ((returnObject.getString("sms").length() >= 3) && returnObject.getString("sms").substring(0, 3).equals("Yes")) {
                        mAdapter.addItem(getString(R.string.sms_support) + " \u24C2\uFE0F", returnObject.getString("sms"), null, null);
                    } else {
                        mAdapter.addItem(getString(R.string.sms_support), returnObject.getString("sms"), null, null);
                    }

                    // Finished plans have no document row. This shifts the rows that follow, which
                    // is why the two tap branches handle positions differently.
                    if (!returnObject.getString("status").equals("Plan Done")) {

                        if ((returnObject.getString("address").equals("Yes"))) {
                            // address_detail becomes this row's sid, and the tap handler shows a
                            // non-empty sid under the activation-requirement text.
                            mAdapter.addItem(getString(R.string.document_request) + " \uD83D\uDCD1", returnObject.getString("address") + " " + MyObject.getEmijoByUnicode(10067), null, returnObject.getString("address_detail"));
                        } else {
                            mAdapter.addItem(getString(R.string.document_request), returnObject.getString("address"), null, null);
                        }

                    }

                    mAdapter.addSectionHeaderItem(getString(R.string.plan_price), null, null, null);

                    // monthly_amount must be stored before the branches, because the prepay and
                    // total calculations below parse it.
                    monthly_amount = returnObject.getString("monthly_amount");

                    if (returnObject.getString("status").equals("Plan Done")) {
                        // The "request" sid makes this row open a monthly-amount notice in the tap
                        // handler's not-done branch.
                        mAdapter.addItem(getString(R.string.monthly_fee), "$ " + returnObject.getString("monthly_amount") + " " + MyObject.getEmijoByUnicode(10067), null, "request");

                        // The row's sid holds the number from "did", which the finished-plan tap
                        // branch forwards to the extend screen.
                        mAdapter.addItem(getString(R.string.renewal_date), returnObject.getString("due") + " " + MyObject.getEmijoByUnicode(0x25B6), null, returnObject.getString("did"));

                        String plan = getString(R.string.been_disabled);

                        // A missing "tariff" shows as disabled, and the row below keeps "" as its
                        // sid.
                        if (returnObject.has("tariff") && returnObject.getString("tariff").equals("9")) {
                            plan = getString(R.string.been_enabled);
                        }

                        // The sid records the current tariff, and the toggle dialog in the tap
                        // handler uses it to pick both the confirmation text and the value to
                        // send.
                        mAdapter.addItem(getString(R.string.national_plan), plan + " " + MyObject.getEmijoByUnicode(0x25B6), null, returnObject.optString("tariff"));

                        // For a finished plan there is nothing to buy or cancel, so both footer
                        // buttons are hidden.
                        saveButton.setVisibility(View.INVISIBLE);
                        cancelButton.setVisibility(View.INVISIBLE);
                    } else if (returnObject.has("prepay") && (returnObject.getInt("prepay") > 0)) {
                        // A setup amount counts only when it parses above zero: "0.00" parses to
                        // 0, so it falls to the monthly-only row and setup_amount becomes "".
                        if (!TextUtils.isEmpty(returnObject.getString("setup_amount")) && (Float.parseFloat(returnObject.getString("setup_amount")) > 0)) {
                            mAdapter.addItem(getString(R.string.setup_monthly_fee), "$ " + returnObject.getString("setup_amount") + "/" + returnObject.getString("monthly_amount") + " " + MyObject.getEmijoByUnicode(10067), null, "has");

                            setup_amount = returnObject.getString("setup_amount");
                        } else {
                            mAdapter.addItem(getString(R.string.monthly_fee), "$ " + returnObject.getString("monthly_amount") + " " +  MyObject.getEmijoByUnicode(10067), null, "has");

                            setup_amount = "";
                        }

                        // Kept for the prepay dialogs, which format it as the month count.
                        prepay = returnObject.getInt("prepay");

                        // Both strings use "%.2f" with the default locale, so the decimal
                        // separator follows the device locale. With monthly "4.50" and prepay 3,
                        // prepay_amount is 13.50; with setup "10", total_amount is 10 + 13.50 =
                        // 23.50, and with no setup fee it is 13.50.
                        prepay_amount = String.format("%.2f", Float.parseFloat(monthly_amount) * prepay);
                        // an empty setup amount means there is no setup fee
                        total_amount = String.format("%.2f", (TextUtils.isEmpty(setup_amount) ? 0f : Float.parseFloat(setup_amount)) + (Float.parseFloat(monthly_amount) * prepay));

                        // The prepay row's label shows the month count, and its "request" sid ties
                        // it to the tap handler's monthly notices.
                        mAdapter.addItem(getString(R.string.prepay_fee) + " (" + prepay + " " + getString(R.string.months) + ")", "$ " + prepay_amount + " " + MyObject.getEmijoByUnicode(10067), null, "request");

                        // The total row gets no sid, so tapping it shows nothing.
                        mAdapter.addItem(getString(R.string.total_fee), "$ " + total_amount, null, null);
                    } else {
                        // Without prepay there are separate setup and monthly rows, and the setup
                        // row carries "has" only when there is a positive setup fee.
                        if (!TextUtils.isEmpty(returnObject.getString("setup_amount")) && (Float.parseFloat(returnObject.getString("setup_amount")) > 0)) {
                            mAdapter.addItem(getString(R.string.setup_fee), "$ " + returnObject.getString("setup_amount") + " " + MyObject.getEmijoByUnicode(10067), null, "has");

                            setup_amount = returnObject.getString("setup_amount");
                        } else {
                            // A missing or zero setup fee leaves the value empty and the sid null,
                            // and the tap handler skips rows with an empty value.
                            mAdapter.addItem(getString(R.string.setup_fee), "", null, null);

                            setup_amount = "";
                        }

                        mAdapter.addItem(getString(R.string.monthly_fee), "$ " + returnObject.getString("monthly_amount") + " " +  MyObject.getEmijoByUnicode(10067), null, "request");

                        // The total is setup plus one month: setup "10" and monthly "4.50" give
                        // 14.50, and with no setup fee it gives 4.50.
                        total_amount = String.format("%.2f", (TextUtils.isEmpty(setup_amount) ? 0f : Float.parseFloat(setup_amount)) + Float.parseFloat(monthly_amount));

                        mAdapter.addItem(getString(R.string.total_fee), "$ " + total_amount, null, null);
                    }
                } else if (returnObject.has("del")) {
                    // The toast uses the application context, so it still shows after onBackAll
                    // leaves this screen.
                    Toast.makeText(MyApplication.getContext(), getString(R.string.remove_plan_return), Toast.LENGTH_LONG).show();
                    ((TabHomeActivity) getActivity()).onBackAll();
                } else if (returnObject.has("add")) {
                    // An "add" value of "done" means the purchase finished. Any other value leads
                    // to the document link or to the received-request text, depending on
                    // "address".
                    if (returnObject.getString("add").equals("done")) {
                        SpannableString ss1 = new SpannableString(getString(R.string.plan_finish_desc_1) + " " + getString(R.string.plan_finish_desc_2) + " " + getString(R.string.plan_finish_desc_3));
                        ss1.setSpan(new UnderlineSpan(), getString(R.string.plan_finish_desc_1).length() + 1, getString(R.string.plan_finish_desc_1).length() + 1 + getString(R.string.plan_finish_desc_2).length(), 0);
                        ss1.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.plan_finish_desc_1).length() + 1, getString(R.string.plan_finish_desc_1).length() + 1 + getString(R.string.plan_finish_desc_2).length(), 0);
                        desc.setText(ss1);
                        desc.setOnClickListener(new TextView.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((TabHomeActivity) getActivity()).onBackAll();
                            }
                        });
                    } else {
                        // The link relies on country_code, area_code and area_name stored from the
                        // earlier status reply, since this reply's own fields aren't read for
                        // them.
                        if (returnObject.getString("address").equals("Yes")) {
                            SpannableString ss1 = new SpannableString(getString(R.string.plan_document_desc_1) + " " + getString(R.string.plan_document_desc_2) + " " + getString(R.string.plan_document_desc_3));
                            ss1.setSpan(new UnderlineSpan(), getString(R.string.plan_document_desc_1).length() + 1, getString(R.string.plan_document_desc_1).length() + 1 + getString(R.string.plan_document_desc_2).length(), 0);
                            ss1.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.plan_document_desc_1).length() + 1, getString(R.string.plan_document_desc_1).length() + 1 + getString(R.string.plan_document_desc_2).length(), 0);
                            desc.setText(ss1);
                            desc.setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    android.os.Bundle bundle = new Bundle();
                                    try {
                                        bundle.putString("number", country_code + area_code + "#######");
                                        bundle.putString("iso2", getArguments().getString("iso2"));
                                        bundle.putString("area_code", area_code);
                                        bundle.putString("area_name", area_name);
                                        bundle.putString("from", getArguments().getString("from"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ((TabHomeActivity)getActivity()).openNewContentFragment("document", bundle);
                                }
                            });
                        } else {
                            // The purchase request was received; the footer says so in bold and
                            // returns to the start when tapped.
                            SpannableString ss1 = new SpannableString(getString(R.string.plan_received_request));
                            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                            desc.setText(ss1);
                            desc.setOnClickListener(new TextView.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((TabHomeActivity) getActivity()).onBackAll();
                                }
                            });
                        }
                    }
                } else if (returnObject.has("new_plan")) {
                    ((TabHomeActivity) getActivity()).onBackAll();
                }
            }
        }
        catch (JSONException e) {
            // JSON errors are only printed, so a partly read reply can leave some rows or fields
            // already changed.
            e.printStackTrace();
        }
        // The Void return carries nothing; the result of a reply is only what the method changed
        // on the screen.
        return null;
    }

}
