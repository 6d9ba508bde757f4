/*
 * Keeps pooled page views for RecyclingPagerAdapter, one SparseArray per view type keyed by the
 * page position a view last showed. setViewTypeCount builds the caches and must run before any
 * other call, which the adapter's constructor does. Destroyed pages enter through addScrapView,
 * and new pages ask getScrapView for a view to reuse. scrapActiveViews moves views from
 * activeViews into the caches and then trims them.
 */
package com.galnovio.wonderfie.adapter;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Recycle views
 */
public class ViewRecycler {

    private View[] activeViews = new View[0];
    private int[] activeTypes = new int[0];

    private int viewTypeCount;
    private SparseArray<View>[] typeCaches;
    private SparseArray<View> singleCache;

    /**
     * Prefers the view scrapped from the same position and otherwise hands out the entry at the
     * last index, which is the highest position because SparseArray keeps keys sorted. With keys 2
     * and 5, asking for 5 returns that view, and asking for 3 also returns the one from 5. An
     * empty cache gives null.
     */
    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i=0; i<size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    /**
     * Trims each type's cache to the number of activeViews slots, removing from the highest keys
     * down; with 5 scraps and 3 slots, the two highest positions go.
     */
    private void pruneCaches() {
        final int activeCount = activeViews.length;
        final int typeCount = viewTypeCount;
        final SparseArray<View>[] typeCaches = this.typeCaches;
        for (int i = 0; i < typeCount; i++) {
            SparseArray<View> cache = typeCaches[i];
            final int scrapCount = cache.size();
            final int excess = scrapCount - activeCount;
            for (int j = scrapCount - 1, k = 0; k < excess; j--, k++) {
                cache.remove(cache.keyAt(j));
            }
        }
    }

    View getScrapView(int position, int viewTypeId) {
        SparseArray<View> viewArray;
        // With a single view type the id is ignored; with several, an id outside
        // 0..viewTypeCount-1, such as -1, yields null.
        if (viewTypeCount == 1) {
            viewArray = singleCache;
        } else {
            if (viewTypeId < 0 || viewTypeId >= typeCaches.length) {
                // no views, nothing to retrieve
                return null;
            }
            viewArray = typeCaches[viewTypeId];
        }

        return retrieveFromScrap(viewArray, position);
    }

    // Whenever the data set changes, we need to scrap all of the active views
    void scrapActiveViews() {
        final  View[] activeViews = this.activeViews;
        final int[] activeTypes = this.activeTypes;
        final boolean multipleCaches = viewTypeCount > 1;

        SparseArray<View> scrapViews = singleCache;

        // Each occupied slot is emptied before the recycle check, so views of rejected types are
        // dropped; accepted ones are cached under the slot index.
        for (int i = activeViews.length - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                int whichScrap = activeTypes[i];

                activeViews[i] = null;
                activeTypes[i] = -1;

                if (!shouldRecycleViewType(whichScrap)) {
                    continue;
                }

                if (multipleCaches) {
                    scrapViews = typeCaches[whichScrap];
                }
                scrapViews.put(i, victim);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Clears any accessibility delegate before reuse; the method exists only from
                    // that API level on.
                    victim.setAccessibilityDelegate(null);
                }
            }
        }

        pruneCaches();
    }

    /**
     * Replaces every cache with an empty one, so calling it again discards all scrapped views.
     */
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        singleCache = scrapViews[0];
        typeCaches = scrapViews;
    }

    void addScrapView(View view, int position, int viewTypeId) {
        // With several types, viewTypeId must lie in 0..viewTypeCount-1 or the array index throws;
        // a second view for the same position replaces the first.
        SparseArray<View> viewArray = viewTypeCount == 1 ? singleCache : typeCaches[viewTypeId];
        viewArray.put(position, view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setAccessibilityDelegate(null);
        }
    }

    /**
     * Override this to always return false to prevent any view recycling
     * @param viewType - view type id
     * @return true if views of this type should be recycled
     *          false if views of this type should not be recycled.
     *          Defaults to true for all non-negative viewTypeIds
     */
    protected boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }

}
