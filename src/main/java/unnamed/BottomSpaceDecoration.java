/*
 * Adds extra space below the last item of a RecyclerView run by a LinearLayoutManager, which
 * includes its GridLayoutManager subclass; the dp value becomes pixels once, in the constructor.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanmevia.shareit.App;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration
{
    private int bottomSpacing;

    public BottomSpaceDecoration(int bottomSpacingDp)
    {
        this.bottomSpacing = DensityUtil.dpToPx(App.getInstance(), bottomSpacingDp);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager)
        {
            // Only the item at the last adapter position gets the bottom offset; every other item
            // keeps outRect as passed in.
            if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
            {
                outRect.set(0, 0, 0, bottomSpacing);
            }
        }
    }

}
