/*
 * Carries hotspot name, user name and avatar index for NetworkUtils.
 */
package com.lanmevia.shareit.bean;

public class ClientInfo {
    public String ssid;
    public String userName;
    public int profile;
}
