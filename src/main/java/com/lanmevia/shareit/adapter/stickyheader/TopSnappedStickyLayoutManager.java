package com.lanmevia.shareit.adapter.stickyheader;

import android.content.Context;

/**
 * A StickyLayoutManager that scrolls a row to the top of the list rather than just into view.
 */
public class TopSnappedStickyLayoutManager extends StickyLayoutManager {

    public TopSnappedStickyLayoutManager(Context context, StickyHeaderSource source) {
        super(context, source);
    }

    @Override
    public void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }
}
