package com.lanmevia.shareit.adapter.stickyheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A vertical LinearLayoutManager that draws the header of the section at the top of the list over
 * the list's top edge. The next header pushes it up as it arrives.
 */
public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyHeaderSource source;
    private final HeaderDecoration decoration = new HeaderDecoration();
    private boolean headersElevated = true;

    public StickyLayoutManager(Context context, StickyHeaderSource source) {
        super(context);
        this.source = source;
    }

    /**
     * Whether the pinned header casts a shadow on the rows below it.
     */
    public void setHeadersElevated(boolean elevated) {
        headersElevated = elevated;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(decoration);
        super.onDetachedFromWindow(view, recycler);
    }

    /**
     * Adapter position of the header above the first visible row, or -1 when no header precedes it.
     */
    public int getStickyHeaderPosition() {
        List<?> items = source.getItems2();
        int position = findFirstVisibleItemPosition();
        for (int i = items == null ? -1 : Math.min(position, items.size() - 1); i >= 0; i--) {
            if (items.get(i) instanceof StickyHeader) {
                return i;
            }
        }
        return -1;
    }

    private boolean isHeader(int position) {
        List<?> items = source.getItems2();
        return position >= 0 && position < items.size() && items.get(position) instanceof StickyHeader;
    }

    /**
     * Binds the pinned header into a holder of its own and draws it over the rows.
     */
    class HeaderDecoration extends RecyclerView.ItemDecoration {
        private RecyclerView.ViewHolder holder;
        private final Paint shadowPaint = new Paint();

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int position = getStickyHeaderPosition();
            View first = getChildCount() > 0 ? getChildAt(0) : null;
            // A header already at the top needs no copy drawn over it.
            if (position < 0 || first == null || (getPosition(first) == position && first.getTop() >= 0)) {
                return;
            }
            RecyclerView.Adapter adapter = parent.getAdapter();
            int type = adapter.getItemViewType(position);
            if (holder == null || holder.getItemViewType() != type) {
                holder = adapter.createViewHolder(parent, type);
            }
            adapter.bindViewHolder(holder, position);
            View header = holder.itemView;
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int height = lp != null && lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(width, height);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            // The next header pushes the pinned one up once it reaches its bottom edge.
            int top = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (getPosition(child) > position && isHeader(getPosition(child))) {
                    top = Math.min(0, child.getTop() - header.getHeight());
                    break;
                }
            }
            c.save();
            c.translate(0, top);
            header.draw(c);
            if (headersElevated) {
                int shadow = header.getHeight() / 8;
                shadowPaint.setShader(new LinearGradient(0, header.getHeight(), 0, header.getHeight() + shadow,
                        0x40000000, 0, Shader.TileMode.CLAMP));
                c.drawRect(0, header.getHeight(), header.getWidth(), header.getHeight() + shadow, shadowPaint);
            }
            c.restore();
        }
    }
}
