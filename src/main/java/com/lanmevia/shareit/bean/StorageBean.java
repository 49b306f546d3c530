package com.lanmevia.shareit.bean;

/**
 * A storage volume row: its root path, free and total bytes, title and icon.
 */
public class StorageBean {
    public long freeSize;
    public long totalSize;
    public String title;
    public String path;
    public int icon;
}
