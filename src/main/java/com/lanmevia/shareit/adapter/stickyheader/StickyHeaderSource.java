package com.lanmevia.shareit.adapter.stickyheader;

import java.util.List;

/**
 * The adapter's rows, in adapter order, so that headers can be found among them.
 */
public interface StickyHeaderSource {
    List<?> getItems2();
}
