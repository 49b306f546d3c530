/*
 * Splits a fixed pixel spacing among grid cells so gaps between columns and between rows all equal
 * spacing while the outer left and right edges get none; the span count comes from the
 * constructor, not from the layout manager.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    private int spanCount;
    private int spacing;
    private int halfSpacing;
    private int remainderSpacing;
    private Paint paint;

    public GridSpacingDecoration(Context context, int spanCount, int spacingDp)
    {
        this.spanCount = spanCount;
        paint = new Paint();
        paint.setColor(Color.BLUE);
        this.spacing = DensityUtil.dpToPx(context, spacingDp);
        // Splitting into floor and remainder keeps top plus bottom equal to spacing for odd
        // values, e.g. 5px gives 2 on top and 3 below.
        halfSpacing = spacing / 2;
        remainderSpacing = spacing - halfSpacing;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // The base call resets outRect, so under any manager other than GridLayoutManager, or with
        // no SpanSizeLookup, the item ends up with no offsets.
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);
        int column = pos % spanCount;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager)
        {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();

            if (spanSizeLookup == null)
            {
                return;
            }

            //满行区域不设置offset
            if (spanSizeLookup.getSpanSize(pos) == spanCount)
            {
                outRect.top = 0;
                outRect.bottom = 0;
                outRect.left = 0;
                outRect.right = 0;
                return;
            }

            outRect.top = halfSpacing;
            outRect.bottom = remainderSpacing;
            // For 3 spans and spacing 12, columns 0, 1, 2 get left 0, 4, 8 and right 8, 4, 0, so
            // each inner gap is 12 and both edges are 0.
            outRect.left = spacing * (column) / spanCount;
            outRect.right = spacing - spacing * (column + 1) / spanCount;
        }
    }
}
