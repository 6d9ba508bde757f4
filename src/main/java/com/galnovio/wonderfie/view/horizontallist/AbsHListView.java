/*
 * Builds the list from a HorizontalScrollView holding a single LinearLayout row. On setAdapter and
 * on each data change, fillRow clears the row and asks the adapter for a new view for every item,
 * so no view is recycled. A tap on an item goes through performItemClick unless the item has its
 * own listener. setSelection and scrollToPosition post their scroll so it runs after the row is
 * laid out.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontal list: a scrolling row that holds one view per adapter item and rebuilds it when the
 * adapter's data changes.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

	/** Layout parameters for the item views of a horizontal list. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private final HorizontalScrollView scroller;
	private final LinearLayout row;
	private ListAdapter adapter;
	private Drawable selector;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public AbsHListView(Context context) {
		this(context, null);
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		// Stretches the row to the visible width when its items are narrower than the scroller.
		scroller.setFillViewport(true);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The row is WRAP_CONTENT wide, so it grows with its items and becomes scrollable.
		scroller.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRow();
	}

	private void fillRow() {
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// Captured per iteration so each click listener reports its own item.
			final int position = i;
			View item = adapter.getView(i, null, row);
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			// An item without layout params is WRAP_CONTENT wide and as tall as the row; only
			// width and height carry over into the row's params.
			if (lp == null) {
				lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			row.addView(item, new LinearLayout.LayoutParams(lp.width, lp.height));
			// An adapter that listens to its own items (fonts, colours) keeps its listener.
			if (adapter.isEnabled(i) && !item.hasOnClickListeners()) {
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						performItemClick(v, position, adapter.getItemId(position));
					}
				});
			}
			if (selector != null) {
				// Each item gets its own drawable from the selector's constant state, so items
				// keep separate pressed states; an item that already has a background keeps it.
				Drawable.ConstantState state = selector.getConstantState();
				if (state != null && item.getBackground() == null) {
					item.setBackground(state.newDrawable());
				}
			}
		}
	}

	/** Scrolls so that the item at position is the first one shown. */
	@Override
	public void setSelection(final int position) {
		// Posted so the children have been laid out and their left edges are valid when it runs;
		// an out-of-range position does nothing.
		post(new Runnable() {
			@Override
			public void run() {
				if (position >= 0 && position < row.getChildCount()) {
					scroller.scrollTo(row.getChildAt(position).getLeft(), 0);
				}
			}
		});
	}

	public void scrollToPosition(final int position) {
		post(new Runnable() {
			@Override
			public void run() {
				if (position >= 0 && position < row.getChildCount()) {
					View child = row.getChildAt(position);
					int x = scroller.getScrollX();
					// Scrolls the least needed. An item hidden on the left is aligned to the left
					// edge, one cut off on the right is aligned to the right edge, and a fully
					// visible one stays put. With scroll 0 and width 500, an item spanning
					// 450..600 scrolls to 100.
					if (child.getLeft() < x) {
						scroller.smoothScrollTo(child.getLeft(), 0);
					} else if (child.getRight() > x + scroller.getWidth()) {
						scroller.smoothScrollTo(child.getRight() - scroller.getWidth(), 0);
					}
				}
			}
		});
	}

	public void setSelector(int resId) {
		setSelector(getContext().getResources().getDrawable(resId));
	}

	public void setSelector(Drawable drawable) {
		selector = drawable;
	}

	public void setCacheColorHint(int color) {
		// A colour of 0 clears the scroller's background.
		scroller.setBackground(color == 0 ? null : new ColorDrawable(color));
	}
}
