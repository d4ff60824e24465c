package com.galvenia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the app's language in SharedPreferences and builds a context whose resources use it.
 * Screens call both methods from attachBaseContext.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_LANGUAGE = "language";

    /**
     * The saved language code, or the device's language when none has been saved yet.
     */
    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Saves the language and returns a context configured for it. The given context itself is not
     * changed, so the caller must use the returned one.
     */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, language)
                .apply();

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
