/*
 * showRateDialog hands the activity and a RateListener to com.zjsoft.rate.d through its a method.
 * The listener records outcomes through AnalyticsLogger, stores "hasRated" in PrefsUtils and opens
 * the editable feedback dialog. isIndonesia checks the default locale first, then the resources
 * configuration's locale.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.lanmevia.shareit.R;

import java.util.Locale;

public class RateUsHelper {
    public static void showRateDialog(final Activity activity) {
        com.zjsoft.rate.d personalFeedbackDialog = new com.zjsoft.rate.d(activity, true, false);
        RateListener rateListener = new RateListener() {
            @Override
            public void onLogEvent(String category, String action, String label) {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onRatingChanged(int rating) {
            }

            // Rating and manual feedback both set "hasRated" to true. onFeedbackSent only logs and
            // opens the feedback dialog, without setting it.
            @Override
            public void onRated() {
                AnalyticsLogger.logContentSelect("Rate", "rateUs");
                PrefsUtils.saveBoolean("hasRated", true);
            }

            @Override
            public void onFeedbackSent() {
                AnalyticsLogger.logContentSelect("Rate", "haveSendFeedback");
                // The subject string is formatted with the app name as its single argument.
                FeedbackDialogs.showEditableFeedbackDialog(activity, activity.getString(R.string.feedback_subject, new Object[]{activity.getString(R.string.app_name)}));
            }

            @Override
            public void onManualFeedback() {
                PrefsUtils.saveBoolean("hasRated", true);
                AnalyticsLogger.logContentSelect("Rate", "manualFeedback");
                FeedbackDialogs.showEditableFeedbackDialog(activity, activity.getString(R.string.feedback_subject, new Object[]{activity.getString(R.string.app_name)}));
            }

            @Override
            public void onCancelled(int reason) {
                AnalyticsLogger.logContentSelect("Rate", "cancelDialog");
            }
        };
        personalFeedbackDialog.a(activity, rateListener, false);
    }

    /**
     * Returns true if either locale passes. The configuration locale is read only when the default
     * one fails, and a null configuration counts as not Indonesian.
     */
    public static boolean isIndonesia(Context context) {
        boolean bool = false;
        if (isIndonesianLocale(Locale.getDefault()))
            bool = true;
        else {
            Configuration configuration = context.getResources().getConfiguration();
            if ((configuration != null) && (isIndonesianLocale(configuration.locale)))
                bool = true;
        }
        return bool;
    }

    /**
     * A country of "ID" in any case matches first; otherwise a language beginning with "in"
     * matches. Example: en_ID is true by country, "in" with no country is true by language, and
     * en_US is false. A null locale gives false.
     */
    private static boolean isIndonesianLocale(Locale locale) {
        boolean bool = false;
        if (locale != null) {
            try {
                String country = locale.getCountry();
                String language = locale.getLanguage();
                if ((!TextUtils.isEmpty(country)) && (country.equalsIgnoreCase("ID")))
                    bool = true;
                else if ((!TextUtils.isEmpty(language)) && (language.toLowerCase().startsWith("in")))
                    bool = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bool;
    }
}
