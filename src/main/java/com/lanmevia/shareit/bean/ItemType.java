/*
 * Contract for rows that report an integer view type.
 */
package com.lanmevia.shareit.bean;

public interface ItemType {
    int itemType();
}
