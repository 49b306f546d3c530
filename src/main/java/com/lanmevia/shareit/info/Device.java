package com.lanmevia.shareit.info;

/**
 * A receiver found in a Wi-Fi scan: its user's name and avatar, decoded from the network name
 * (ssid). A scan tells no password, so it stays null and the network is joined as an open one.
 */
public class Device {
    private String name;
    private String ssid;
    private int profile;
    private String password;

    public Device(String name, String ssid) {
        this.name = name;
        this.ssid = ssid;
    }

    public Device(String name, String ssid, int profile) {
        this(name, ssid);
        this.profile = profile;
    }

    public String getName() {
        return name;
    }

    public String getSsid() {
        return ssid;
    }

    public int getProfile() {
        return profile;
    }

    public String getPassword() {
        return password;
    }
}
