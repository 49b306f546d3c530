/*
 * A clickable text span drawn in a fixed color that passes clicks to an optional listener and
 * ignores them when none is set.
 */
package com.lanmevia.shareit.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColorClickableSpan extends ClickableSpan {

    private int color;
    OnSpanClickListener callback;

    public void setClickCallback(OnSpanClickListener callback) {
        this.callback = callback;
    }

    public ColorClickableSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies the link color and underline; only the color is replaced
        // afterwards, so the underline stays.
        super.updateDrawState(ds);
        ds.setColor(color);
    }

    @Override
    public void onClick(View widget) {
        if (callback != null) {
            callback.onSpanClick(widget);
        }
    }

    public interface OnSpanClickListener {

        void onSpanClick(View widget);
    }
}
