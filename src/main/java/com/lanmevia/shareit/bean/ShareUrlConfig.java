/*
 * Chooses the share link once at class load: HTTPS from API 28, HTTP below.
 */
package com.lanmevia.shareit.bean;

import android.os.Build;

public class ShareUrlConfig {

    public static final String shareUrl = Build.VERSION.SDK_INT >= 28 ? "https://api.example:8080/shareit" : "http://api.example/shareit";
}
