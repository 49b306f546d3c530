/*
 * Gives every grid cell left, right, top and bottom offsets so the outer margins match the given
 * values and every gap between columns and between rows equals spacing. Column and row come from
 * pos alone, so each item is taken as one span wide.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridOffsetDecoration extends RecyclerView.ItemDecoration{
    private int startMargin;
    private int endMargin;
    private int topMargin;
    private int bottomMargin;
    private int spacing;

    public GridOffsetDecoration(int startMarginPx, int endMarginPx, int topMarginPx, int bottomMarginPx, int spacingPx){
        this.startMargin = startMarginPx;
        this.endMargin = endMarginPx;
        this.topMargin = topMarginPx;
        this.bottomMargin = bottomMarginPx;
        this.spacing = spacingPx;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int spanCount = gridLayoutManager.getSpanCount();
            float itemWidth = (float)(startMargin + endMargin + (spanCount - 1) * spacing) / spanCount;

            int pos = parent.getChildAdapterPosition(view);

            int leftMargin = startMargin;
            leftMargin = (int) (leftMargin + (pos % spanCount) * (spacing - itemWidth));

            int topMargin = this.topMargin;
            int rightMargin = (int) (itemWidth - leftMargin);
            int bottomMargin = this.bottomMargin;

            int itemCount = gridLayoutManager.getItemCount();
            int rows;
            // rows is itemCount / spanCount rounded up, e.g. 7 items in 3 spans give 3 rows.
            if (itemCount % spanCount == 0) {
                rows = itemCount / spanCount;
            }
            else {
                rows = itemCount / spanCount + 1;
            }

            // The itemWidth split applied to rows: top=bottom=12, spacing=6 and 3 rows give
            // itemHeight 12, so rows 0, 1, 2 get top 12, 6, 0 and bottom 0, 6, 12. The int casts
            // truncate, so uneven values can make gaps differ by a pixel.
            float itemHeight = (float) (this.topMargin + this.bottomMargin + (rows - 1) * spacing) / rows;
            topMargin = (int)(topMargin + (pos / spanCount) * (spacing - itemHeight));
            bottomMargin = (int) (itemHeight - topMargin);

            outRect.set(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }
}
