/*
 * Row holding progress, total size and last update time; reports type 0.
 */
package com.lanmevia.shareit.bean;

public class ProgressItem implements ItemType {
    public int progress;
    public long totalSize;
    public long lastUpdate;

    @Override
    public int itemType() {
        return 0;
    }
}
