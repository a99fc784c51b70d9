/*
 * Shows the notification-issue help page in a WebView, with the app's version name and a language
 * code in the query string. The language comes from the saved "key_language" preference, or from
 * the system's first locale when none is saved. The page stays hidden while it loads, and the
 * spinner is removed once it finishes.
 */
package com.peltevan.mylogin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;

public class NotificationFAQFragment extends Fragment {

    private WebView webview;
    private ProgressBar spinner;

    public NotificationFAQFragment(){
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setTitle(getString(R.string.notification_issue));
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        //region "set current language"
        SharedPreferences pref = getContext().getSharedPreferences("pref_language", Context.MODE_PRIVATE);
        String strLang;
        // An empty or absent saved language means the system locale is used instead.
        if (pref.getString("key_language", "").equals("")) {
            strLang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
            // A system language shorter than two characters falls back to "en".
            if(strLang.length()<2)
                strLang = "en";
            else{
                strLang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage().substring(0, 2);
                // A locale string that carries the "Hant" script, such as "zh_TW_#Hant", turns
                // "zh" into "zh-Hant".
                if(strLang.equals("zh") && ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString().contains("Hant"))
                    strLang = "zh-Hant";
            }
        } else {
            strLang = pref.getString("key_language", "");
            // Only a saved "zh_TW" is rewritten. Any other saved code is sent as stored.
            if(strLang.equals("zh_TW"))
                strLang = "zh-Hant";
        }
        //endregion

        webview = (WebView) v.findViewById(R.id.webview);
        spinner = (ProgressBar) v.findViewById(R.id.progressBar);
        webview.setWebViewClient(new CustomWebViewClient());
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // If reading the version name throws, the page is loaded with "version=unknown" and the
        // same language code.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            webview.loadUrl("https://app-site.example/mpages/android_notif.php?version="+version+"&lc="+strLang);
        }
        catch (Exception e) {
            webview.loadUrl("https://app-site.example/mpages/android_notif.php?version=unknown"+"&lc="+strLang);
        }

        return v;
    }

    /**
     * Hides the WebView whenever a page starts and shows it on finish. The spinner is only ever
     * hidden, so it does not come back for later loads.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            spinner.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);
        }

    }
}
