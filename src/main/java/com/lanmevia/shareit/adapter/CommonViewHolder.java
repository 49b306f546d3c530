/*
 * A RecyclerView holder that caches child views by id in a SparseArray, so lookups repeated on
 * every rebind skip findViewById after the first hit.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder{

    private SparseArray<View> views;

    public CommonViewHolder(View itemView) {
        super(itemView);
        if (views == null) {
            views = new SparseArray<>();
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Ids of zero or below return null without a lookup. A view found by findViewById is cached,
     * but a miss is not, so a missing id is searched for again on every call. The cast to T is
     * unchecked, so a wrong type fails where the caller assigns the result.
     */
    public <T extends View> T findView(int view) {
        if (view <= 0) {
            return null;
        }
        View findView = views.get(view);
        if (findView == null) {
            findView = itemView.findViewById(view);
            if (findView != null) {
                views.put(view, findView);
            }
        }
        return (T) findView;
    }

    public TextView findTextView(int view) {
        return (TextView) findView(view);
    }

    public ImageView findImageView(int view) {
        return (ImageView) findView(view);
    }
}
