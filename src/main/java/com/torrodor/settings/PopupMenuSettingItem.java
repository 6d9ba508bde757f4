/*
 * Shows a setting row whose subtitle is the label of the current choice, and opens a drop-down
 * list of choices next to the row when it is tapped. showOptions installs the row's click handler.
 * Each tap builds a full-size overlay inside parentLayout, fills it with one text row per option,
 * and positions the list under the tapped row. Picking an option asks the listener whether to
 * accept it; on acceptance the subtitle and row views are refreshed and the overlay is removed.
 * The overlay is also removed when the area around the list is touched or when the item is
 * released.
 */
package com.torrodor.settings;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.Iterator;
import java.util.List;

public class PopupMenuSettingItem extends TextSettingItem {

	/**
	 * Callback used to decide whether a picked option becomes the shown selection; returning false
	 * keeps the popup open and the subtitle unchanged.
	 */
	interface OptionSelectListener {
		/**
		 * Select a menu option.
		 * @param id The option id that is selected
		 * @return Should we change the selection?
		 */
		boolean onSelect(int id);
	}

	private List<Choice> options;
	private RelativeLayout parentLayout;
	private View anchorView;
	/**
	 * Full-size overlay added to parentLayout while the list is open; null when no list is shown.
	 */
	private RelativeLayout popupLayout;

	PopupMenuSettingItem(Context context, String title, List<Choice> options, int selected, RelativeLayout parentLayout) {
		super(context, title, "");
		// The initial subtitle comes from the option matching selected, or the first enabled
		// option when no option matches.
		this.subtitle = findOption(options, selected).getLabel();
		this.options = options;
		this.parentLayout = parentLayout;
	}

	/**
	 * Places v inside parentLayout just below the anchor row, with its right edge 8dp in from the
	 * row's right edge. The loop adds up each ancestor's left and top offsets until it reaches
	 * parentLayout, and subtracts ScrollView scroll so a scrolled row is placed where it appears
	 * on screen. It requires anchorView to sit below parentLayout in the hierarchy. Example: with
	 * a 600px anchor, a 300px popup and 8dp = 16px, left grows by 600 - 16 - 300 = 284.
	 */
	private void positionPopup(View v) {
		if (anchorView != null && v != null) {
		    int left = 0;
		    int top = 0;
		    View level = anchorView;
		    while (level != parentLayout) {
		        left += level.getLeft();
		        top += level.getTop();
		        if (level instanceof ScrollView) {
		            top -= level.getScrollY();
		        }
		        level = (View) level.getParent();
		    }
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		    left += anchorView.getWidth() - AppUtils.dpToPixels(context, 8.0F) - params.width;
		    top += anchorView.getHeight() * 4 / 5;
			// Measures at the fixed width with unbounded height, so the clamp below uses the
			// list's full natural height.
			v.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int bottomMargin = AppUtils.dpToPixels(context, 32.0F);
		    // If the list would run past parentLayout's bottom minus 32dp, it is moved up so its
		    // bottom sits exactly at that margin.
		    if (top + v.getMeasuredHeight() + bottomMargin > parentLayout.getHeight()) {
		       top = parentLayout.getHeight() - v.getMeasuredHeight() - bottomMargin;
		    }
		    params.setMargins(left, top, 0, 0);

		    v.setLayoutParams(params);
		}
	}

	/**
	 * Looks up the list entry equal to a probe Choice carrying the requested id; if none matches,
	 * falls back to the first enabled option, or null when there is none.
	 */
	private Choice findOption(List<Choice> options, int id) {
		Choice selected = null;
		int index = options.indexOf(new Choice(id, "", true));
		if (index > -1) {
			selected = options.get(index);
		} else {
			Iterator<Choice> iterator = options.iterator();
			while (iterator.hasNext()) {
				Choice option = iterator.next();
				if (option.isEnabled()) {
					selected = option;
					break;
				}
			}
		}
		return selected;
	}

	/**
	 * Safe to call repeatedly, because the null check makes later calls do nothing until a new
	 * overlay is created.
	 */
	private void dismissPopup() {
		if (popupLayout != null) {
			parentLayout.removeView(popupLayout);
			popupLayout = null;
		}
	}

	@Override
	public void release() {
		super.release();
		dismissPopup();
	}

	public void showOptions(final PopupMenuSettingItem.OptionSelectListener listener) {
		setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Half the tapped row's width is used as the popup's width in the layout params
				// below, and positionPopup reads it back from there.
				int rightMargin = v.getWidth() / 2;
				if (popupLayout == null) {
					popupLayout = new RelativeLayout(context);
					parentLayout.addView(popupLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else {
					// When an overlay already exists it is reused and emptied, so repeated taps
					// never stack overlays.
					popupLayout.removeAllViews();
				}
				// The overlay consumes every touch that reaches it and closes the list, so tapping
				// outside the option rows dismisses it.
				popupLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismissPopup();
						return true;
					}
				});

				LinearLayout popupContainer = new LinearLayout(context);
				popupContainer.setOrientation(LinearLayout.VERTICAL);

				final int textPadding = AppUtils.dpToPixels(context, 12.0F);
				final int count = options.size();
				for (int i = 0; i < count; i ++) {
					final Choice option = options.get(i);
					TextView optionView = new TextView(context);
					optionView.setText(option.getLabel());
					optionView.setTextColor(context.getResources().getColorStateList(R.color.gw_setting_item_text_spinner_text));
					optionView.setTextSize(12);
					optionView.setPadding(textPadding, textPadding, textPadding, textPadding);
					optionView.setBackgroundResource(R.drawable.gw_pop_sub_item_selector);
					optionView.setEnabled(option.isEnabled());
					// A one-pixel divider is added before every option except the first, so
					// dividers appear only between rows.
					if (i != 0) {
						View divider = new View(context);
						divider.setBackgroundColor(context.getResources().getColor(R.color.gw_pop_divider));
						popupContainer.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					}
					popupContainer.addView(optionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					optionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener sees the option id first, and only a true result
							// updates the subtitle, redraws the row and closes the list.
							boolean changeSelection = listener.onSelect(option.getId());
							if (changeSelection) {
								setSubtitle(option.getLabel());
								updateViews();
								dismissPopup();
							}
						}
					});
				}

				popupLayout.addView(popupContainer, new RelativeLayout.LayoutParams(rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT));

				anchorView = v;
			    positionPopup(popupContainer);
			}
		});
	}

	/**
	 * Replaces the option list and recomputes the subtitle, but the shown text changes only on the
	 * next updateViews or createView.
	 */
	public void setOptions(List<Choice> options, int selected) {
		this.subtitle = findOption(options, selected).getLabel();
		this.options = options;
	}

}
