/*
 * Generic RecyclerView adapter that holds a list of items and turns row clicks into position
 * callbacks. Both bind entry points cast the holder to CommonViewHolder, tag the row view with its
 * adapter position and register the adapter as its click listener, then hand off to subclass
 * hooks. onClick reads that Integer tag back and passes it to the OnItemClickListener. Subclasses
 * supply bindItemView and may override bindPayloads, which by default ignores payloads and does a
 * full bind.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener listener;
    private List<T> items;

    public BaseListAdapter() {
    }

    /**
     * A null list counts as empty, and getItem relies on this for its bounds check.
     */
    protected int getDataSize() {
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the list reference without notifying RecyclerView, so callers must trigger the
     * refresh themselves.
     */
    public void setItems(List<T> values) {
        this.items = values;
    }

    /**
     * Returns null for any position outside 0 to size-1, and for every position while the list is
     * null.
     */
    public T getItem(int position) {
        if (position >= 0 && position < getDataSize()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CommonViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItemWithPayloads((CommonViewHolder) holder, position, payloads);
    }

    public void bindItem(CommonViewHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        bindItemView(holder, position);
    }

    public void bindItemWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        bindPayloads(holder, position, payloads);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A row whose tag a subclass has replaced with a non-Integer object is passed over here.
        if (tag != null && tag instanceof Integer && listener != null) {
            listener.onItemClick(v, (Integer) tag);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected abstract void bindItemView(CommonViewHolder holder, int position);

    protected void bindPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        bindItemView(holder, position);
    }
}
