// Stand-in for Firebase's FirebaseApp (Google's SDK is not served here): there is no Firebase
// project to connect to, so initialising only logs.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp
{
    public static void initializeApp(Context context)
    {
        Log.i("FirebaseApp", "initialised for " + context.getPackageName());
    }
}
