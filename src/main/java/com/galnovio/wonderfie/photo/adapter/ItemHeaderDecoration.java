package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.photo.object.AlbumRepository;

import java.util.Calendar;
import java.util.List;

/**
 * Draws a sticky date header over the top of a grouped photo grid. On each frame, onDrawOver takes
 * the first visible position and reads its SectionInfo from the shared items list. It then
 * inflates a fresh title view, fills in date, weekday and count, measures it, lays it out at the
 * top and draws it onto the canvas. When the next group nears the top, the canvas is shifted up so
 * the new header appears to push the old one away. The items list must match the adapter positions
 * of the RecyclerView.
 */
public class ItemHeaderDecoration extends RecyclerView.ItemDecoration {
	public static String emptyValue = "0";
	/**
	 * Data list
	 */
	private List<AlbumRepository.SectionItem> items;

	/**
	 * Layoutinflater of context that RecyclerView reside
	 */
	private LayoutInflater inflater;

	private Context context;
	/**
	 * Header's height
	 */
	private int headerHeight;

	/**
	 * headerHeight is in pixels; it sets both the push threshold and the exact height for headers
	 * whose layout gives a fixed height.
	 */
	public ItemHeaderDecoration(Context context, List<AlbumRepository.SectionItem> items, int headerHeight) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.headerHeight = headerHeight;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
    }

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// The cast assumes a GridLayoutManager; a missing layout manager or an empty grid draws
		// nothing.
		GridLayoutManager layoutmanager = (GridLayoutManager) parent.getLayoutManager();
		if (layoutmanager == null)
			return;
		int position = layoutmanager.findFirstVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		// Header entry of the first visible position.
		AlbumRepository.SectionInfo curentPhotoEntry = items.get(position).getSection();
		// The holder is null when the position has no laid-out view; in that case the header is
		// drawn without shifting.
		RecyclerView.ViewHolder curentHolder = parent.findViewHolderForLayoutPosition(position);
		boolean flag = false;
		if (curentHolder != null) {
			View curentView = curentHolder.itemView;
			// Push the header up when the next group is reaching the top.
			if (position + 2 < items.size()) {
				// Looks two positions ahead and compares section timestamps; both sections must be
				// non-null for a push.
				AlbumRepository.SectionInfo nextPhotoEntry = items.get(position + 2).getSection();
				if (curentPhotoEntry != null && nextPhotoEntry != null && curentPhotoEntry.getTimestamp() != nextPhotoEntry.getTimestamp() && (curentView.getHeight() + curentView.getTop() < headerHeight)) {
					// Move upward to draw.
					c.save();
					// Example: headerHeight 100, view top -30 and height 80 give a bottom of 50,
					// so dy is -50 and the header is drawn 50 pixels higher.
					float dy = curentView.getHeight() + curentView.getTop() - headerHeight;
					c.translate(0, dy);
					// Records that save was called, so the matching restore runs after drawing.
					flag = true;
				}
			}
		}
		View titleView = inflater.inflate(R.layout.photo_item_title, parent, false);
		// Check whether we have the photo title in current position.
		if (curentPhotoEntry != null) {
			TextView date = (TextView) titleView.findViewById(R.id.tv_date);
			TextView week = (TextView) titleView.findViewById(R.id.tv_week);
			TextView count = (TextView) titleView.findViewById(R.id.tv_count);
			// Only the current calendar year is compared; headers from other years include the
			// year in the date text.
			String year = String.valueOf(Calendar.getInstance()
					.get(Calendar.YEAR));
			String dateText = "";
			if (year.equals(curentPhotoEntry.getYear())) {
				dateText = context.getString(
						R.string.wf_myphoto_date_month_day,
						curentPhotoEntry.getMonth(), curentPhotoEntry.getDay());
			} else {
				dateText = context.getString(
						R.string.wf_myphoto_date_year_month_day,
						curentPhotoEntry.getYear(), curentPhotoEntry.getMonth(),
						curentPhotoEntry.getDay());
			}
			date.setText(dateText);
			week.setText(curentPhotoEntry.getWeekday());
			String counts = context.getString(R.string.wf_myphoto_photo_group_count);
			count.setText(String.format(counts, curentPhotoEntry.getCount()));
		}
		// The inflated root's layout params are cast to RecyclerView.LayoutParams; without params,
		// nothing is measured or drawn.
		RecyclerView.LayoutParams layoutparam = (RecyclerView.LayoutParams) titleView.getLayoutParams();
		if (layoutparam != null) {
			int widthSpec = getWidthMeasureSpec(layoutparam, parent);
			int heightSpec = getHeightMeasureSpec(layoutparam, parent);
			titleView.measure(widthSpec, heightSpec);

			layoutHeader(parent, titleView);

			titleView.draw(c);
			if (flag) {
				c.restore();
			}
		}

	}

	/**
	 * Places the header at the parent's left padding and the parent's top, sized to its measured
	 * dimensions.
	 */
	private void layoutHeader(RecyclerView parent, View header) {
		int startX = parent.getPaddingLeft();
		int startY = parent.getTop();
		// 如果不对headerView重新布局，HeaderView显示可能会不全。
		// The HeaderView may not shown in a whole unless we layout it.
		header.layout(startX, startY, startX + header.getMeasuredWidth(),
				startY + header.getMeasuredHeight());
	}

	/**
	 * Get the width of HeaderView through the RecycleView's one.
	 */
	private int getWidthMeasureSpec(RecyclerView.LayoutParams layoutParams,
									RecyclerView parent) {
		final int widthSpec;

		// Example: a 1080 pixel wide parent with 16 pixels of padding on each side gives 1048.
		// This is exact for MATCH_PARENT and an upper bound for WRAP_CONTENT; any other width is
		// used exactly.
		if (layoutParams.width == RecyclerView.LayoutParams.MATCH_PARENT) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth()
					- parent.getPaddingLeft() - parent.getPaddingRight(),
					View.MeasureSpec.EXACTLY);
		} else if (layoutParams.width == RecyclerView.LayoutParams.WRAP_CONTENT) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth()
					- parent.getPaddingLeft() - parent.getPaddingRight(),
					View.MeasureSpec.AT_MOST);
		} else {
			widthSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width,
					View.MeasureSpec.EXACTLY);
		}
		return widthSpec;
	}

	private int getHeightMeasureSpec(RecyclerView.LayoutParams layoutParams,
									 RecyclerView parent) {
		final int heightSpec;

		if (layoutParams.height == RecyclerView.LayoutParams.MATCH_PARENT) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight()
							- parent.getPaddingTop() - parent.getPaddingBottom(),
					View.MeasureSpec.EXACTLY);
		} else if (layoutParams.height == RecyclerView.LayoutParams.WRAP_CONTENT) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight()
					- parent.getPaddingTop() - parent.getPaddingBottom(),
					View.MeasureSpec.AT_MOST);
		} else {
			// A fixed height in the layout is replaced by headerHeight rather than taken from
			// layoutParams.height.
			heightSpec = View.MeasureSpec.makeMeasureSpec(headerHeight,
					View.MeasureSpec.EXACTLY);
		}

		return heightSpec;
	}

}
