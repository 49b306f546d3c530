// Stand-in for Firebase Remote Config's settings (obfuscated FirebaseRemoteConfigSettings and its
// builder `f.a`): there is no server, so the settings hold nothing that changes a fetch.
package com.google.firebase.remoteconfig;

public class f
{
    public static class a
    {
        /**
         * setDeveloperModeEnabled.
         */
        public a a(boolean developerMode)
        {
            return this;
        }

        /**
         * build.
         */
        public f a()
        {
            return new f();
        }
    }
}
