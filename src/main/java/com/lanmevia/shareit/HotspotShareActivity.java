package com.lanmevia.shareit;

/**
 * Opens a hotspot and serves this app's APK to a friend's browser.
 */
public class HotspotShareActivity extends ParentActivity {
}
