package com.lanmevia.shareit.server;

import android.app.Service;

/**
 * Holds the running hotspot service
 */
public class ServiceHolder {

    /**
     * Set in HotspotService.onCreate and cleared when that service is destroyed. It is null when
     * no hotspot service is alive.
     */
    public static Service service;
}
