/*
 * A ViewGroup that draws a radar-like scanner: a filled disc, a rotating sweep gradient over it
 * and concentric rings, with its children spaced evenly around a circle. onMeasure squares the
 * view and sets radius and center, which onDraw and onLayout both need. onLayout places child i at
 * angle i * 360 / count, radius - childOffset from the center. startScan posts rotateTask, which
 * turns the sweep 1 degree every 16 ms until stopScan clears the handler.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.R;

public class ScanView extends ViewGroup {

    /**
     * Bound to the main looper, so posting works from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private float radius;
    private PointF center;
    private int sweepStartColor;
    private int sweepEndColor;
    private int ringColor;
    private int ringCount;
    private int ringStrokeWidth;
    private int childOffset;
    private int fillColor;
    private float rotation;
    private float angleStep;

    private Paint paint;

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            rotation += 1;
            // Resets once past 360 so the value stays small.
            if (rotation > 360) {
                rotation = 0;
            }
            invalidate();
            handler.postDelayed(this, 16);
        }
    };

    public void stopScan() {
        handler.removeCallbacksAndMessages(null);
    }

    public void startScan() {
        stopScan();
        handler.post(rotateTask);
    }

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs) {
        loadAttributes(attrs);
        // A ViewGroup skips onDraw unless told it draws.
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(sweepEndColor);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ScanView);

        // Indices into R.styleable.ScanView; they follow that array's attribute order, not the
        // order of these fields.
        final int sweepStartColorIndex = 5;
        final int sweepEndColorIndex = 3;
        final int ringColorIndex = 0;
        final int ringCountIndex = 1;
        final int ringStrokeWidthIndex = 2;
        final int childOffsetIndex = 4;
        final int fillColorIndex = 6;

        sweepStartColor = ta.getColor(sweepStartColorIndex, Color.GREEN);
        sweepEndColor = ta.getColor(sweepEndColorIndex, Color.YELLOW);
        ringColor = ta.getColor(ringColorIndex, Color.BLACK);
        ringCount = ta.getInteger(ringCountIndex, 2);
        ringStrokeWidth = ta.getDimensionPixelSize(ringStrokeWidthIndex, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        childOffset = ta.getDimensionPixelSize(childOffsetIndex, 0);
        fillColor = ta.getColor(fillColorIndex, 0xffffffff);

        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCenter(canvas);
        drawSweep(canvas);
        drawRings(canvas);
    }

    private void drawCenter(Canvas canvas) {
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        // Leaves the style at FILL, which drawSweep relies on for its disc.
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    private void drawSweep(Canvas canvas) {
        // The gradient runs clockwise from the start color at 3 o'clock to the end color; rotating
        // the canvas turns this seam around the center.
        SweepGradient shader = new SweepGradient(center.x, center.y, new int[]{sweepStartColor, sweepEndColor}, null);
        paint.setShader(shader);
        canvas.save();
        canvas.rotate(rotation, center.x, center.y);
        canvas.drawCircle(center.x, center.y, radius, paint);
        canvas.restore();
        // Cleared so the ring strokes use plain ringColor.
        paint.setShader(null);
    }

    private void drawRings(Canvas canvas) {
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringStrokeWidth);
        //由外向内画ringCount个圆环
        float minus = radius * 1.0f / ringCount;
        for (int i = 0; i < ringCount; i++) {
            float tempRadius = radius - i * minus - ringStrokeWidth / 2;
            canvas.drawCircle(center.x, center.y, tempRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against this view's own incoming specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);//测量子元素
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minValue = Math.min(width, height);
        setMeasuredDimension(minValue, minValue);
        radius = minValue * 1.0f / 2;
        // The center uses integer division, so a size of 301 gives center 150 but radius 150.5.
        center = new PointF(minValue / 2, minValue / 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        updateAngleStep(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // childOffset pulls children in from the outer edge.
            int tempRadius = (int) (radius - childOffset);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Angle 0 points right and angles grow clockwise because y grows downward; 4 children
            // land right, bottom, left and top.
            double x = center.x + tempRadius * Math.cos(Math.toRadians(i * angleStep));
            double y = center.y + tempRadius * Math.sin(Math.toRadians(i * angleStep));
            int left = (int) (x - width / 2);
            int top = (int) (y - height / 2);
            int right = (int) (x + width / 2);
            int bottom = (int) (y + height / 2);
            layoutChild(child, left, top, right, bottom);
        }
    }

    private void updateAngleStep(int count) {
        angleStep = 360.f / count;
    }

    private void layoutChild(View child, int left, int top, int right, int bottom) {
        child.layout(left, top, right, bottom);
    }

}
