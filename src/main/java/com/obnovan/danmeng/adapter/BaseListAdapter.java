/*
 * Keeps a list of items for a list view, with every change going through one backing list that
 * later subclasses draw in their own getView. Each method that changes the list calls
 * notifyDataSetChanged afterwards, so the attached view redraws. getItems hands out that same
 * list, so changes made through it skip the notification. Each item's id is simply its position.
 */
package com.obnovan.danmeng.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <h2>BaseListAdapter</h2>
 * <p> A base adapter with List implementation.</p>
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected List<T> items;

    public BaseListAdapter() {
        // A null list makes the adapter start with an empty ArrayList.
        this(null);
    }

    /**
     * A list that is not null is used directly, not copied, so the caller and the adapter share
     * it.
     */
    public BaseListAdapter(List<T> items) {
        if (items == null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
        } else {
            if (this.items == null) {
                this.items = items;
            } else {
                this.items.addAll(items);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // A position past the end gives null instead of throwing, but a negative position still
        // goes to List.get.
        return position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when something is inserted or removed before
        // it.
        return position;
    }

    public void addItem(T item) {
        // Null items are dropped here and in insertItem; the bulk add and insert methods do not
        // filter nulls.
        if (item != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void insertItem(int position, T item) {
        if (item != null) {
            items.add(position, item);
            notifyDataSetChanged();
        }
    }

    public void addItems(Collection<? extends T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItemsArray(T... newItems) {
        Collections.addAll(items, newItems);
        notifyDataSetChanged();
    }

    public void insertItems(int index, Collection<? extends T> newItems) {
        items.addAll(index, newItems);
        notifyDataSetChanged();
    }

    public void insertItemsArray(int index, T... newItems) {
        // Element k goes to index + k, so the order is kept; for example, index 2 with {a, b} puts
        // a at 2 and b at 3.
        for (int i = index; i < newItems.length + index; i++) {
            items.add(i, newItems[i - index]);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItem(int index, T item) {
        items.set(index, item);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void removeAt(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    /**
     * 批量删除
     */
    public void removeAtPositions(Collection<Integer> positions) {
        // Positions are removed from the highest down so each removal leaves the lower positions
        // still waiting in place; {1, 3} removes 3 and then 1. The int loop variable picks
        // remove(int index), not remove(Object). Duplicate positions are not merged.
        ArrayList<Integer> list = new ArrayList<>(positions);
        Collections.sort(list);
        Collections.reverse(list);
        for (int i : list) {
            items.remove(i);
        }
        notifyDataSetChanged();
    }

    public void removeAllItems(Collection<T> items) {
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    /**
     * 保留共同集合的值
     */
    public void retainItems(Collection<T> items) {
        this.items.retainAll(items);
        notifyDataSetChanged();
    }

    public int indexOfItem(T item) {
        return items.indexOf(item);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * 附加或替换
     */
    public void replaceAll(List<T> newData, boolean isRefresh) {
        // When isRefresh is true the list is replaced; when false the new data is appended.
        if (isRefresh) {
            clear();
        }
        addItems(newData);
        notifyDataSetChanged();
    }
}
