/*
 * Field-less row whose only behaviour is reporting view type 4.
 */
package com.lanmevia.shareit.bean;

public class TypeFourItem implements ItemType {

    @Override
    public int itemType() {
        return 4;
    }
}
