/*
 * A ViewPager whose swiping can be switched off: with slideable false, both touch methods return
 * false, so the pager neither takes touches from its children nor pages.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

    private boolean slideable = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context,AttributeSet attr) {
        super(context,attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(slideable)
           return super.onInterceptTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(slideable)
            return super.onTouchEvent(ev);
        return  false;
    }

    public void setSlideEnable(boolean slideable) {
        this.slideable = slideable;
    }

}
