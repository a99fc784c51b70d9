package com.peltevan.mylogin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. With a stored username and tdata it signs in at once with "autologin"; otherwise
 * the email and password form sends "login". An active account opens TabHomeActivity, an account
 * without service opens UserActivity.
 */
public class LoginActivity extends LocalizationActivity implements GetResponse {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private EditText email;
    private EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LanguageFragment leaves the chosen language key here before the app restarts through
        // this screen. The library keeps locales, so "zh-Hant" is kept as "zh_TW".
        SharedPreferences languagePref = getSharedPreferences("pref_language", MODE_PRIVATE);
        String language = languagePref.getString("switch_language", "");
        if (!language.isEmpty()) {
            languagePref.edit().remove("switch_language").commit();
            if (language.equals("zh-Hant")) language = "zh_TW";
            if (!language.equals(languagePref.getString("key_language", ""))) {
                // setLanguage recreates this activity, and the new one carries on.
                setLanguage(language);
                return;
            }
        }

        setContentView(R.layout.activity_login);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is refused and no request is sent.
                if (TextUtils.isEmpty(email.getText().toString())) {
                    email.setError(getString(R.string.error_field_required));
                    email.requestFocus();
                } else if (TextUtils.isEmpty(password.getText().toString())) {
                    password.setError(getString(R.string.error_field_required));
                    password.requestFocus();
                } else {
                    executeServerReq("login");
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("email", email.getText().toString());
                        jobj.put("password", password.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myNetwork.getObjectQ(jobj);
                    myNetwork.execute();
                }
            }
        });

        Button btn_no_account = (Button) findViewById(R.id.btn_no_account);
        btn_no_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserActivity.class));
                finish();
            }
        });

        Button btn_check_rate = (Button) findViewById(R.id.btn_check_rate);
        btn_check_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContainer("check_rate");
            }
        });

        Button btn_forgot_password = (Button) findViewById(R.id.btn_forgot_password);
        btn_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContainer("forgot_password");
            }
        });

        Button btn_privacy = (Button) findViewById(R.id.btn_privacy);
        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContainer("privacy");
            }
        });

        // Stay signed in: the stored email and its key log in without the form.
        SharedPreferences sharedPreferences = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE);
        String userName = sharedPreferences.getString("username", "");
        String tdata = sharedPreferences.getString("tdata", "");
        if (!userName.isEmpty() && !tdata.isEmpty()) {
            executeServerReq("autologin");
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("username", userName);
                jobj.put("tdata", tdata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            myNetwork.getObjectQ(jobj);
            myNetwork.execute();
        }
    }

    private void openContainer(String fragment) {
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtra("fragment", fragment);
        startActivity(intent);
    }

    public void executeServerReq(String service) {
        myNetwork = new MyNetwork(service, true, this);
        myNetwork.getResponse = this;
    }

    /**
     * "login" and "autologin" are answered alike. Success 1 opens the home screen with the SIP
     * account, success 2 the new-user screen with the account's status; both keep the email and
     * its key for the next start. Success 0 shows error_message.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject response = new JSONObject(result);
            int success = response.getInt("success");
            if (success == 0) {
                Log.d(TAG, response.getString("error_message"));
                Toast.makeText(this, response.getString("error_message"), Toast.LENGTH_LONG).show();
            } else if (success == 1 || success == 2) {
                Singleton.getInstance().setGblStr(response.getString("email"));
                SharedPreferences.Editor editor = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).edit();
                editor.putString("username", response.getString("email"));
                // tdata is derived from the email, as PurchaseFragment stores it.
                editor.putString("tdata", MyObject.GenKey(response.getString("email")));
                editor.commit();

                Intent intent;
                if (success == 1) {
                    Singleton.getInstance().setRegStr(response.getString("regioncode"));
                    intent = new Intent(this, TabHomeActivity.class);
                    intent.putExtra(MyObject.EXTRA_EMAIL, response.getString("email"));
                    intent.putExtra(MyObject.EXTRA_USERNAME, response.getString("username"));
                    intent.putExtra(MyObject.EXTRA_PASSWORD, response.getString("password"));
                } else {
                    intent = new Intent(this, UserActivity.class);
                    intent.putExtra("VALUE", response.getString("status"));
                }
                startActivity(intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
