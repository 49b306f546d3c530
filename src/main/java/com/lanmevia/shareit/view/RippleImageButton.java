package com.lanmevia.shareit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills a circle of the given radius in opaque red. The radius starts at 0.
 */
public class RippleImageButton extends View {

    private Paint paint;
    private Handler handler;
    private float radius;

    public RippleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RippleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffff0000);

        handler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The center is the view's midpoint in its own local coordinates, e.g. width 100 draws
        // at x 50 wherever the view sits in the parent.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, paint);
    }

}
