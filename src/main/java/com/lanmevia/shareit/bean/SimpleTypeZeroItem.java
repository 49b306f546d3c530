/*
 * Row with label, timestamp and flag; reports view type 0.
 */
package com.lanmevia.shareit.bean;

public class SimpleTypeZeroItem implements ItemType {
    public String label;
    public long timestamp;
    public int flag;

    @Override
    public int itemType() {
        return 0;
    }
}
