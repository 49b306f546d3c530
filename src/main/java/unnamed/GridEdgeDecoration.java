/*
 * Spaces a GridLayoutManager grid so the outer left and right margins and the gaps between columns
 * come out even, gives full-span items no offsets, and adds top spacing to a row that follows a
 * full-span item.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridEdgeDecoration extends RecyclerView.ItemDecoration
{
    private int startMargin;
    private int endMargin;
    private int spacing;

    public GridEdgeDecoration(int startMarginPx, int endMarginPx, int spacingPx)
    {
        this.startMargin = startMarginPx;
        this.endMargin = endMarginPx;
        this.spacing = spacingPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager)
        {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int spanCount = gridLayoutManager.getSpanCount();
            int pos = parent.getChildAdapterPosition(view);
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            int spanSize = spanSizeLookup.getSpanSize(pos);
            int column = spanSizeLookup.getSpanIndex(pos, spanCount);
            spanSizeLookup.getSpanGroupIndex(pos, spanCount);

            if (spanSize == spanCount)
            {
                //跨度为spanCount的为占满行，这种情况不设置边距
                outRect.set(0, 0, 0, 0);
            }
            else
            {
                int leftMargin = startMargin;
                int topMargin = 0;

                // pos - column - 1 is the item just before this row's first cell; if that item is
                // full-span, this row sits directly under it and gets spacing on top.
                if (pos - column - 1 >= 0 && spanSizeLookup.getSpanSize(pos - column - 1) == spanCount)
                {
                    topMargin = spacing;
                }

                // Each item carries the same total left plus right offset; e.g. start=end=16,
                // spacing=8 and 3 spans give 16, and columns 0, 1, 2 get left 16, 8, 0 and right
                // 0, 8, 16, so every gap is 8.
                float itemWidth = (float) (startMargin + endMargin + (spanCount - 1) * spacing) / spanCount;

                leftMargin = (int) (leftMargin + column * (spacing - itemWidth));
                outRect.set(leftMargin, topMargin, (int) (itemWidth - leftMargin), spacing);
            }
        }

    }
}
