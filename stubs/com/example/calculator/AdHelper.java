// Stand-in for the com.example.calculator ad SDK's helper that FileSelectActivity and
// CompleteActivity call (an ad service, not rebuilt here): it shows no ad.
package com.example.calculator;

import android.app.Activity;
import android.content.Context;

public class AdHelper
{
    public static void does(Activity activity)
    {
    }

    public static void viewad(Context context)
    {
    }
}
