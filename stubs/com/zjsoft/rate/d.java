// Stand-in for the com.zjsoft.rate library's rate dialog (obfuscated; its own screens are not
// rebuilt here): a plain dialog of one to five stars. Five stars open the app's store page; fewer
// ask for feedback; "Feedback" asks for it directly.
package com.zjsoft.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import unnamed.RateListener;

public class d
{
    public static final int CANCEL_BUTTON = 0;
    public static final int CANCEL_BACK = 1;

    private static final String[] STARS = {"★", "★★", "★★★", "★★★★", "★★★★★"};

    /**
     * The two options (RateUsHelper passes true, false) choose among the library's own dialog
     * styles, which are not rebuilt here.
     */
    public d(Activity activity, boolean option1, boolean option2)
    {
    }

    /**
     * Shows the dialog (RateUsHelper.showRateDialog). The option (false at the call site) is one
     * of the library's own styles, not rebuilt here.
     */
    public void a(final Activity activity, final RateListener listener, boolean option)
    {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setItems(STARS, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int rating = which + 1;
                        listener.onRatingChanged(rating);
                        if (rating < STARS.length)
                        {
                            listener.onFeedbackSent();
                            return;
                        }
                        listener.onRated();
                        try
                        {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            listener.onError(e);
                        }
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onManualFeedback();
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onCancelled(CANCEL_BUTTON);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        listener.onCancelled(CANCEL_BACK);
                    }
                })
                .show();
    }
}
