/*
 * Draws a circular progress ring: a full background circle in one color, then an arc on top whose
 * sweep is progress/max of 360 degrees, starting at startAngle and painted in a solid color or a
 * sweep gradient. Attributes are read once in the constructor. onMeasure squares the view and
 * onSizeChanged builds arcRect around the origin. onDraw moves the canvas origin to the view
 * center so the circle and arc share that center. Setters store a value and request a redraw;
 * setProgressColor drops any gradient and setGradient replaces it.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanmevia.shareit.R;

import unnamed.DensityUtil;

public class CircleProgress extends View {

    /**
     * Same units as max: the arc sweeps progress * 360 / max degrees, so progress 25 of max 100
     * gives a 90 degree arc.
     */
    private long progress;
  
    private long max;

    //圆环颜色
    private int progressBgColor;
    private int progressColor;
    //圆环宽度
    private int thickness;

    //渐变颜色/位置
    private int[] gradientColors;
    private float[] gradientPositions;

    //绘制图形
    private Paint paint;
    private RectF arcRect;

    //绘制起始角度
    private int startAngle;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        Context context = getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);//得到styleable声明的属性

        // These positions index into the R.styleable.CircleProgress array, so they must follow the
        // order of its attributes.
        final int progressIndex = 0;
        final int progressBgColorIndex = 1;
        final int progressColorIndex = 2;
        final int maxIndex = 3;
        final int startAngleIndex = 4;
        final int thicknessIndex = 5;

        progress = a.getInteger(progressIndex, 0);
        max = a.getInteger(maxIndex, 100);
        thickness = a.getDimensionPixelSize(thicknessIndex, DensityUtil.dpToPx(context, 2));//圆环宽度2dp
        progressColor = a.getColor(progressColorIndex,context.getResources().getColor(R.color.colorAccent));
        progressBgColor = a.getColor(progressBgColorIndex, Color.LTGRAY);//圆环底色
        // Android angles run clockwise from 3 o'clock, so the default -90 starts the arc at 12
        // o'clock.
        startAngle = a.getInteger(startAngleIndex, -90);
        a.recycle();//回收

        // One Paint serves both rings; each draw step sets the color or shader it needs before
        // drawing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: drawProgress never sets style or stroke width and relies on
        // drawBackground having set STROKE and thickness on the shared paint.
        drawBackground(canvas);
        drawProgress(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //强制为宽度和高度的较小值
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each spec keeps its mode but takes the smaller size, so 300x200 becomes 200x200.
        int dimension = Math.min(width, height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.getMode(heightMeasureSpec)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centered on the origin because drawing translates the canvas to the view center; the
        // inset of half the thickness keeps the centered stroke inside the view, e.g. 200 px wide
        // with thickness 10 gives -95..95.
        arcRect = new RectF(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        arcRect.inset(thickness / 2, thickness / 2);
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        paint.setColor(progressBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        // The radius equals arcRect's inset half-width, so the progress arc lies exactly over this
        // ring.
        canvas.drawCircle(0, 0, Math.min(getMeasuredWidth() / 2, getMeasuredHeight() / 2) - thickness / 2, paint);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas) {
        canvas.save();
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        // Rotating first makes arc angle 0 land on startAngle and also turns the gradient so its
        // position 0 meets the arc start.
        canvas.rotate(startAngle, 0, 0);
        if (gradientColors != null)// 添加渐变效果
        {
            // A null positions array spaces the gradient colors evenly around the circle.
            paint.setShader(new SweepGradient(0, 0, gradientColors, gradientPositions));
        } else {
            paint.setShader(null);
            paint.setColor(progressColor);
        }

        canvas.drawArc(arcRect, 0, progress * 360.0f / (max * 1.0f), false, paint);// 画圆弧

        // Clears the gradient so the next drawBackground paints its solid color.
        paint.setShader(null);//清除渐变效果对背景的影响
        canvas.restore();
    }

    /**
     * No redraw is requested here; the new max shows on the next draw, such as after setProgress.
     */
    public void setMax(long max) {
        this.max = max;
    }

    public long getMax() {
        return max;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        postInvalidate();
    }

    public long getProgress() {
        return progress;
    }

    public void setProgressBgColor(int progressBgColor) {
        this.progressBgColor = progressBgColor;
        postInvalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        setGradient(null, null);
        postInvalidate();
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        // Before the first onSizeChanged there is no rect yet, and onSizeChanged will use the new
        // thickness when it builds one.
        if (arcRect != null) {
            arcRect.set(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            arcRect.inset(thickness / 2, thickness / 2);
        }
        postInvalidate();
    }

    public int getThickness() {
        return thickness;
    }

    // 设置路径渐变效果， positions数组和 colors 数组中的颜色一一对应。
    public void setGradient(int[] colors, float[] positions) {
        // Passing null colors makes drawProgress fall back to the solid progressColor.
        this.gradientColors = colors;
        this.gradientPositions = positions;
        postInvalidate();
    }
}
