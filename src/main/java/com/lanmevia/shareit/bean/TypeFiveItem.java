/*
 * Row with label, timestamp and flag; reports view type 5.
 */
package com.lanmevia.shareit.bean;

public class TypeFiveItem implements ItemType {
    public String label;
    public long timestamp;
    public int flag;

    @Override
    public int itemType() {
        return 5;
    }
}
