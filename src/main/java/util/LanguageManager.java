/*
 * Eager singleton that connects LocaleHelper to the application context. init restores the saved
 * default locale when the app starts, and changeLanguage saves a new locale and applies it.
 */
package util;

import android.content.Context;

import java.util.Locale;

/**
 * Switches the app language at run time. init is called once from the application.
 */
public class LanguageManager {
    private static final LanguageManager instance = new LanguageManager();

    private Context appContext;

    private LanguageManager() {
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and makes the saved locale, if any, the default one.
     */
    public void init(Context context) {
        // Kept for the life of the process, so changeLanguage can also update the application's
        // resources.
        appContext = context.getApplicationContext();
        Locale saved = LocaleHelper.getSavedLocale(appContext);
        if (saved != null) {
            // Only the JVM default changes here; the application's resources are not updated by
            // init.
            Locale.setDefault(saved);
        }
    }

    /**
     * Saves the locale and applies it to the given screen and to the application, so texts
     * fetched through either context are in the new language. Open screens show it once they are
     * recreated.
     */
    public void changeLanguage(Context context, Locale locale) {
        // The choice is saved once, through the screen's context; the application update passes
        // false, so the values are not written twice. Before init, appContext is null and only the
        // screen is updated.
        LocaleHelper.setLocale(context, locale, true);
        if (appContext != null) {
            LocaleHelper.setLocale(appContext, locale, false);
        }
    }
}
