/*
 * Collects an email, sends it as a "forgot_password" request through MyNetwork and reports the
 * reply: a refusal as a toast, anything else in a dialog whose OK goes back. The fragment
 * registers itself as the request's getResponse, which is how the reply reaches getData. Go back
 * and the dialog's OK both leave through the activity's back handling.
 */
package com.peltevan.mylogin.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to reset the password of the account with the typed email, and shows its
 * answer.
 */
public class ForgotpasswordFragment extends Fragment implements GetResponse {
    private static final String TAG = "ForgotpasswordFragment";
    private MyNetwork myNetwork;
    private EditText email;

    public ForgotpasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity's title is set every time the view is built, not once per fragment.
        getActivity().setTitle(getString(R.string.forgot_password));
        View view = inflater.inflate(R.layout.fragment_forgotpassword, container, false);

        TextView desc = (TextView) view.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.forgot_password_desc));

        email = (EditText) view.findViewById(R.id.email);

        Button btn_save = (Button) view.findViewById(R.id.btn_save);
        // Both button labels are set in code, so they replace whatever text the layout gives them.
        btn_save.setText(getString(R.string.send));
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is refused and no request is sent.
                if (TextUtils.isEmpty(email.getText().toString())) {
                    email.setError(getString(R.string.error_field_required));
                    email.requestFocus();
                    return;
                }
                // A new MyNetwork is made on every tap, so two taps send two separate requests.
                myNetwork = new MyNetwork("forgot_password", true, getActivity());
                // The handler is set before execute, so the reply has a receiver when it arrives.
                myNetwork.getResponse = ForgotpasswordFragment.this;
                JSONObject my_obj = new JSONObject();
                try {
                    my_obj.put("email", email.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(my_obj);
                myNetwork.execute();
            }
        });

        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText(getString(R.string.go_back));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Success 0 toasts error_message. Any other reply shows its message in a dialog; OK leaves the
     * screen.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject my_obj = new JSONObject(result);
            if (my_obj.getInt("success") == 0) {
                Log.d(TAG, my_obj.getString("error_message"));
                Toast.makeText(getActivity(), my_obj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // The dialog is built on the hosting activity, so the fragment must still be
                // attached when the reply comes back.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.forgot_password));
                // A reply without "message" throws here, and the dialog is not shown.
                alertDialog.setMessage(my_obj.getString("message"));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        });
                alertDialog.show();
            }
        } catch (JSONException e) {
            // Text that is not JSON, or that lacks "success", ends here: it is printed and nothing
            // is shown.
            e.printStackTrace();
        }
        return null;
    }
}
