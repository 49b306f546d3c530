// Stand-in for Firebase Remote Config (obfuscated FirebaseRemoteConfig; Google's SDK is not served
// here): there is no config server, so it serves the defaults the app gives it from an XML
// resource (<defaultsMap><entry><key/><value/></entry>...), and a fetch succeeds at once with
// nothing new.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import unnamed.nq;

public class a
{
    private static a instance;

    private final Map<String, String> defaults = new HashMap<>();

    /**
     * getInstance (RemoteConfigManager's constructor).
     */
    public static synchronized a a()
    {
        if (instance == null)
        {
            instance = new a();
        }
        return instance;
    }

    /**
     * setDefaults(R.xml.remote_config): reads each entry's key and value from the resource.
     */
    public void a(int xmlResId)
    {
        XmlResourceParser parser = FirebaseApp.getApplicationContext().getResources().getXml(xmlResId);
        try
        {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    tag = parser.getName();
                }
                else if (event == XmlPullParser.TEXT)
                {
                    if ("key".equals(tag))
                    {
                        key = parser.getText();
                    }
                    else if ("value".equals(tag))
                    {
                        value = parser.getText();
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    tag = null;
                    if ("entry".equals(parser.getName()))
                    {
                        if (key != null)
                        {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad remote config defaults", e);
        }
        finally
        {
            parser.close();
        }
    }

    /**
     * setConfigSettings: with no server, the settings change nothing.
     */
    public void a(f settings)
    {
    }

    /**
     * fetch(cacheExpirationSeconds): no server, so it completes at once, successfully, with
     * nothing new.
     */
    public nq<Void> a(long cacheExpirationSeconds)
    {
        return new nq<Void>(true);
    }

    /**
     * activate: nothing was fetched, so the defaults stay in force.
     */
    public void b()
    {
    }

    /**
     * getString: the default value, or "" for a key without one.
     */
    public String a(String key)
    {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * getBoolean: the default value read as a boolean, false for a key without one.
     */
    public boolean b(String key)
    {
        return Boolean.parseBoolean(a(key));
    }

    /**
     * getAll: every key with its value (RemoteConfigStore).
     */
    public Map<String, String> getAll()
    {
        return new HashMap<>(defaults);
    }
}
