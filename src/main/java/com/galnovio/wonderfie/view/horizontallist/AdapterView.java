/*
 * Base for a FrameLayout that gets its items from an Adapter. Subclasses supply and store the
 * adapter. This class holds one item-click listener and routes taps to it through
 * performItemClick. Its count and item lookups still work when no adapter is set.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A view whose children come from an Adapter and report item taps.
 */
public abstract class AdapterView<T extends Adapter> extends FrameLayout {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public AdapterView(Context context) {
		super(context);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract void setSelection(int position);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public final OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	/**
	 * With no listener set this returns false and plays no click sound; otherwise it plays the
	 * click sound before calling the listener, then returns true.
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (onItemClickListener == null) {
			return false;
		}
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		// A negative position or a missing adapter gives null; positions past the end are passed
		// straight to the adapter.
		return (adapter == null || position < 0) ? null : adapter.getItem(position);
	}

	public int getCount() {
		T adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}
}
