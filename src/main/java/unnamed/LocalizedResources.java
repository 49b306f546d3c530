/*
 * Looks up a string resource in a requested language without changing the app's own locale. It
 * does this by building a configuration context from a copied Configuration.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocalizedResources {
    public static String getLocalizedString(Context context, int resId, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale localeObj = resolveLocale(context, locale);
        configuration.setLocale(localeObj);
        Context localizedContext = context.createConfigurationContext(configuration);
        return localizedContext.getString(resId);
    }

    private static boolean isSimplifiedChinese(String country) {
        return "CN".equals(country);
    }

    private static boolean isTraditionalChinese(String country) {
        return "TW".equals(country);
    }

    /**
     * For "zh", the device country picks the script: CN gives Simplified Chinese and TW gives
     * Traditional Chinese. Any other country, and every other language, falls through to a plain
     * Locale of the given code.
     */
    private static Locale resolveLocale(Context context, String language) {
        if ("zh".equals(language)) {
            String country = LocaleUtil.getCountryCode(context);
            if (isSimplifiedChinese(country)) {
                return Locale.SIMPLIFIED_CHINESE;
            }
            if (isTraditionalChinese(country)) {
                return Locale.TRADITIONAL_CHINESE;
            }
        }
        return new Locale(language);
    }
}
