/*
 * Reads four compound drawables from custom attributes and applies them with their intrinsic
 * bounds. On API 21 and above the drawables come straight from the TypedArray. Below that they are
 * loaded by resource id through AppCompatDrawableManager, which can inflate vector drawables on
 * older versions. The one-argument constructor has no attributes and skips this.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lanmevia.shareit.R;

public class VectorDrawableTextView extends AppCompatTextView {

    public VectorDrawableTextView(Context context) {
        super(context);
    }

    public VectorDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables(context, attrs);
    }

    public VectorDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDrawables(context, attrs);
    }

    /**
     * Styleable indices are 0 bottom, 1 start, 2 end and 3 top. A resource id of -1 marks an
     * attribute that is not set, and its drawable stays null.
     */
    void applyDrawables(Context context, AttributeSet attrs) {
        Drawable drawableStart = null;
        Drawable drawableEnd = null;
        Drawable drawableBottom = null;
        Drawable drawableTop = null;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableTextView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableStart = a.getDrawable(1);
                drawableEnd = a.getDrawable(2);
                drawableBottom = a.getDrawable(0);
                drawableTop = a.getDrawable(3);
            } else {
                int drawableStartId = a.getResourceId(1, -1);
                int drawableEndId = a.getResourceId(2, -1);
                int drawableBottomId = a.getResourceId(0, -1);
                int drawableTopId = a.getResourceId(3, -1);

                if (drawableStartId != -1) {
                    drawableStart = AppCompatDrawableManager.get().getDrawable(context, drawableStartId);
                }
                if (drawableEndId != -1) {
                    drawableEnd = AppCompatDrawableManager.get().getDrawable(context, drawableEndId);
                }
                if (drawableBottomId != -1) {
                    drawableBottom = AppCompatDrawableManager.get().getDrawable(context, drawableBottomId);
                }
                if (drawableTopId != -1) {
                    drawableTop = AppCompatDrawableManager.get().getDrawable(context, drawableTopId);
                }
            }
            // This method takes the left, top, right and bottom drawables, so start and end go to
            // the fixed left and right sides. It runs whenever attrs is non-null, so a drawable
            // that is not set is applied as null.
            setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

            a.recycle();
        }
    }
}
