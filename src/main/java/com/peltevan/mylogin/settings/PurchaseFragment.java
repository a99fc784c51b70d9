/*
 * Lists fixed-price credit products, buys the chosen one through the in-app billing helper,
 * consumes it and reports it to the server, then acts on the server's reply. onCreate fills the
 * shared MyObject.purchaseMap and starts helper setup asynchronously. Setup then queries the
 * inventory, which consumes owned credits whose payload matches. onCreateView builds the list from
 * the map and wires the footer buttons; when a phone number is passed in the arguments, the buy
 * button first checks that the chosen amount covers its fees. The purchase listener verifies and
 * consumes, the consume listener sends the details through MyNetwork, and getData handles the JSON
 * reply by host activity. Setting mHelper to null, on setup failure or in onDestroy, makes every
 * billing callback return early.
 */
package com.peltevan.mylogin.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;
import com.peltevan.mylogin.util.IabHelper;
import com.peltevan.mylogin.util.IabResult;
import com.peltevan.mylogin.util.Inventory;
import com.peltevan.mylogin.util.Purchase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so the MyNetwork request built in executeServerReq delivers its reply to
 * getData. Arguments are read by key: "number", "sm" (setup fee), "mm" (monthly fee), "diff",
 * "iso2", "area_code", "area_name" and "from".
 */
public class PurchaseFragment extends Fragment implements GetResponse {
    /**
     * One row per purchaseMap entry; each row's sid holds the product id that the click listener
     * copies into choosed_purchase.
     */
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String PRODUCT_ID = "android.test.purchased";
    /**
     * Product id of the last tapped row. The buy button treats null, empty or the literal text
     * "null" as no choice.
     */
    private String choosed_purchase = null;
    /**
     * Filled only by a failed setup, so onCreateView can show the helper's reason when mHelper is
     * already null.
     */
    private String mErrorMessage = null;
    // The helper object
    public IabHelper mHelper;
    /**
     * Footer spinner, assigned in onCreateView. It is shown around each purchase launch and hidden
     * again by complain and by the consume listener.
     */
    private View mProgressView;

    /**
     * With null args no arguments are set, so getArguments() returns null, and every argument
     * check below then takes the no-new-number path.
     */
    public static PurchaseFragment newInstance(Bundle args) {
        PurchaseFragment fragment = new PurchaseFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map is static and shared, so clearing first leaves exactly these seven entries. Each
        // key's fourth dot-separated part is the dollar amount that the buy button parses, e.g.
        // "com.peltevan.credit.20" gives 20.
        MyObject.purchaseMap.clear();
        MyObject.purchaseMap.put("com.peltevan.credit.2", "PelteVan $2 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.5", "PelteVan $5 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.10", "PelteVan $10 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.20", "PelteVan $20 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.30", "PelteVan $30 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.50", "PelteVan $50 " + getString(R.string.credit));
        MyObject.purchaseMap.put("com.peltevan.credit.100", "PelteVan $100 " + getString(R.string.credit));

        // base64-encoded public key used to verify purchases
        mHelper = new IabHelper(this.getContext(),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv5QVSya9YVVrZyGFMLFWlSU+uLCsjFwidW0otGpW8J4MQX4K+xIhvPzcV1lPXcL+Xmn+JzuUf8DBPCxOAtSpCrLW2P9dNbFeAUUrYGGX8j6fjm+HZAZKLa1YFrjuMz2sshXfUeeyewx0V9ro/Zw8/wL3GuN8yXdGt2Fa5VzZoAf1OKFGoU7SwiY8dWwNfHOdJRuWlRVjxl5xaaf3qncPO8S0oQTHEyXI6ZRO/IzPK6gSBA3qu1EyBlXDHKL6bQzFHQNICzgpVDXOi0xTBaYQDBr0FgItxsaIB2IaS6UeEss4Wvp54zcV4zKtWASGC5hyS1D7A0XJDqzjkWLybuvZRwIDAQAB");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs once the asynchronous setup ends. On failure it keeps the message and nulls the
            // helper, so the check below returns, and the buy button or onCreateView reports the
            // problem instead of using a broken helper.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    mErrorMessage = result.getMessage();
                    mHelper = null;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    // The inventory listener consumes any owned credit whose payload matches, so
                    // it gets reported to the server before a new purchase is made.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // A busy helper is only logged here; no dialog is shown, and leftover
                    // purchases wait for the next query.
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                } catch (Exception e) {
                    e.printStackTrace();
                    complain(getString(R.string.purchase_problem) + "\n\n" + e.getMessage(), false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The footer is inflated on its own and added below the list rows, so the description and
        // the buttons scroll after the products.
        View v = inflater.inflate(R.layout.fragment_sublist, container, false);
        LinearLayout footer = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);
        this.getActivity().setTitle(getString(R.string.price_list));

        TextView desc = (TextView) footer.findViewById(R.id.footer_desc);
        try {
            // Three texts: with a number and a non-empty "sm" it shows the setup and monthly fees;
            // with a number only it shows the monthly fee; with no number it shows just the FAQ.
            // Any exception is logged and leaves the description as the layout had it.
            if (this.getArguments() != null && this.getArguments().getString("number") != null && this.getArguments().getString("number").length() > 0) {
                if (this.getArguments().getString("sm") != null && this.getArguments().getString("sm").length() > 0) {
                    desc.setText(getString(R.string.purchase_phone_number) + "\n\n" + getString(R.string.phone_number) + ": " + this.getArguments().getString("number") + "\n" + getString(R.string.setup_fee) + ": $" + this.getArguments().getString("sm") + " / " + getString(R.string.monthly_fee) + ": $" + this.getArguments().getString("mm") + "\n\n" + getString(R.string.purchase_faq) + "\n\n" + getString(R.string.purchase_faq_1) + "\n\n" + getString(R.string.purchase_faq_2));
                } else {
                    desc.setText(getString(R.string.purchase_phone_number) + "\n\n" + getString(R.string.phone_number) + ": " + this.getArguments().getString("number") + "\n" + getString(R.string.monthly_fee) + ": $" + this.getArguments().getString("mm") + "\n\n" + getString(R.string.purchase_faq) + "\n\n" + getString(R.string.purchase_faq_1) + "\n\n" + getString(R.string.purchase_faq_2));
                }
            } else {
                desc.setText(getString(R.string.purchase_faq) + "\n\n" + getString(R.string.purchase_faq_1) + "\n\n" + getString(R.string.purchase_faq_2));
            }
        } catch (Exception e) {
            Log.d("xuxuxu", e.getMessage());
        }
        // Found in the footer, not in v, because the buttons and the spinner live in the footer
        // view.
        mProgressView = footer.findViewById(R.id.wait_progress);

        mAdapter = new SettingsAdapter(getContext(), 0);

        // The map value becomes the row label and the key is passed last as the row's sid.
        for (Map.Entry<String, String> entry : MyObject.purchaseMap.entrySet()) {
            mAdapter.addItem(entry.getValue(), null, null, entry.getKey());
        }

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);

        // A tap stores the row's product id and marks the row through setItem with "check". The
        // selection persists until another row is tapped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // sid is the product id, for example com.peltevan.credit.20. It stays null until a
                // row is tapped.
                choosed_purchase = mAdapter.getItem(position).sid;
                mAdapter.setItem(mAdapter.getPosition(position), "check");
            }
        });

        Button saveButton = (Button) footer.findViewById(R.id.btn_save);
        saveButton.setText(getString(R.string.purchase_now));
        // when user clicks save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // don't purchase if the helper is disposed
                if (mHelper == null) {
                    // A null helper means setup failed or the fragment was destroyed, so no
                    // purchase can start.
                    complain(getString(R.string.purchase_problem) + "\n\n" + getString(R.string.purchase_retry), false);
                    return;
                }
                // No row chosen yet: show a dismiss-only dialog and launch nothing.
                if (choosed_purchase == null || choosed_purchase.isEmpty() || choosed_purchase.equals("null")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.no_product_choose));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    // when buying a new number, check the amount covers its fees
                    boolean moneyEnough = true;
                    // moneyEnough starts true, so without a "number" argument no amount check is
                    // made and the purchase goes straight ahead.
                    Float calTotal = 0.0f;
                    Float setupFee = 0.0f;
                    Float monthlyFee = 0.0f;
                    Float purchaseAmount = 0.0f;

                    try {
                        // The fee check runs only when buying a new number, i.e. when the "number"
                        // argument is non-empty.
                        if (PurchaseFragment.this.getArguments() != null && PurchaseFragment.this.getArguments().getString("number") != null && PurchaseFragment.this.getArguments().getString("number").length() > 0) {
                            // have a new number
                            if (PurchaseFragment.this.getArguments().getString("sm") != null && PurchaseFragment.this.getArguments().getString("sm").matches("\\d+(?:\\.\\d+)?")) {
                                // Fees are parsed only when they match digits with an optional
                                // decimal part, such as "5" or "12.50". Anything else leaves the
                                // fee at 0.
                                setupFee = Float.parseFloat(PurchaseFragment.this.getArguments().getString("sm"));
                            }
                            if (PurchaseFragment.this.getArguments().getString("mm") != null && PurchaseFragment.this.getArguments().getString("mm").matches("\\d+(?:\\.\\d+)?")) {
                                monthlyFee = Float.parseFloat(PurchaseFragment.this.getArguments().getString("mm"));
                            }
                            if (PurchaseFragment.this.getArguments().getString("diff") != null && PurchaseFragment.this.getArguments().getString("diff").matches("\\d+(?:\\.\\d+)?")) {
                                // A positive "diff" replaces the setup plus monthly sum as the
                                // amount the purchase must reach.
                                calTotal = Float.parseFloat(PurchaseFragment.this.getArguments().getString("diff"));
                            }
                            // amount is the last part of the product id, e.g. com.peltevan.credit.20
                            purchaseAmount = Float.parseFloat(choosed_purchase.split("\\.", 4)[3]);
                            // Examples: with diff "25" and credit.20, 25 > 20 gives not enough.
                            // With no diff, sm "5", mm "10" and credit.10, 15 > 10 gives not
                            // enough, while credit.20 is enough.
                            if (calTotal > 0) { // not first purchase
                                if (calTotal > purchaseAmount) {
                                    moneyEnough = false;
                                }
                            } else { // first purchase add both amounts
                                if (setupFee + monthlyFee > purchaseAmount) {
                                    moneyEnough = false;
                                }
                            }

                        }
                    } catch (Exception e) {
                    }

                    // Any exception in the check above is swallowed, so if it is thrown before a
                    // comparison runs, moneyEnough stays true and the purchase is launched.
                    if (moneyEnough) { // enough money now purchase
                        // show wait while purchasing
                        mProgressView.setVisibility(View.VISIBLE);
                        // launch the IAB purchase flow
                        try {
                            // Request code 10001 and the Singleton global string are passed as the
                            // developer payload. verifyDeveloperPayload later compares against the
                            // same string, so it must not change between launch and callback.
                            mHelper.launchPurchaseFlow(getActivity(), choosed_purchase, 10001,
                                    mPurchaseFinishedListener, Singleton.getInstance().getGblStr());
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            complain("Error launching purchase flow. Another async operation in progress.", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            complain(getString(R.string.purchase_problem) + "\n\n" + e.getMessage(), false);
                        }
                        // close wait after launching the purchase
                        mProgressView.setVisibility(View.GONE);

                    } else { // no enough money notice user purchase with change options
                        //no enough money, notice the plan to ask user to launch purchase anyway
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        // The credit.100 product, the largest listed amount, gets the
                        // no_enough_buy_2 text; every other product gets no_enough_buy_1. The
                        // setup fee line appears only when it is above 0.
                        alertDialog.setTitle(getString(R.string.notice));
                        if (choosed_purchase.equals("com.peltevan.credit.100")) {
                            if (setupFee > 0) {
                                // getArguments() is non-null here because moneyEnough can only be
                                // false inside the branch that already checked "number".
                                alertDialog.setMessage(getString(R.string.phone_number) + ":" + PurchaseFragment.this.getArguments().getString("number") + "\n(" + getString(R.string.setup_fee) + ":$" + setupFee + " " + getString(R.string.monthly_fee) + ":$" + monthlyFee + ")\n\n" + getString(R.string.no_enough_buy_2));
                            } else {
                                alertDialog.setMessage(getString(R.string.phone_number) + ":" + PurchaseFragment.this.getArguments().getString("number") + "\n(" + getString(R.string.monthly_fee) + ":$" + monthlyFee + ")\n\n" + getString(R.string.no_enough_buy_2));
                            }
                        } else {
                            if (setupFee > 0) {
                                alertDialog.setMessage(getString(R.string.phone_number) + ":" + PurchaseFragment.this.getArguments().getString("number") + "\n(" + getString(R.string.setup_fee) + ":$" + setupFee + " " + getString(R.string.monthly_fee) + ":$" + monthlyFee + ")\n\n" + getString(R.string.no_enough_buy_1));
                            } else {
                                alertDialog.setMessage(getString(R.string.phone_number) + ":" + PurchaseFragment.this.getArguments().getString("number") + "\n(" + getString(R.string.monthly_fee) + ":$" + monthlyFee + ")\n\n" + getString(R.string.no_enough_buy_1));
                            }
                        }
                        // "Continue" launches the same purchase flow as the enough-money path,
                        // despite the shortfall.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_buy),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // show wait while purchasing
                                        mProgressView.setVisibility(View.VISIBLE);
                                        // keep purchase even money is not enough
                                        try {
                                            mHelper.launchPurchaseFlow(getActivity(), choosed_purchase, 10001,
                                                    mPurchaseFinishedListener, Singleton.getInstance().getGblStr());
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            complain("Error launching purchase flow. Another async operation in progress.", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            complain(getString(R.string.purchase_problem) + "\n\n" + e.getMessage(), false);
                                        }
                                        // close wait after launching the purchase
                                        mProgressView.setVisibility(View.GONE);

                                    }
                                });
                        // "Change amount" only dismisses. choosed_purchase stays set until another
                        // row is tapped.
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.change_amount),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        Button negbut = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negbut.setTextColor(Color.GRAY);
                    }
                }
            }
        });

        Button cancelButton = (Button) footer.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel leaves through the activity's back handling; onDestroy then disposes the
                // helper.
                getActivity().onBackPressed();
            }
        });

        // Covers a setup failure that finished before the view was built. A later failure is
        // reported when the buy button is pressed.
        if (mHelper == null) {
            if (mErrorMessage != null && !mErrorMessage.isEmpty()) {
                complain(getString(R.string.purchase_problem) + "\n\n" + mErrorMessage, false);
            } else {
                complain(getString(R.string.purchase_problem), false);
            }
        }

        return v;
    }

    /**
     * Builds a fresh MyNetwork for each report, since the consume listener calls this before
     * getObjectQ and execute. Setting getResponse routes the reply to getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("buy_android_credit", true, this.getActivity());
        myNetwork.getResponse = this;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Inventory callback from startSetup; it only consumes and shows no list of owned items.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // On failure nothing is consumed, and any owned credit stays unconsumed until the
                // next query.
                complain("Failed to query inventory: " + result, false);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // consume every owned credit purchase whose payload checks out
            for (Map.Entry<String, String> entry : MyObject.purchaseMap.entrySet()) {
                // Only product ids in purchaseMap are checked. An owned purchase whose payload
                // differs is skipped and stays owned.
                Purchase ownedPurchase = inventory.getPurchase(entry.getKey());
                if (ownedPurchase != null && verifyDeveloperPayload(ownedPurchase)) {
                    try {
                        // Each consume goes through mConsumeFinishedListener, which reports the
                        // purchase to the server just like a fresh buy.
                        mHelper.consumeAsync(ownedPurchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // A busy helper stops the loop, so the remaining products are not consumed
                        // in this pass.
                        complain(getString(R.string.purchase_progress_error), true);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        complain(getString(R.string.purchase_problem) + "\n\n" + e.getMessage(), false);
                    }
                }
            }

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Result of launchPurchaseFlow. Only a successful purchase with a matching payload moves
        // on to consumption.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            // A failed or cancelled purchase is only reported. Nothing is consumed or sent to the
            // server.
            if (result.isFailure()) {
                complain("Error purchasing: " + result, false);
                return;
            }
            // The payload must equal the Singleton global string passed at launch, or the purchase
            // is neither consumed nor reported.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.", false);
                return;
            }

            // Consuming is what triggers the server report in mConsumeFinishedListener.
            try {
                // consume the purchase
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error consuming credit. Another async operation in progress.", true);
            } catch (Exception e) {
                e.printStackTrace();
                complain(getString(R.string.purchase_problem) + "\n\n" + e.getMessage(), false);
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Called for both fresh and leftover purchases. It sends the server request only when
        // consumption succeeded.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // once consumed, report the purchase to the server
            if (result.isSuccess()) {
                // executeServerReq must run before getObjectQ and execute below, since it creates
                // the myNetwork they use.
                Log.d(TAG, "Consumption successful. Provisioning." + purchase.getSku() + ":" + result.toString());
                executeServerReq();
                JSONObject requestData = new JSONObject();
                try {
                    // get all purchase info from purchase and append to request
                    requestData.put("product_id", purchase.getSku());
                    requestData.put("transaction_id", purchase.getOrderId());
                    // purchaseTime and purchaseState are sent as the helper returns them, with no
                    // conversion.
                    requestData.put("timestamp", purchase.getPurchaseTime());
                    requestData.put("payload", purchase.getDeveloperPayload());
                    requestData.put("token", purchase.getToken());
                    requestData.put("state", purchase.getPurchaseState());
                    // get region code
                    String regionCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry();
                    requestData.put("regioncode", regionCode);

                    // check if do have a new number
                    try {
                        // New-number arguments are copied verbatim. Putting a null value into an
                        // org.json object removes the key, so missing arguments are simply absent
                        // from the request.
                        if (PurchaseFragment.this.getArguments() != null && PurchaseFragment.this.getArguments().getString("number") != null && PurchaseFragment.this.getArguments().getString("number").length() > 0) {
                            requestData.put("number", PurchaseFragment.this.getArguments().getString("number"));
                            requestData.put("iso2", PurchaseFragment.this.getArguments().getString("iso2"));
                            requestData.put("area_code", PurchaseFragment.this.getArguments().getString("area_code"));
                            requestData.put("area_name", PurchaseFragment.this.getArguments().getString("area_name"));
                            requestData.put("from", PurchaseFragment.this.getArguments().getString("from"));
                            requestData.put("sm", PurchaseFragment.this.getArguments().getString("sm"));
                            requestData.put("mm", PurchaseFragment.this.getArguments().getString("mm"));
                        }
                    } catch (Exception e) {
                    }

                    // Sent as "PelteVan/" plus the versionName. If the package lookup fails, the
                    // field is omitted.
                    try {
                        // The version lookup has its own catch, so a failure drops only the
                        // "device" field and keeps the rest of the request.
                        String v = "PelteVan/" + getActivity().getPackageManager()
                                .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                        requestData.put("device", v);
                    } catch (Exception e) {
                    }
                } catch (JSONException e) {
                    // A JSONException stops filling at that field, but the partly built request is
                    // still sent below.
                    e.printStackTrace();
                }

                // The request runs asynchronously; its reply arrives in getData.
                myNetwork.getObjectQ(requestData);
                myNetwork.execute();
            } else {
                // On a failed consume the purchase stays owned, and the next inventory query
                // retries consuming it.
                complain("Error while consuming: " + result, false);
            }
            // close wait first
            mProgressView.setVisibility(View.GONE);
            // The spinner is hidden here whether or not the consume succeeded.
            Log.d(TAG, "End consumption flow.");

        }
    };

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // A purchase is accepted only when its payload equals the current Singleton global string,
        // the value passed at launch.
        String payload = p.getDeveloperPayload();

        if (payload.equals(Singleton.getInstance().getGblStr())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a one-button dialog. With retry true, the wait_try_again text is appended to the
     * message. It always hides the spinner, so callers need not hide it themselves.
     */
    void complain(String message, Boolean retry) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        if (retry) {
            bld.setMessage(message + getString(R.string.wait_try_again));
        } else {
            bld.setMessage(message);
        }

        // A null listener on the neutral button just dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
        // close wait first
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Receives the MyNetwork reply. "success" 0 shows the server's error_message; any other value
     * leads to handling by host activity. getInt and getString throw JSONException for a missing
     * key, which ends the method in the catch with no dialog.
     */
    @Override
    public Void getData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int respon = json.getInt("success");
            Integer successCode = Integer.valueOf(respon);

            if (successCode == 0) { // General errors
                Log.d(TAG, json.getString("error_message"));
                complain("Error Message: ," + json.getString("error_message") + getString(R.string.try_again), false);
            } else {
                try {
                    // Waits two seconds before acting on a successful reply. An interruption is
                    // ignored and handling goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }

                // TabHomeActivity hosts a signed-in purchase. It shows the new number if one came
                // back, otherwise the purchase_return text, then goes back through onBackAll.
                if (getActivity() instanceof TabHomeActivity) {
                    if (json.getString("number") != null && json.getString("number").length() > 0) {
                        // the user had purchased a new number noticed that to user
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.phone_number) + ": " + json.getString("number"));
                        alertDialog.setMessage(getString(R.string.new_phone_number_notice));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        //set new_number to yes
                        SharedPreferences sharedPref = getContext().getSharedPreferences("new_number_notice", Context.MODE_PRIVATE);
                        // "new_number" = "yes" in the "new_number_notice" preferences marks that a
                        // new number was bought. commit writes it synchronously before navigation.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("new_number", "yes");
                        editor.commit();

                    } else {
                        complain(getString(R.string.purchase_return), false);
                    }
                    // return to all number page
                    ((TabHomeActivity) getActivity()).onBackAll();
                } else if (getActivity() instanceof UserActivity) {
                    // UserActivity hosts the first purchase at sign-up. Only a "Completed" payment
                    // stores the account and opens TabHomeActivity.
                    if (json.getString("payment_status").equals("Completed")) {
                        // generate the local data file
                        Singleton.getInstance().setGblStr(json.getString("email"));
                        // The global string set here is the value later used as the developer
                        // payload and in verifyDeveloperPayload.
                        Singleton.getInstance().setRegStr(json.getString("regioncode"));
                        SharedPreferences sharedPref = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("username", json.getString("email"));
                        // Stores the email as "username" and MyObject.GenKey(email) as "tdata" in
                        // the private keys preferences.
                        editor.putString("tdata", MyObject.GenKey(json.getString("email")));
                        editor.commit();
                        // start the TabHome Activity and finish the UserActivity
                        Intent intent = new Intent(getActivity(), TabHomeActivity.class);
                        // Email, username and password from the reply are passed as extras to
                        // TabHomeActivity.
                        intent.putExtra("com.peltevan.mylogin.EMAIL", json.getString("email"));
                        intent.putExtra("com.peltevan.mylogin.USERNAME", json.getString("username"));
                        intent.putExtra("com.peltevan.mylogin.PASSWORD", json.getString("password"));
                        if (json.getString("number") != null && json.getString("number").length() > 0) {
                            // data has a new number too, update the notice code
                            intent.putExtra("number", json.getString("number"));
                            //set new_number to yes
                            SharedPreferences sharedPref1 = getContext().getSharedPreferences("new_number_notice", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor1 = sharedPref1.edit();
                            editor1.putString("new_number", "yes");
                            editor1.commit();
                        }
                        // The sign-up activity is finished and TabHomeActivity started, so back
                        // does not return to sign-up.
                        getActivity().finish();
                        startActivity(intent);

                    } else {
                        // An incomplete first payment shows first_time_purchase and returns
                        // through UserActivity.onBackAll.
                        complain(getString(R.string.first_time_purchase), false);
                        ((UserActivity) getActivity()).onBackAll();
                    }

                }
            }

        } catch (JSONException e) {
            // Malformed or incomplete replies are only printed; the user sees no dialog.
            e.printStackTrace();
        }
        // Void return required by GetResponse; the value is always null.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // disposeWhenFinished lets a running async operation end before release. Nulling mHelper
        // makes any later callback return at its null check.
        if (mHelper != null) mHelper.disposeWhenFinished();
        mHelper = null;
    }

}
