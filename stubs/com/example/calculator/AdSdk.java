// Stand-in for the com.example.calculator ad SDK that MainActivity calls (an ad service, not
// rebuilt here): it shows no ad.
package com.example.calculator;

import android.app.Activity;
import android.content.Context;

public class AdSdk
{
    public static void does(Activity activity)
    {
    }

    public static void banner(Activity activity)
    {
    }

    public static void viewad(Context context)
    {
    }
}
