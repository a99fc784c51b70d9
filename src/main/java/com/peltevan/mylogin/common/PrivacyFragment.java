/*
 * Loads the privacy policy page into a WebView, adding the app's version name and a language code
 * to the query string. The language comes from the "key_language" preference when one is saved;
 * otherwise it comes from the system's first locale, cut to two letters or mapped to "zh-Hant".
 * CustomWebViewClient keeps the page invisible while it loads. When loading finishes, it removes
 * the progress bar and shows the page.
 */
package com.peltevan.mylogin.common;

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

/**
 * Shows the privacy policy web page, in the same way as the FAQ page. Hosted by ContainerActivity
 * before sign-in and by TabHomeActivity, so it uses no host-specific calls.
 */
public class PrivacyFragment extends Fragment {

    private WebView webview;
    /**
     * Read by CustomWebViewClient.onPageFinished, so it must be assigned before the first loadUrl,
     * as onCreateView does.
     */
    private ProgressBar spinner;

    public PrivacyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.privacy_policy));
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        //region "set current language"
        SharedPreferences pref = getContext().getSharedPreferences("pref_language", Context.MODE_PRIVATE);
        String strLang;
        // An empty saved language means "follow the system".
        if (pref.getString("key_language", "").equals("")) {
            // Reads the device-wide configuration from Resources.getSystem(), not this app's own
            // resources, and takes only the first locale in its list.
            strLang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
            // An empty or one-letter language code falls back to "en".
            if (strLang.length() < 2)
                strLang = "en";
            else {
                // Only the first two characters are sent, so a code such as "en" or "de" passes
                // unchanged.
                strLang = strLang.substring(0, 2);
                // A Chinese locale whose string form carries the Traditional script tag, such as
                // "zh_TW_#Hant", becomes "zh-Hant"; "zh_CN_#Hans" stays "zh".
                if (strLang.equals("zh") && ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString().contains("Hant"))
                    strLang = "zh-Hant";
            }
        } else {
            strLang = pref.getString("key_language", "");
            // "zh_TW" is the only saved value that is rewritten; any other saved value is sent as
            // stored.
            if (strLang.equals("zh_TW"))
                strLang = "zh-Hant";
        }
        //endregion

        webview = (WebView) v.findViewById(R.id.webview);
        spinner = (ProgressBar) v.findViewById(R.id.progressBar);
        // The client is set before loadUrl, so onPageStarted hides the very first load.
        webview.setWebViewClient(new PrivacyFragment.CustomWebViewClient());
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        try {
            // getPackageInfo can throw if the package lookup fails; the catch then still loads the
            // page.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            webview.loadUrl("https://app-site.example/mpages/privacy.php?version=" + version + "&lc=" + strLang);
        } catch (Exception e) {
            // Same page with the version given as "unknown", so the policy still shows when the
            // version can't be read.
            webview.loadUrl("https://app-site.example/mpages/privacy.php?version=unknown" + "&lc=" + strLang);
        }

        return v;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page stays hidden while loading.
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is only ever hidden here; a later page start hides the page again but
            // does not bring the spinner back.
            spinner.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);
        }
    }
}
