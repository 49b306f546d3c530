/*
 * Draws ringCount concentric rings that spread out from minRadius at ringGap spacing and fade as
 * their radius nears half the view width. startRipple runs a Handler loop that grows currentRadius
 * by one pixel every 16 ms and wraps it to minRadius after one gap, so the rings seem to flow
 * outward without end. onMeasure squares the view and onSizeChanged derives the gap and resets the
 * radius.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.lanmevia.shareit.R;

import unnamed.DensityUtil;

public class RippleExpandView extends View {

    private int minRadius;
    private int ringColor;
    private int strokeWidth;
    private int ringCount;
    private int ringGap;

    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private int currentRadius;

    public RippleExpandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public RippleExpandView(Context context) {
        this(context, null);
    }

    public RippleExpandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RippleExpandView);

        // Positions in R.styleable.RippleExpandView; they must follow that array's attribute
        // order.
        final int minRadiusIndex = 0;
        final int ringColorIndex = 1;
        final int ringCountIndex = 2;
        final int strokeWidthIndex = 3;

        minRadius = ta.getDimensionPixelSize(minRadiusIndex, DensityUtil.dpToPx(getContext(), 45));
        strokeWidth = ta.getDimensionPixelSize(strokeWidthIndex, DensityUtil.dpToPx(getContext(), 1));//1dp
        ringColor = ta.getColor(ringColorIndex, Color.BLACK);
        ringCount = ta.getInteger(ringCountIndex, 3);

        ta.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(width, height);
        // Sets the size directly and ignores the spec modes, so 300x500 becomes 300x300.
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Splits the half-width into ringCount + 1 gaps, e.g. width 300, stroke 2 and 3 rings give
        // (150 - 1) / 4 = 37.
        ringGap = (viewWidth / 2 - strokeWidth / 2) / (ringCount + 1);
        currentRadius = minRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAlpha(255);

        for (int i = 0; i < ringCount; i++) {
            int offset = ringGap * (0 + i);
            int radius = currentRadius + offset;
            // Fades with radius and clamps at 0 past the edge, e.g. radius 75 in a 300 px view
            // gives alpha 127.
            paint.setAlpha(Math.max(0, (int) (255.f - radius * 255.f / (viewWidth / 2))));
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
        }
    }

    private Handler handler = new Handler();

    public void startRipple() {
        // Stopping first keeps repeated calls from running several loops.
        stopRipple();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                currentRadius += 1;
                // Rings sit one gap apart, so after one gap the pattern matches its start and the
                // wrap cannot be seen.
                if (currentRadius > minRadius + ringGap) {
                    currentRadius = minRadius;
                }
                invalidate();
                handler.postDelayed(this, 16);
            }
        });
    }

    public void stopRipple() {
        handler.removeCallbacksAndMessages(null);
    }
}
