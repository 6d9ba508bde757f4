package com.galnovio.wonderfie.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A {@link PagerAdapter} that recycles the views of destroyed pages by view type.
 * Subclasses supply page views through {@link #getView(int, View, ViewGroup)}.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    /**
     * getViewTypeCount runs inside this constructor, before a subclass's fields are set. An
     * override must return a value that does not depend on those fields.
     */
    RecyclingPagerAdapter(ViewRecycler recycler) {
        this.recycler = recycler;

        recycler.setViewTypeCount(getViewTypeCount());
    }

    @Override
    public void notifyDataSetChanged() {
        recycler.scrapActiveViews();
        super.notifyDataSetChanged();
    }

    /**
     * Returns the view for the page at the given position.
     *
     * @param position    The position of the view.
     * @param convertView A recycled view to reuse, might be null
     * @param parent      The ViewPager the view will be attached to.
     * @return A view corresponding to the data at the specified position.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Returns the view type of the page at the given position.
     * A return value of -1 keeps that page's view from being recycled.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The type is looked up from the position at destroy time. If the data changed since the
        // page was built, the view is filed under the position's current type.
        int typeId = getItemViewType(position);
        if (typeId != -1) {
            recycler.addScrapView(view, position, typeId);
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int typeId = getItemViewType(position);
        // Pages of type -1 always get a null convertView, so getView must build a new view for
        // them.
        View view = getView(position,
                typeId != -1 ? recycler.getScrapView(position, typeId) : null,
                container);
        container.addView(view);
        return view;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so the page object and its view are the same
        // reference.
        return view == object;
    }
}
