/*
 * Draws a horizontal segmented control whose children must be TextViews, each stretched to an
 * equal width. The group paints the tab backgrounds itself in onDraw: the first tab has rounded
 * left corners, the last has rounded right corners and middle tabs are plain rectangles, with the
 * selected color at currentPosition. It then strokes a rounded border over everything in the
 * foreground pass. A click on a child goes through onClick to setCurrentPosition, which repaints,
 * recolors the texts and notifies the listener.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmevia.shareit.R;

import unnamed.DensityUtil;

public class TabGroup extends LinearLayout implements View.OnClickListener {

    private float cornerRadius;
    private int borderWidth;
    private int selectedColor;
    private int normalColor;
    private int selectedTextColor;
    private int normalTextColor;

    private Paint paint;

    private OnItemSelectListener itemSelectListener;
    /**
     * When false, clicks are ignored. setSelected is ignored too, because it works through
     * performClick. setCurrentPosition still applies.
     */
    private boolean selectionEnabled = true;
    /**
     * Starts at 0, so the first tab is selected until something else is chosen. It is not
     * bounds-checked.
     */
    private int currentPosition;

    /**
     * The transparent background matters because a ViewGroup with no background skips onDraw, and
     * the tabs would never be painted. Styleable indices map as: 0 border width (default 1 dp), 1
     * normal color, 2 normal text color, 3 corner radius (default 0), 4 selected color, 5 selected
     * text color.
     */
    private void initAttributes(AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(HORIZONTAL);
        final Context ctx = getContext();
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TabGroup);
        selectedColor = a.getColor(4, getResources().getColor(R.color.colorAccent));
        normalColor = a.getColor(1, Color.WHITE);
        borderWidth = a.getDimensionPixelSize(0,
                DensityUtil.dpToPx(ctx, 1.0F));
        cornerRadius = a.getDimensionPixelSize(3, DensityUtil.dpToPx(ctx, 0.0F));
        selectedTextColor = a.getColor(5, Color.WHITE);
        normalTextColor = a.getColor(2, getResources().getColor(R.color.colorAccent));
        a.recycle();
        // paint used for the tab backgrounds and the border
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    }

    public int getIndex() {
        return currentPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The backgrounds are painted before super.onDraw, so the children's text is drawn on top
        // of them.
        drawTabs(canvas);
        super.onDraw(canvas);
    }

    /**
     * Every index is drawn once. The selected and unselected paths share the same shape choice and
     * differ only in fill color. With a single child only the first-tab shape is used.
     */
    private void drawTabs(Canvas canvas) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            if (currentPosition == i) {
                drawSelectedTab(canvas, currentPosition);
            } else {
                drawUnselectedTab(canvas, i);
            }
        }
    }

    private void drawSelectedTab(Canvas canvas, int selectedPosition) {
        int childCount = getChildCount();
        if (selectedPosition == 0) {
            drawFirstTab(canvas, selectedPosition, true);
        } else if (selectedPosition == childCount - 1) {
            drawLastTab(canvas, selectedPosition, true);
        } else {
            drawMiddleTab(canvas, selectedPosition, true);
        }
    }

    private void drawUnselectedTab(Canvas canvas, int position) {
        int childCount = getChildCount();
        if (position == 0) {
            drawFirstTab(canvas, position, false);
        } else if (position == childCount - 1) {
            drawLastTab(canvas, position, false);
        } else {
            drawMiddleTab(canvas, position, false);
        }
    }

    // 第一个Tab，左侧两个圆角
    private void drawFirstTab(Canvas canvas, int position, boolean isSelected) {
        View view = getChildAt(0);
        if (view == null) {
            return;
        }
        //圆角背景Path
        Path path = new Path();
        path.reset();
        RectF rectF;
        //右下角
        path.moveTo(view.getMeasuredWidth(), view.getMeasuredHeight());  //将终点移动最右、最下的点
        path.lineTo(cornerRadius, view.getMeasuredHeight()); //右下角连到左下角的圆角起始点
        //左下角圆角
        rectF = new RectF(borderWidth, getMeasuredHeight() - borderWidth - (cornerRadius * 2), borderWidth + (cornerRadius * 2), getMeasuredHeight() - borderWidth);
        path.arcTo(rectF, 90, 90);
        path.lineTo(borderWidth, cornerRadius + borderWidth);  //左下角圆角到左上角圆角起始点
        //左上角圆角
        rectF = new RectF(borderWidth, borderWidth, borderWidth + (cornerRadius * 2), borderWidth + (cornerRadius * 2));
        path.arcTo(rectF, 180, 90);
        path.lineTo(view.getMeasuredWidth(), borderWidth);  //左上角圆角到右上角
        //右上角回到起点，path关闭
        path.close();
        paint.setStyle(Paint.Style.FILL);
        if (isSelected) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(normalColor);
        }
        canvas.drawPath(path, paint);
    }

    // 最后一个Tab，右侧两个圆角
    private void drawLastTab(Canvas canvas, int position, boolean isSelected) {
        View view = getChildAt(position);
        if (view == null) {
            return;
        }
        //圆角背景Path
        Path path = new Path();
        path.reset();
        RectF rectF;
        //左上角
        path.moveTo(getMeasuredWidth() - view.getMeasuredWidth(), borderWidth);  //将终点移动最左最上面的点
        path.lineTo(getMeasuredWidth() - cornerRadius, borderWidth);
        //右上角圆角
        rectF = new RectF(getMeasuredWidth() - (cornerRadius * 2) - borderWidth, borderWidth, getMeasuredWidth() - borderWidth, borderWidth + (cornerRadius * 2));
        path.arcTo(rectF, -90, 90);
        //右下角
        path.lineTo(getMeasuredWidth() - borderWidth, getMeasuredHeight() - borderWidth - cornerRadius);
        //右下角圆角
        rectF = new RectF(getMeasuredWidth() - borderWidth - (cornerRadius * 2), getMeasuredHeight() - borderWidth - (cornerRadius * 2), getMeasuredWidth() - borderWidth, getMeasuredHeight() - borderWidth);
        path.arcTo(rectF, 0, 90);
        //左下角
        path.lineTo(getMeasuredWidth() - view.getMeasuredWidth(), getMeasuredHeight() - borderWidth);
        //左上角回到起点，path关闭
        path.close();

        paint.setStyle(Paint.Style.FILL);
        if (isSelected) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(normalColor);
        }
        canvas.drawPath(path, paint);
    }


    /**
     * Middle tabs fill from the child's left to its right, inset by borderWidth at the top and
     * bottom only, with no rounding.
     */
    private void drawMiddleTab(Canvas canvas, int position, boolean isSelected) {
        View view = getChildAt(position);
        if (view == null) {
            return;
        }
        RectF rectF = new RectF(view.getLeft(), borderWidth, view.getRight(), view.getBottom() - borderWidth);
        paint.setStyle(Paint.Style.FILL);
        if (isSelected) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(normalColor);
        }
        canvas.drawRect(rectF, paint);
    }

    /**
     * The border is drawn after the children, so it sits above the backgrounds and the text.
     */
    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        drawBorder(canvas);
    }

    /**
     * A stroke is centered on its path, so insetting by half the width keeps it inside the view: a
     * 2 px border is inset 1 px. It uses the same radius as the tab arcs and always the selected
     * color.
     */
    private void drawBorder(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(selectedColor);
        RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        rectF.inset(borderWidth * 1.0f / 2, borderWidth * 1.0f / 2);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    /**
     * Every addView overload runs styleTab before adding, so each path rejects non-TextView
     * children and gets the equal-weight layout.
     */
    @Override
    public void addView(View child) {
        styleTab(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        child.setLayoutParams(params);
        styleTab(child);
        super.addView(child, params);

    }

    @Override
    public void addView(View child, int index) {
        styleTab(child);
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        // These are LinearLayout params. styleTab then overrides width and height to 0 and
        // MATCH_PARENT.
        child.setLayoutParams(new LayoutParams(width, height));
        styleTab(child);
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        child.setLayoutParams(params);
        styleTab(child);
        // super receives the params styleTab installed, so width 0 and weight 1 win over whatever
        // the caller passed.
        super.addView(child, index, child.getLayoutParams());
    }

    /**
     * Any child that is not a TextView throws IllegalArgumentException. The child's background is
     * removed so the painted tab shows through, and params that are not LinearLayout params are
     * replaced. With width 0 and weight 1, three tabs in 300 px get about 100 px each. The group
     * becomes the click listener of every tab.
     */
    private void styleTab(View child) {
        if (!(child instanceof TextView)) {
            throw new IllegalArgumentException("Child must be instance of TextView !");
        }

        child.setBackground(null);
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null || !(p instanceof LayoutParams)) {
            p = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        p.width = 0;
        p.height = LayoutParams.MATCH_PARENT;
        ((LayoutParams) p).weight = 1;
        child.setLayoutParams(p);
        ((TextView) child).setGravity(Gravity.CENTER);
        child.setOnClickListener(this);
    }


    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemSelectListener = listener;
    }

    /**
     * Only a matching index has any effect, so an out-of-range value does nothing. The click path
     * means this respects selectionEnabled and fires the listener.
     */
    public void setSelected(int selected) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }

        for (int i = 0; i < childCount; i++) {
            if (selected == i) {
                View tabAt = getChildAt(i);
                tabAt.performClick();
            }
        }
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    @Override
    public void onClick(View v) {
        if (!selectionEnabled) {
            return;
        }

        int pos = indexOfChild(v);
        setCurrentPosition(pos);
    }

    public void setCurrentPosition(int selectedPosition) {
        // Choosing the tab that is already current returns early and does not notify the listener.
        if(currentPosition == selectedPosition){
            return;
        }
        currentPosition = selectedPosition;
        invalidate();
        updateTextColors();
        if (itemSelectListener != null) {
            itemSelectListener.onItemSelected(currentPosition, getChildAt(currentPosition), this);
        }
    }

    /**
     * Children inflated from XML are in place by now, so the default tab gets its selected text
     * color without a click.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTextColors();
    }

    /**
     * Colors the child at currentPosition as selected when such a child exists.
     */
    private void updateTextColors() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(normalTextColor);
        }
        // getChildAt returns null when currentPosition is out of range, and then no text is
        // highlighted.
        View selected = getChildAt(currentPosition);
        if (selected != null) {
            ((TextView) selected).setTextColor(selectedTextColor);
        }
    }

    public TabGroup(Context context) {
        this(context, null);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors end here. With null attrs the styled-attribute defaults apply.
     */
    public TabGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public interface OnItemSelectListener {

        /**
         * Receives the new index, the tab view at that index and the group itself.
         */
        void onItemSelected(int position, View v, TabGroup group);
    }
}
