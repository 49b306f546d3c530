/*
 * Reads one stored boolean flag through PrefsUtils, passing false as the default.
 */
package com.lanmevia.shareit.iap;

import unnamed.PrefsUtils;

public class FeatureFlags {

    public static boolean isEnabled() {
        return PrefsUtils.loadBoolean("JFOEJO", false);
    }

}
