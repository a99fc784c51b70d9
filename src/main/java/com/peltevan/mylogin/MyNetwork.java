/*
 * AsyncTask that POSTs a signed parameter set to the API and hands the response body to
 * getResponse on the UI thread. onPreExecute optionally shows a blocking progress dialog.
 * doInBackground builds username, time, sign and language fields, merges any object given through
 * getObjectQ, and reads the body from the success or error stream. onPostExecute dismisses the
 * dialog and delivers the body. Callers must set getResponse, and call getObjectQ if needed,
 * before execute.
 */
package com.peltevan.mylogin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class MyNetwork extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "MyNetwork";
    /**
     * Stays null unless getObjectQ receives a non-empty object.
     */
    JSONObject jsonObject = null;
    Activity activity;
    /**
     * Delivered unchanged to the callback if the request fails before the body is read.
     */
    String response = "{\"success\":\"0\",\"error_message\":\"Sorry something went wrong try1 again\"}";
    public GetResponse getResponse = null;
    HttpURLConnection urlConnection = null;
    String urlString;
    private ProgressDialog progressDialog;
    boolean showDialog = true;

    /**
     * The relative path is appended to the base address; for example "login" is appended directly
     * after the trailing slash.
     */
    public MyNetwork(String url, boolean showDialog, Activity ctx) {
        this.urlString = apiUrl() + url;
        this.showDialog = showDialog;
        this.activity = ctx;
    }

    /** The API address; the system property "mylogin.api" points it elsewhere. */
    public static String apiUrl() {
        // The default is used whenever the property is unset.
        return System.getProperty("mylogin.api", "https://api.voip-provider.example/apiv6/");
    }

    public void getObjectQ(JSONObject jsonObject) {
        // A null or empty argument keeps any object set earlier.
        if (jsonObject != null && jsonObject.length() != 0) {
            this.jsonObject = jsonObject;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showDialog) {
            // The dialog is only shown while the activity is alive; otherwise progressDialog stays
            // null.
            if (activity != null && !activity.isDestroyed()) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Wait..");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }


    @Override
    protected Void doInBackground(Void... params) {

        String username = Singleton.getInstance().getGblStr();

        // A missing or "Unknown" global username is replaced with a fixed placeholder before
        // signing.
        if(TextUtils.isEmpty(username) || username.equals("Unknown")){
            username = "unknown@unknown.com";
        }

        String lc = MyApplication.getContext().getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("key_language", "");


        // Converts Android language codes to the API's tags, e.g. "zh_TW" to "zh-Hant" and the
        // legacy Indonesian code "in" to "id"; other codes, and the empty default, pass through
        // unchanged.
        if (lc.equals("zh_TW")) {
            lc = "zh-Hant";
        } else if (lc.equals("zh")) {
            lc = "zh-Hans";
        } else if (lc.equals("pt")) {
            lc = "pt-PT";
        } else if (lc.equals("in")) {
            lc = "id";
        }

        try {

            JSONObject postData = new JSONObject();
            String postParams = "";
            if (jsonObject != null) {
                if (jsonObject.has("username")) {
                    // A caller-supplied username replaces the global one, and must be applied
                    // before sign is computed.
                    username = jsonObject.getString("username");
                }

                String time = MyObject.getCurrentTimezoneOffset();
                // The signature covers the time value followed by the final username.
                String sign = MyObject.GenKey(time + username);
                postData.put("username", username);
                postData.put("time", time);
                postData.put("sign", sign);

                postData.put("lc", lc);

                // The caller's fields are merged into the signed base fields before encoding.
                postParams = MyObject.buildPostParameters(MyObject.merge(postData, jsonObject));
            } else {
                String time = MyObject.getCurrentTimezoneOffset();
                String sign = MyObject.GenKey(time + username);
                postData.put("username", username);
                postData.put("time", time);
                postData.put("sign", sign);
                postData.put("lc", lc);
                postParams = MyObject.buildPostParameters(postData);
            }



            urlConnection = (HttpURLConnection) MyObject.makeRequest("POST", urlString, null, "application/json", postParams);

            InputStream in;


            // Statuses below 400 are read from the normal stream and others from the error stream;
            // e.g. a 404 body still reaches the callback.
            if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }

            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));

            // Lines are joined with no separator.
            response = "";
            String s = buffer.readLine();


            while(s != null) {
                response = response + s;
                s = buffer.readLine();
            }


        } catch (Exception e) {
        } finally {
            // The connection is released whether or not reading succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (showDialog) {
            if (activity != null && !activity.isDestroyed()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
        }

        if (response != null) {
            // getResponse must have been set before execute.
            getResponse.getData(response);
        } else {
            Toast.makeText(activity, MyApplication.getResourses().getString(R.string.unable_reach_server), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCancelled() {
        // After cancellation AsyncTask skips onPostExecute, so only the dialog is dismissed and
        // the callback is never called.
        if (showDialog) {
            if (activity != null && !activity.isDestroyed()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
        }
    }

}
