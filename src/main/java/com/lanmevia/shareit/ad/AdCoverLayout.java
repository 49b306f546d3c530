/*
 * FrameLayout that caps its height at three quarters of its measured width after normal
 * measurement. For example, a 400px-wide layout that wants 360px is cut to 300px, while shorter
 * heights are left as measured.
 */
package com.lanmevia.shareit.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdCoverLayout extends FrameLayout {

    public AdCoverLayout(Context context) {
        super(context);
    }

    public AdCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // A zero width would give a zero cap, so the measurement is left untouched.
        if (width <= 0) {
            return;
        }

        int height = getMeasuredHeight();
        int limitHeight = (int) (width * 0.75f);
        if (height > limitHeight) {
            setMeasuredDimension(width, limitHeight);
        }
    }
}
