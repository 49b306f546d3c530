/*
 * ImageView that sizes its own layout params from each bitmap once the static maxWidth is above
 * zero. The width defaults to maxWidth minus 16dp, and the height follows the bitmap's aspect
 * ratio, capped at 0.7 of that width. With maxWidth unset it behaves like a plain ImageView.
 */
package com.lanmevia.shareit.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.lanmevia.shareit.AppUtils;

import unnamed.DensityUtil;

public class FunnyAdCoverImageView extends AppCompatImageView {

    public static int maxWidth;

    public FunnyAdCoverImageView(Context context) {
        super(context);
    }

    public FunnyAdCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunnyAdCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (maxWidth <= 0) {
            super.setImageBitmap(bm);
            return;
        }

        int coverWidth = 0;
        int coverHeight = 0;
        if (bm != null) {
            coverWidth = bm.getWidth();
            coverHeight = bm.getHeight();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // Requires layout params, so the view must be added to a parent before a bitmap is set.
        if (params.width <= 0) {
            params.width = maxWidth - DensityUtil.dpToPx(AppUtils.getAppContext(), 16.0F);
        }
        if (coverWidth <= 0) {
            params.height = 0;
        } else {
            final float mLimitRatio = 0.7f;
            // With a width of 600px, a 1000x500 bitmap gives min(0.7, 0.5) * 600 = 300, and a
            // 400x800 bitmap gives min(0.7, 2.0) * 600 = 420.
            params.height = (int) (Math.min(mLimitRatio, coverHeight / (float) coverWidth) * params.width);
        }

        super.setImageBitmap(bm);
    }
}
