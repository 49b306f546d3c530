/*
 * Sticky header carrying a section title and its item count, both set by the constructor.
 */
package com.lanmevia.shareit.bean;

import com.lanmevia.shareit.adapter.stickyheader.StickyHeader;

public class TitleCountHeader implements StickyHeader {
    public String title;
    public int count;

    public TitleCountHeader(String title, int count) {
        this.title = title;
        this.count = count;
    }
}
