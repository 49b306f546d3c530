package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Which privacy policy applies: 1 in the European Economic Area, where the consent SDK shows it,
 * 0 elsewhere.
 */
public class ConsentHelper {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");

    public static int getPolicyMode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && EEA.contains(locale.getCountry().toUpperCase(Locale.ROOT)) ? 1 : 0;
    }
}
