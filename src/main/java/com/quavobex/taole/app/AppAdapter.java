/*
 * RecyclerView adapter base that holds its items in a private list and sends the narrowest change
 * notice for each edit. setData copies the given list, so later changes to the caller's list do
 * not reach the adapter, and null becomes an empty list. getData returns the adapter's live list.
 * Subclasses supply view holders extending AppViewHolder.
 */
package com.quavobex.taole.app;

import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.hjq.base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter over a list of items. */
public abstract class AppAdapter<T> extends BaseAdapter<AppAdapter<T>.AppViewHolder> {

    private List<T> mDataSet = new ArrayList<>();

    public AppAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    public int getCount() {
        return mDataSet.size();
    }

    public void setData(List<T> data) {
        mDataSet = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mDataSet;
    }

    public void addData(List<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int start = mDataSet.size();
        mDataSet.addAll(data);
        // For example, with 5 items, adding 3 notifies an insertion at position 5 with count 3. A
        // null or empty list sends no notice.
        notifyItemRangeInserted(start, data.size());
    }

    public void clearData() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * A position out of range throws from the list, as in setItem and removeItem.
     */
    public T getItem(int position) {
        return mDataSet.get(position);
    }

    public void setItem(int position, T item) {
        mDataSet.set(position, item);
        notifyItemChanged(position);
    }

    public void addItem(T item) {
        addItem(mDataSet.size(), item);
    }

    public void addItem(int position, T item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(T item) {
        // Removes only the first equal item; an item not in the list is ignored.
        int index = mDataSet.indexOf(item);
        if (index != -1) {
            removeItem(index);
        }
    }

    public void removeItem(int position) {
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    public abstract class AppViewHolder extends BaseAdapter<AppAdapter<T>.AppViewHolder>.BaseViewHolder {

        public AppViewHolder(@LayoutRes int id) {
            super(id);
        }

        public AppViewHolder(View itemView) {
            super(itemView);
        }
    }
}
