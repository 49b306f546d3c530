package com.lanmevia.shareit.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The lists' LinearLayoutManager.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
