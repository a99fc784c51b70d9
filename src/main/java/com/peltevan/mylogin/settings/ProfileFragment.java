/*
 * Shows a profile screen where the signed-in user can set up an email, replace a placeholder
 * email, change the password or change the email, and, inside UserActivity, remove the account.
 * onCreateView reads the stored email from Singleton.getGblStr and picks one of three modes. The
 * mode is kept in the type field and decides which input lines are visible; tapping the email text
 * switches to a fourth mode. The save button validates the inputs for the current type and asks
 * for confirmation. It then calls executeServerReq to build a MyNetwork request, which it fills
 * and executes. getData handles the JSON reply: it shows server errors, or on success clears saved
 * values and restarts at LoginActivity.
 */
package com.peltevan.mylogin.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.KeypadFragment;
import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so this fragment can be set as a MyNetwork request's GetResponse, whose
 * getData below parses the reply; the mode and the request live in the fields below.
 */
public class ProfileFragment extends Fragment implements GetResponse {

    /**
     * Creates the fragment and attaches the bundle as its arguments only when one is given; with
     * null the arguments stay unset.
     */
    public static ProfileFragment newInstance(Bundle bundle){
        ProfileFragment myFragment = new ProfileFragment();
        if(bundle != null) {
            myFragment.setArguments(bundle);
        }

        return myFragment;
    }

    /**
     * Log tag used when getData logs a server error message; its text is TabHomeActivity's simple
     * name, not this class's.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private Switch voice_mail;
    /**
     * Rows whose visibility is switched per mode; INVISIBLE rather than GONE keeps their space in
     * the layout.
     */
    private LinearLayout newEmailLine , newEmailText;
    private LinearLayout currentPasswordLine, newPasswordLine, newPasswordRepeatLine;
    private EditText newEmail, currentPassword, newPassword, newPasswordRepeat;
    private View view;
    /**
     * Created anew by executeServerReq for each request; it stays null until a confirm button is
     * pressed, so getObjectQ and execute must always follow executeServerReq.
     */
    private MyNetwork myNetwork;
    /**
     * Mode string: no_email, fake_email, pass_change or email_change. It is set in onCreateView
     * and by the email text's click handler. The save handler reads it to pick the checks and
     * payload, and getData reads it to decide what to store.
     */
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The title is set on the host activity each time the view is created.
        getActivity().setTitle(getString(R.string.profile_change));

        TextView current_email = view.findViewById(R.id.current_email);
        TextView bottom_info = view.findViewById(R.id.footer_desc);
        newEmailLine = view.findViewById(R.id.new_email_line);
        newEmailText = view.findViewById(R.id.new_email_text);
        currentPasswordLine = view.findViewById(R.id.line_current_password);
        newPasswordLine = view.findViewById(R.id.line_new_password);
        newPasswordRepeatLine =view.findViewById(R.id.line_new_password_repeat);

        newEmail = view.findViewById(R.id.new_email);
        currentPassword = view.findViewById(R.id.current_password);
        newPassword = view.findViewById(R.id.new_password);
        newPasswordRepeat = view.findViewById(R.id.new_password_repeat);



        // A null or "Unknown" stored email means no email is set yet; getData writes "Unknown"
        // back after removing the account and after a password change.
        if(Singleton.getInstance().getGblStr() == null || Singleton.getInstance().getGblStr().equals("Unknown")) {  //no email setup yet
            current_email.setText(getString(R.string.no_setup_yet));
            type = "no_email";

            // No current password is asked for in this mode; the save handler sends only the new
            // email and the new password.
            newEmailLine.setVisibility(View.VISIBLE);
            newEmailText.setVisibility(View.INVISIBLE);
            currentPasswordLine.setVisibility(View.INVISIBLE);
            newPasswordLine.setVisibility(View.VISIBLE);
            newPasswordRepeatLine.setVisibility(View.VISIBLE);
            newEmail.requestFocus();
        }
        else if(Singleton.getInstance().getGblStr().length() == 19 && Singleton.getInstance().getGblStr().substring(Singleton.getInstance().getGblStr().length() - 10).equals("vx.example")) {  //fake email
            type = "fake_email";
            SpannableString s = new SpannableString(getString(R.string.fake_email_desc));
            // Bolds the whole placeholder notice, from index 0 to its length.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            bottom_info.setText(s);
            bottom_info.setVisibility(View.VISIBLE);
            current_email.setText(Singleton.getInstance().getGblStr());

            newEmailLine.setVisibility(View.VISIBLE);
            newEmailText.setVisibility(View.INVISIBLE);
            currentPasswordLine.setVisibility(View.INVISIBLE);
            newPasswordLine.setVisibility(View.VISIBLE);
            newPasswordRepeatLine.setVisibility(View.VISIBLE);
            newEmail.requestFocus();
        }
        else {
            // Any other stored email is treated as real, including a vx.example address of another
            // length. The user must enter the current password, and newEmailText offers the switch
            // to email_change.
            type = "pass_change";
            current_email.setText(Singleton.getInstance().getGblStr());

            newEmailLine.setVisibility(View.INVISIBLE);
            newEmailText.setVisibility(View.VISIBLE);
            currentPasswordLine.setVisibility(View.VISIBLE);
            newPasswordLine.setVisibility(View.VISIBLE);
            newPasswordRepeatLine.setVisibility(View.VISIBLE);
            currentPassword.requestFocus();

            // Account removal is offered only in this mode and only when the host activity is a
            // UserActivity.
            if(getActivity() instanceof UserActivity) {
                bottom_info.setText(getString(R.string.remove_user));
                bottom_info.setVisibility(View.VISIBLE);
                bottom_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.setTitle(getString(R.string.notice));
                        alert.setMessage(getString(R.string.remove_user_confirm));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_remove),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removal sends no JSON body, since getObjectQ gets null;
                                        // getData recognises its success by a remove key in the
                                        // reply.
                                        executeServerReq("removeaccount");
                                        myNetwork.getObjectQ(null);
                                        myNetwork.execute();
                                    }
                                });

                        // An empty listener is enough here, as AlertDialog closes itself after a
                        // button click.
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.go_back),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alert.show();
                        // getButton returns null until the dialog is shown, so recolouring the
                        // negative button must come after show().
                        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setTextColor(Color.GRAY);
                    }
                });
            }
        }

        //email_change
        newEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newEmailText is visible only in the pass_change layout, and an INVISIBLE view
                // takes no clicks, so this switch starts from pass_change. The current password
                // line stays visible while the new password lines are hidden, because email_change
                // sends the current password.
                newEmailLine.setVisibility(View.VISIBLE);
                newEmailText.setVisibility(View.INVISIBLE);
                newPasswordLine.setVisibility(View.INVISIBLE);
                newPasswordRepeatLine.setVisibility(View.INVISIBLE);
                type = "email_change";
                newEmail.requestFocus();
            }
        });

        Button btnRegister = view.findViewById(R.id.btn_save);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are read once when Save is pressed; the confirm listeners
                // capture these locals, so edits made while a dialog is open are not sent.
                String str_newEmail = newEmail.getText().toString();
                String str_currentPassword = currentPassword.getText().toString();
                String str_newPassword = newPassword.getText().toString();
                String str_newPasswordRepeat = newPasswordRepeat.getText().toString();

                // While KeypadFragment.currentCall is non-null, nothing is validated or sent; only
                // a warning toast appears.
                if(KeypadFragment.currentCall != null)
                    Toast.makeText(getActivity(), getString(R.string.profile_change_warning), Toast.LENGTH_LONG).show();
                else if(type.equals("no_email")) {
                    // Checks run in order and stop at the first failure, which gets the error icon
                    // and focus. For example, a valid email with password abc123 and repeat abc124
                    // passes the first four checks and fails the match check.
                    if (TextUtils.isEmpty(str_newEmail) || !isEmailValid(str_newEmail)) {
                        newEmail.setError(getString(R.string.no_email_valid));
                        newEmail.requestFocus();
                    } else if(str_newEmail.length() >= 10 && str_newEmail.substring(str_newEmail.length() - 10).equals("vx.example")) {
                        newEmail.setError(getString(R.string.domain_not_allowed));
                        newEmail.requestFocus();
                    }
                    else if (TextUtils.isEmpty(str_newPassword) || !isPasswordValid(str_newPassword)) {
                        newPassword.setError(getString(R.string.new_password_check));
                        newPassword.requestFocus();
                    } else if (TextUtils.isEmpty(str_newPasswordRepeat) || !isPasswordValid(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_check));
                        newPasswordRepeat.requestFocus();
                    } else if (!str_newPassword.equals(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_match));
                        newPasswordRepeat.requestFocus();
                    }
                    else {
                        // The dialog only confirms; the request is built in its positive listener,
                        // so cancelling leaves myNetwork untouched.
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.setTitle(getString(R.string.register_confirm));
                        alert.setMessage(getString(R.string.email_logout_login));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_register),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // executeServerReq must run first, since it replaces
                                        // myNetwork, which getObjectQ and execute below then use.
                                        executeServerReq("changeprofile");

                                        // The payload carries type (no_email here), the new email
                                        // and the new password; there is no current password in
                                        // this mode.
                                        JSONObject jobj = new JSONObject();
                                        try {
                                            jobj.put("type", type);
                                            jobj.put("newemail", str_newEmail);
                                            jobj.put("password", str_newPassword);
                                            // The version lookup sits in its own catch-all, so a
                                            // failure there only drops the device key and the
                                            // request is still sent.
                                            try {
                                                String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                                                jobj.put("device", "PelteVan/" + version);
                                            }catch(Exception e){};
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(jobj);
                                        myNetwork.execute();
                                    }
                                });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel Setup",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setTextColor(Color.GRAY);
                    }
                }
                else if(type.equals("fake_email")) {
                    if (TextUtils.isEmpty(str_newEmail) || !isEmailValid(str_newEmail)) {
                        newEmail.setError(getString(R.string.no_email_valid));
                        newEmail.requestFocus();
                    } else if(str_newEmail.length() >= 10 && str_newEmail.substring(str_newEmail.length() - 10).equals("vx.example")) {
                        newEmail.setError(getString(R.string.domain_not_allowed));
                        newEmail.requestFocus();
                    }
                    else if (TextUtils.isEmpty(str_newPassword) || !isPasswordValid(str_newPassword)) {
                        newPassword.setError(getString(R.string.new_password_check));
                        newPassword.requestFocus();
                    } else if (TextUtils.isEmpty(str_newPasswordRepeat) || !isPasswordValid(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_check));
                        newPasswordRepeat.requestFocus();
                    } else if (!str_newPassword.equals(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_match));
                        newPasswordRepeat.requestFocus();
                    }
                    else {
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.setTitle(getString(R.string.setup_confirmation));
                        alert.setMessage(getString(R.string.email_logout_login));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_setup),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // As in the no_email branch, myNetwork must be rebuilt
                                        // before the payload is attached and executed.
                                        executeServerReq("changeprofile");

                                        JSONObject jobj = new JSONObject();
                                        try {
                                            jobj.put("type", type);
                                            jobj.put("newemail", str_newEmail);
                                            jobj.put("password", str_newPassword);
                                            try {
                                                String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                                                jobj.put("device", "PelteVan/" + version);
                                            }catch(Exception e){};
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(jobj);
                                        myNetwork.execute();
                                    }
                                });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_setup),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setTextColor(Color.GRAY);
                    }
                }
                else if(type.equals("pass_change")) {
                    // The current password must pass the same 6-15 character rule as a new one
                    // before anything is sent.
                    if (TextUtils.isEmpty(str_currentPassword) || !isPasswordValid(str_currentPassword)) {
                        currentPassword.setError(getString(R.string.current_password_check));
                        currentPassword.requestFocus();
                    } else if (TextUtils.isEmpty(str_newPassword) || !isPasswordValid(str_newPassword)) {
                        newPassword.setError(getString(R.string.new_password_check));
                        newPassword.requestFocus();
                    } else if (TextUtils.isEmpty(str_newPasswordRepeat) || !isPasswordValid(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_check));
                        newPasswordRepeat.requestFocus();
                    } else if (!str_newPassword.equals(str_newPasswordRepeat)) {
                        newPasswordRepeat.setError(getString(R.string.new_password_repeat_match));
                        newPasswordRepeat.requestFocus();
                    }
                    else {
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.setTitle(getString(R.string.password_change_confirmation));
                        alert.setMessage(getString(R.string.email_logout_login));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_change_password),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Password change sends oldpassword and password but no
                                        // email. When the reply has an email key, getData then
                                        // leaves the saved username as it is and clears tdata.
                                        executeServerReq("changeprofile");

                                        JSONObject jobj = new JSONObject();
                                        try {
                                            jobj.put("type", type);
                                            jobj.put("oldpassword", str_currentPassword);
                                            jobj.put("password", str_newPassword);
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(jobj);
                                        myNetwork.execute();
                                    }
                                });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_change),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setTextColor(Color.GRAY);
                    }
                }
                else if (type.equals("email_change")) {
                    // The order differs here: email format first, then the current password, then
                    // the vx.example domain. An invalid password is therefore reported before a
                    // refused domain.
                    if (TextUtils.isEmpty(str_newEmail) || !isEmailValid(str_newEmail)) {
                        newEmail.setError(getString(R.string.no_email_valid));
                        newEmail.requestFocus();
                    } else if (TextUtils.isEmpty(str_currentPassword) || !isPasswordValid(str_currentPassword)) {
                        currentPassword.setError(getString(R.string.current_password_check));
                        currentPassword.requestFocus();
                    } else if(str_newEmail.length() >= 10 && str_newEmail.substring(str_newEmail.length() - 10).equals("vx.example")) {
                        newEmail.setError(getString(R.string.domain_not_allowed));
                        newEmail.requestFocus();
                    }
                    else {
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.setTitle(getString(R.string.change_email_confirmation));
                        alert.setMessage(getString(R.string.email_logout_login));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_change_email),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeServerReq("changeprofile");

                                        // The current password travels under the password key, the
                                        // same key that carries the new password in the other
                                        // modes.
                                        JSONObject jobj = new JSONObject();
                                        try {
                                            jobj.put("type", type);
                                            jobj.put("newemail", str_newEmail);
                                            jobj.put("password", str_currentPassword);
                                        }catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        myNetwork.getObjectQ(jobj);
                                        myNetwork.execute();
                                    }
                                });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_change),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setTextColor(Color.GRAY);
                    }

                }
            }
        });

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hands over to the activity's back handling, and any typed input is left
                // unsent.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    private boolean isEmailValid(String userEmail) {
        // The isEmpty guard returns false for null or empty input before the Android email pattern
        // is matched against the whole string.
        return ((!TextUtils.isEmpty(userEmail)) && (Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()));
    }

    // 6-15 letters and digits, at least one of each
    private boolean isPasswordValid(String pass) {
        // Two lookaheads require a letter and a digit anywhere, then the character class limits
        // every character. abc123 passes, abcdef fails (no digit), abc_12 fails (underscore), and
        // any 16-character string fails on length.
        final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,15}$";
        return pass.matches(PASSWORD_PATTERN);
    }

    /**
     * Prepares a request but does not send it. It builds a MyNetwork for reqType with the flag
     * true and the host activity, and makes this fragment its GetResponse. Callers then pass a
     * JSON object, or null, to getObjectQ and call execute.
     */
    public void executeServerReq(String reqType) {
        myNetwork = new MyNetwork(reqType, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String jstr) {

        try {
            JSONObject jobj = new JSONObject(jstr);

            int success = jobj.getInt("success");
            // Server reported a failure
            if (success == 0) {
                // The server's error_message is logged and then shown to the user unchanged.
                Log.d(TAG, jobj.getString("error_message"));

                Toast.makeText(getActivity(), jobj.getString("error_message"), Toast.LENGTH_LONG).show();
            }
            else if (jobj.has("remove")) {
                // Resets the in-memory values and empties the saved username and tdata, so no
                // earlier login values remain after removal.
                Singleton.getInstance().setGblStr("Unknown");
                Singleton.getInstance().setRegStr("");
                SharedPreferences prefs = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", "");
                editor.putString("tdata", "");
                // commit writes synchronously, so the preferences are stored before the activity
                // finishes and LoginActivity starts.
                editor.commit();
                getActivity().finish();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                // The toast uses the application context, which stays valid after finish() on the
                // host activity.
                Toast.makeText(MyApplication.getContext(), getString(R.string.remove_user_done), Toast.LENGTH_LONG).show();
            }
            else if (jobj.has("email")) {
                // Starts from the same reset as removal. Only email-related modes then store the
                // returned email as the saved username and the Singleton value. In pass_change the
                // saved username is kept and Singleton stays at "Unknown".
                Singleton.getInstance().setGblStr("Unknown");
                Singleton.getInstance().setRegStr("");
                SharedPreferences prefs = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if(type.equals("no_email") || type.equals("fake_email") || type.equals("email_change")) {
                    editor.putString("username", (jobj.getString("email")));
                    Singleton.getInstance().setGblStr(jobj.getString("email"));
                }
                // tdata is emptied in every mode, and the user is always sent back to
                // LoginActivity.
                editor.putString("tdata", "");
                editor.commit();
                getActivity().finish();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Void return type admits only null.
        return null;
    }

}
