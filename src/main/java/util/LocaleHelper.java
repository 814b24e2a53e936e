/*
 * Stores the chosen locale as two strings through PreferenceUtils and applies it in two ways.
 * setLocale changes an existing context's resources in place, while wrapContext returns a new
 * context configured for the locale. Both also set the JVM default locale, which affects
 * formatting everywhere in the process. getLocale and isLocaleSet read back the locale a context
 * is actually using.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the app language. The chosen locale is saved as language and country under
 * "locale_language" and "locale_country" in {@link PreferenceUtils}.
 */
public class LocaleHelper {
    public static final String KEY_LANGUAGE = "locale_language";
    public static final String KEY_COUNTRY = "locale_country";

    /**
     * The saved locale, or null unless both language and country are saved.
     */
    public static Locale getSavedLocale(Context context) {
        String language = PreferenceUtils.getString(context, KEY_LANGUAGE);
        String country = PreferenceUtils.getString(context, KEY_COUNTRY);
        // PreferenceUtils gives "" for a missing key, so a half-saved pair counts as nothing
        // saved. Example: saved "zh" and "CN" yield Locale("zh","CN").
        if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
            return null;
        }
        return new Locale(language, country);
    }

    /**
     * The locale the context's resources currently use.
     */
    public static Locale getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // From API 24, resources carry a list of locales and the first is the one in use; older
        // versions have the single deprecated field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }

    /**
     * A context whose resources use the saved locale; base itself when none is saved.
     */
    public static Context wrapContext(Context base) {
        Locale locale = getSavedLocale(base);
        if (locale == null) {
            return base;
        }
        Locale.setDefault(locale);
        // The configuration is copied, so the base context's own configuration is left untouched;
        // createConfigurationContext returns a separate context.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * True when a locale is saved and the context's resources already use it.
     */
    public static boolean isLocaleSet(Context context) {
        Locale saved = getSavedLocale(context);
        // Locale.equals compares language, country and variant, so en_US and en_GB count as
        // different.
        return saved != null && saved.equals(getLocale(context));
    }

    /**
     * Switches the context's resources (and the default locale) to the given locale; with persist
     * it is also saved, so later screens and later starts use it.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, Locale locale, boolean persist) {
        // Saved with commit before the resources change, so the choice is on disk even if applying
        // it goes no further.
        if (persist) {
            PreferenceUtils.putString(context, KEY_LANGUAGE, locale.getLanguage());
            PreferenceUtils.putString(context, KEY_COUNTRY, locale.getCountry());
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // updateConfiguration changes this Resources object in place; that deprecated call is why
        // the method suppresses the warning.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
