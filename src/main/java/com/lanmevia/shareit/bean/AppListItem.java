/*
 * List entry exposing its path as the key, its title as the title, and its count as the reported
 * type.
 */
package com.lanmevia.shareit.bean;

import unnamed.Item;

public class AppListItem implements Item {
    public String path;
    public CharSequence title;
    public String subtitle;
    public int count;

    @Override
    public int getType() {
        return this.count;
    }

    @Override
    public String getKey() {
        return this.path;
    }

    @Override
    public CharSequence getTitle() {
        return this.title;
    }
}
