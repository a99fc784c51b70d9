/*
 * Stand-in for the Localization library's LocalizationActivity
 * (com.akexorcist.localizationactivity.ui), which no registry serves: an AppCompatActivity that keeps
 * the chosen language in SharedPreferences "pref_language" under "key_language" (a locale such as
 * "en" or "zh_TW"; empty follows the system) and applies it to its configuration.
 */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LocalizationActivity extends AppCompatActivity {
    private static final String PREF_LANGUAGE = "pref_language";
    private static final String KEY_LANGUAGE = "key_language";

    private String appliedLanguage;

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = storedLanguage(newBase);
        if (language.isEmpty()) {
            super.attachBaseContext(newBase);
            return;
        }
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appliedLanguage = storedLanguage(this);
    }

    /** A language chosen in another activity meanwhile is applied by recreating this one. */
    @Override
    public void onResume() {
        super.onResume();
        if (!storedLanguage(this).equals(appliedLanguage)) {
            recreate();
        }
    }

    public void setLanguage(String language) {
        if (language.equals(storedLanguage(this))) {
            return;
        }
        getSharedPreferences(PREF_LANGUAGE, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, language).commit();
        recreate();
    }

    private static String storedLanguage(Context context) {
        return context.getSharedPreferences(PREF_LANGUAGE, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "");
    }
}
