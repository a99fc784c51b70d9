/*
 * Scans a QR code with the camera and, once the user confirms, sends the decoded text to the
 * server. onCreateView sets up a CodeScanner on the scanner view, and its decode callback shows a
 * confirmation dialog on the UI thread. Choosing yes calls executeServerReq to create a MyNetwork
 * for "update_qrcode", then sends the text under "code". onResume and onPause start and release
 * the camera preview while the screen is in front. getData shows either the server's error or a
 * success message, then leaves by back navigation or by onBackAll.
 */
package com.peltevan.mylogin.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    /**
     * Created in onCreateView; onResume and onPause use it, so they rely on the view having been
     * created first.
     */
    private CodeScanner mCodeScanner;

    public ScanFragment(){}

    public static ScanFragment newInstance(Bundle bundle){
        ScanFragment fragment = new ScanFragment();
        if(bundle != null){
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        getActivity().setTitle(getString(R.string.scan_to_login));

        //message
        TextView fd = view.findViewById(R.id.footer_desc);
        // The two description strings are separated by blank lines, with trailing space below
        // them.
        fd.setText(getString(R.string.scan_desc_1)+"\n\n"+getString(R.string.scan_desc_2)+"\n\n");

        // set scanner
        CodeScannerView scannerView = (CodeScannerView)view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(getContext(), scannerView);
        // The decode callback is not assumed to run on the main thread, so the dialog work is
        // posted with runOnUiThread.
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.login_notice);
                        builder.setMessage(R.string.scan_confirm);
                        // No thanks cancels the dialog and leaves the screen without sending
                        // anything.
                        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().onBackPressed();
                            }
                        });
                        // Yes please sends the decoded text; executeServerReq must come first
                        // because it creates myNetwork.
                        builder.setNeutralButton(R.string.yes_please, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                executeServerReq(); // set interface
                                JSONObject mJsonObject = new JSONObject();
                                try {
                                    // The decoded text is sent unchanged as the "code" value.
                                    mJsonObject.put("code", result.getText());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(mJsonObject);
                                myNetwork.execute();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // getButton returns a button only once the dialog has been shown, so the
                        // color is set after show().
                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(Color.GRAY);
                    }
                });
            }
        });

        // Starts the camera preview when the view is created; onResume starts it again after any
        // pause.
        mCodeScanner.startPreview();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }

    /**
     * Releases the camera while the screen is not in front; onResume starts the preview again.
     */
    @Override
    public void onPause() {
        mCodeScanner.releaseResources();
        super.onPause();
    }

    public void executeServerReq(){
        myNetwork = new MyNetwork("update_qrcode", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseValue) {
        // Ignores a reply once the fragment is detached, since the dialogs need a host activity.
        if (!isAdded()) return null;
        String success_flag;
        String error_message;
        try {
            JSONObject jsonObject = new JSONObject(responseValue);
            success_flag = Integer.valueOf(jsonObject.getInt("success")).toString();
            // A success of 0 shows error_message in a dialog whose OK leaves by back navigation;
            // any other value shows the success dialog, whose OK calls onBackAll.
            if(Integer.valueOf(success_flag)==0){
                error_message = jsonObject.getString("error_message");
                Log.d(TAG, error_message);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.scan_error);
                builder.setMessage(jsonObject.getString("error_message"));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getActivity().onBackPressed();
                    }
                });
                builder.create().show();
            }
            else{
                // Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.scan_message);
                builder.setMessage(R.string.scan_success);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((TabHomeActivity)getActivity()).onBackAll();
                    }
                });
                builder.create().show();
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key ends here with no dialog shown.
            e.printStackTrace();
        }
        return null;
    }
}
