// Stand-in for Firebase's FirebaseApp (Google's SDK is not served here): there is no Firebase
// project to connect to, so initialising only logs and keeps the application context for the
// Remote Config stand-in, which reads its defaults from the app's resources.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp
{
    private static Context applicationContext;

    public static void initializeApp(Context context)
    {
        applicationContext = context.getApplicationContext();
        Log.i("FirebaseApp", "initialised for " + context.getPackageName());
    }

    public static Context getApplicationContext()
    {
        if (applicationContext == null)
        {
            throw new IllegalStateException("FirebaseApp.initializeApp was not called");
        }
        return applicationContext;
    }
}
