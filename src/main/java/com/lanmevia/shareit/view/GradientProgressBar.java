/*
 * A ProgressBar that paints its own layered progress drawable and an animated highlight, the flow
 * drawable, moving across the filled part. onDraw draws the background and progress layers of a
 * LayerDrawable, sizing the progress layer by progress/max inside the padding, then calls
 * drawFlow. Once progress reaches 30%, drawFlow sets flowStarted. A Handler loop started in
 * onAttachedToWindow then moves flowOffset 4 px per message and wraps it when the flow reaches the
 * end of the filled width, fading the highlight as it goes. stopFlow, also run on detach, cancels
 * the loop and resets this state.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import unnamed.DensityUtil;

public class GradientProgressBar extends ProgressBar {

    private Drawable progressDrawable;
    private Drawable flowDrawable;
    /**
     * Width used until setFlowDrawable replaces it with the drawable's intrinsic width.
     */
    private int flowWidth = DensityUtil.dpToPx(getContext(), 40);
    /**
     * X of the flow drawable's left edge in pixels; -flowWidth puts it fully left of the view.
     */
    private int flowOffset;
    private Paint paint;

    public GradientProgressBar(Context context) {
        super(context);
        init();
    }

    public GradientProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradientProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Read once, so onDraw uses the progress drawable present at construction.
        progressDrawable = getProgressDrawable();
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
    }

    public void setFlowDrawable(Drawable _flow) {
        flowDrawable = _flow;
        if (flowDrawable != null) {
            flowWidth = flowDrawable.getIntrinsicWidth();
            flowOffset = -flowWidth;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Other drawable types draw nothing here except the flow.
        if (progressDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
            Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
            drawLayer(canvas, background);
            Drawable progress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            drawLayerProgress(canvas, progress);
        }
        drawFlow(canvas);
    }

    void drawFlow(Canvas canvas) {
        if (flowDrawable == null) {
            return;
        }
        float percent = getProgress() * 1.0f / getMax();
        // Truncated to a whole percent, so 29.9% gives 29 and no flow; flowStarted then stays
        // false and the loop keeps idling.
        if ((int) (percent * 100) < 30) {
            return;
        }
        flowStarted = true;
        canvas.save();
        flowDrawable.setBounds(flowOffset, 0, flowOffset + flowWidth, getMeasuredHeight());
        // The offset moves from -flowWidth in steps of 4, so it always lands once in this
        // five-pixel window, which starts the fade.
        if (flowOffset >= 0 && flowOffset <= 4) {
            flowAtStart = true;
        }
        if (flowAtStart) {
            float progressWidth = getMeasuredWidth() * percent;
            // Alpha drops linearly from 255 at offset 0 to 0 at progressWidth - flowWidth, e.g.
            // width 400 at 50% with flowWidth 40 gives 160, so offset 80 draws at alpha 127.
            float currentRatio = flowOffset / (progressWidth - flowWidth);
            if (currentRatio > 1.0f) {
                currentRatio = 1.0f;
            }
            flowDrawable.setAlpha((int) ((1.0f - currentRatio) * 255));
        }
        flowDrawable.draw(canvas);
        // Puts the alpha back so the faded value does not stay on the drawable.
        flowDrawable.setAlpha(255);
        canvas.restore();
    }

    private void drawLayer(Canvas canvas, Drawable frontDrawable) {
        canvas.save();
        int pTop = getPaddingTop();
        canvas.translate(getPaddingLeft(), pTop);
        frontDrawable.draw(canvas);
        canvas.restore();
    }

    private void drawLayerProgress(Canvas canvas, Drawable progressDrawable) {
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        float progressF = getProgress() * 1.0f / getMax();
        // For 50/100 in a 300 px view with 10 px padding on each side, the layer is 140 px wide.
        progressDrawable.setBounds(0, 0,
                (int) (progressF * (getMeasuredWidth() - getPaddingLeft() - getPaddingRight())),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        progressDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Created while constructing the view, so it posts to the looper of the thread that built the
     * view.
     */
    private Handler handler = new Handler();
    private boolean flowStarted;
    private boolean flowAtStart;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first keeps a re-attach from running two loops at once.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                if (!flowStarted) {
                    // Until drawFlow sets flowStarted the task reposts itself at once, polling on
                    // each turn of the message loop.
                    handler.post(this);
                    return;
                }
                flowOffset += 4;
                float progress = getProgress() * 1.0f / getMax();
                int progressJ = (int) (getMeasuredWidth() * progress);
                // Wraps once the flow's right edge reaches the end of the filled width, and resets
                // the fade for the next pass.
                if (flowOffset >= progressJ - flowWidth) {
                    flowOffset = -flowWidth;
                    flowAtStart = false;
                }
                invalidate();
                handler.post(this);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopFlow();
    }

    public void stopFlow() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        flowOffset = -flowWidth;
        flowStarted = false;
        flowAtStart = false;
    }
}
