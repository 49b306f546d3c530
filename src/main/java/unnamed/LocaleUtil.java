/*
 * Maps a language menu index to a Locale, applies a locale to a context's resources, and stores
 * the chosen index in shared preferences. languageNames and getLocale share indices 0 to 34, so
 * each display name lines up with the case of the same number. Any other index resolves to the
 * device's system locale, including the -1 that getLanguageIndex returns when nothing is saved.
 * getLanguageCode and getCountryCode read the saved index and report parts of the locale it
 * resolves to.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleUtil {
    /**
     * Display names in menu order. Position n must stay paired with case n in getLocale, so an
     * entry added or moved here needs the same change there.
     */
    public static final String[] languageNames = {
            "English",
            "Čeština",
            "Português",
            "Indonesia",
            "Türkçe",
            "हिंदी",
            "Deutsch",
            "Español",
            "Français",
            "Русский",
            "العربية",
            "Italiano",
            "日本語",
            "한국어",
            "Polski",
            "فارسی",
            "Magyar",
            "Nederlands",
            "ไทย",
            "Українська",
            "Svenska",
            "Tiếng Việt",
            "Dansk",
            "Română",
            "Bahasa Melayu",
            "简体中文",
            "繁體中文",
            "ಕನ್ನಡ",
            "मराठी",
            "മലയാളം",
            "தமிழ்",
            "తెలుగు",
            "Bengali",
            "Punjabi",
            "Oriya"};

    /**
     * Example: index 6 gives language "de" with no country, index 27 gives "kn" with country "IN",
     * and 35 or -1 fall through to the system locale.
     */
    public static Locale getLocale(int index) {
        switch (index) {
            case 0:
                return Locale.ENGLISH;
            case 1:
                return new Locale("cs");
            case 2:
                return new Locale("pt");
            case 3:
                return new Locale("in");
            case 4:
                return new Locale("tr");
            case 5:
                return new Locale("hi");
            case 6:
                return new Locale("de");
            case 7:
                return new Locale("es");
            case 8:
                return new Locale("fr");
            case 9:
                return new Locale("ru");
            case 10:
                return new Locale("ar");
            case 11:
                return new Locale("it");
            case 12:
                return new Locale("ja");
            case 13:
                return new Locale("ko");
            case 14:
                return new Locale("pl");
            case 15:
                return new Locale("fa");
            case 16:
                return new Locale("hu");
            case 17:
                return new Locale("nl");
            case 18:
                return new Locale("th");
            case 19:
                return new Locale("uk");
            case 20:
                return new Locale("sv");
            case 21:
                return new Locale("vi");
            case 22:
                return new Locale("da");
            case 23:
                return new Locale("ro");
            case 24:
                return new Locale("ms");
            case 25:
                // SIMPLIFIED_CHINESE and TRADITIONAL_CHINESE are zh_CN and zh_TW, so these two
                // carry a country code.
                return Locale.SIMPLIFIED_CHINESE;
            case 26:
                return Locale.TRADITIONAL_CHINESE;
            case 27:
                return new Locale("kn", "IN");
            case 28:
                return new Locale("mr");
            case 29:
                return new Locale("ml", "IN");
            case 30:
                return new Locale("ta", "IN");
            case 31:
                return new Locale("te", "IN");
            case 32:
                return new Locale("bn", "IN");
            case 33:
                return new Locale("pa", "IN");
            case 34:
                return new Locale("or", "IN");
        }
        // Any other index falls back to the system locale
        if (Build.VERSION.SDK_INT >= 24) {
            // Resources.getSystem() reflects the device configuration, not the app resources that
            // setLocale changes. On API 24 and up the first entry of the locale list is used;
            // older versions offer only the single locale field.
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            return Resources.getSystem().getConfiguration().locale;
        }
    }

    public static void setLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Nothing is changed when the locale already equals configuration.locale, so repeating a
        // call with the same locale does no work.
        if (!locale.equals(configuration.locale)) {
            // Locale.setDefault changes the default for the whole process, so later formatting
            // that uses the default locale follows it.
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                // On API 24 and up the default LocaleList is replaced as well, and the
                // configuration gets a one-entry list.
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
            } else {
                configuration.setLocale(locale);
            }

            // Applies the edited configuration to the context's Resources, so later lookups
            // through them use the new locale.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public static void setLocaleByIndex(Context context, int languageIndex) {
        setLocale(context, getLocale(languageIndex));
    }

    public static int getLanguageIndex(Context context) {
        // Returns -1 when no language has been saved, which getLocale treats as the system locale.
        return context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE).getInt("language", -1);
    }

    public static void saveLanguageIndex(Context context, int languageIndex) {
        // apply makes the new value visible to getLanguageIndex at once, while the disk write
        // finishes in the background.
        context.getSharedPreferences("_pref_info", Context.MODE_PRIVATE).edit().putInt("language", languageIndex).apply();
    }

    public static String getLanguageCode(Context context) {
        // With no saved index, this is the system locale's language.
        return getLocale(getLanguageIndex(context)).getLanguage();
    }

    public static String getCountryCode(Context context) {
        // Empty for locales without a country: index 0 (Locale.ENGLISH) gives "".
        return getLocale(getLanguageIndex(context)).getCountry();
    }
}
