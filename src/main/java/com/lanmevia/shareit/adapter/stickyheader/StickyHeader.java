package com.lanmevia.shareit.adapter.stickyheader;

/**
 * Marks a list row as a section header, pinned on top while its section is scrolled through.
 */
public interface StickyHeader {
}
