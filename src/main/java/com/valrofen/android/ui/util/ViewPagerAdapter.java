/*
 * Adapts a list for a pager: each page is the view a subclass builds for one item. The view is
 * added to the pager's container when the page is needed and removed when the pager drops it, and
 * that view itself serves as the page's key.
 */
package com.valrofen.android.ui.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A pager of one view an item, each made by getView.
 */
public abstract class ViewPagerAdapter<T> extends PagerAdapter {
    private final List<T> mItems;

    public ViewPagerAdapter(List<T> items) {
        mItems = items;
    }

    protected abstract View getView(ViewGroup container, T item);

    @Override
    public int getCount() {
        // A null list counts as empty, so no page is ever requested from it.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, mItems.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
