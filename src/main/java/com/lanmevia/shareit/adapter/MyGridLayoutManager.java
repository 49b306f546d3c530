package com.lanmevia.shareit.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grids' GridLayoutManager.
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
