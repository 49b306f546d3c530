/*
 * Shows a list of fixed images: each item is an Integer drawable resource id set directly on the
 * cover ImageView, with no Glide loading.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanmevia.shareit.R;

public class ResourceImageAdapter extends BaseListAdapter{

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    protected void bindItemView(final CommonViewHolder holder, int position) {
        // Items of any other type fail this cast.
        holder.findImageView(R.id.cover).setImageResource((Integer) getItem(position));
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.imageview , parent , false));
    }
}
