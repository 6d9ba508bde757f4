/*
 * Lets the user place a square draggable marker inside a drag area, keeping separate portrait and
 * landscape positions in PreferenceStore under one of two key sets chosen by the constructor flag.
 * show binds views once, then loads stored positions and lays out the marker as soon as the drag
 * area has a nonzero size, either at once or from the layout listener. Drag release, the arrow
 * buttons and reset change the current orientation's position, and ok saves it before calling the
 * listener. Positions are centre offsets in units of the drag area's shorter side; applyPosition
 * turns them into margins and clamps them to the area.
 */
package com.torrodor.settings;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.DragRelativeLayout;

public class RotateOverlayController implements DragRelativeLayout.OnViewReleasedListener {

	private Context context;
	/**
	 * Rotation in degrees from setOrientation; 0 and 180 count as portrait, and any other value as
	 * landscape.
	 */
	private int orientation;

	private RotateLayout rotateLayout;
	private DragRelativeLayout dragLayout;
	private View dragView;
	
	/**
	 * Shorter side of the drag area at load time; viewSize, a third of it, is the marker's width
	 * and height.
	 */
	private int baseSize;
	private int viewSize;
	/**
	 * Marker centre offsets from the drag area centre in baseSize units, one pair per orientation;
	 * applyPosition, syncFromView, save and reset only touch the pair for the current orientation.
	 */
	private float landscapeX, landscapeY;
	private float portraitX, portraitY;
	
	private boolean useAltStore;
	
	private ControlListener listener;
	
	/**
	 * Re-places the marker whenever the drag area changes to a new nonzero size, loading stored
	 * values the first time. Comparing against lastWidth and lastHeight skips layout passes that
	 * keep the size, including the one caused by applyPosition's own setLayoutParams.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		int lastWidth, lastHeight;
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0 &&
				(dragLayout.getWidth() != lastWidth || dragLayout.getHeight() != lastHeight)) {
				lastWidth = dragLayout.getWidth();
				lastHeight = dragLayout.getHeight();
				if (!initialized) {
					loadStoredPosition();	
				}
				applyPosition();
			}
		}
	};
	private boolean initialized = false;
	
	public static interface ControlListener {
		public void onConfirm ();
		public void onCancel ();
	}
	
	public RotateOverlayController (RotateLayout rotateLayout, boolean isAlternative) {
		context = rotateLayout.getContext();
		this.rotateLayout = rotateLayout;
		useAltStore = isAlternative;
	}

	/**
	 * A step of 0.05 on a drag area whose shorter side is 600 px moves the marker by 30 px;
	 * applyPosition then clamps the result.
	 */
	private void moveBy (float xr, float yr) {
		if(isPortrait()){
			portraitX += xr;
			portraitY += yr;
		} else {
			landscapeX += xr;
			landscapeY += yr;
		}
		applyPosition();
	}
	
	private boolean isPortrait () {
		return (orientation == 0 || orientation == 180);
	}
	
	private void nudgeLeft () {
		moveBy(-0.05f, 0);
	}
	
	private void nudgeUp () {
		moveBy(0, -0.05f);
	}
	private void nudgeRight () {
		moveBy(0.05f, 0);
	}
	private void nudgeDown () {
		moveBy(0, 0.05f);
	}

	/**
	 * dragView works as a once-only flag, so the listeners are bound once across repeated shows.
	 */
	private void bindViews () {
		if (dragView != null) {
			return;
		}
		dragLayout = (DragRelativeLayout) rotateLayout.findViewById(R.id.dragRl);
		dragView = dragLayout.findViewById(R.id.viewDrag);
		dragView.setTag(new DragRelativeLayout.DragTag(true, true));
		dragLayout.setOnViewReleasedListener(this);
		
		rotateLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		rotateLayout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is written before onConfirm runs.
				save();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		rotateLayout.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});

		View left = rotateLayout.findViewById(R.id.left);
		View up = rotateLayout.findViewById(R.id.up);
		View right = rotateLayout.findViewById(R.id.right);
		View down = rotateLayout.findViewById(R.id.down);
		
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nudgeLeft();
			}
		});
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nudgeUp();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nudgeRight();
			}
		});
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nudgeDown();
			}
		});
	}

	private void loadStoredPosition () {
		initialized = true;
		// baseSize and viewSize are only computed here, so later size changes keep them; for a
		// 900x1500 area, baseSize is 900 and viewSize is 300. The new width and height take effect
		// through setLayoutParams in applyPosition.
		baseSize = Math.min(dragLayout.getWidth(), dragLayout.getHeight());
		viewSize = baseSize / 3;
		dragView.getLayoutParams().width = viewSize;
		dragView.getLayoutParams().height = viewSize;

		// The flag picks the Stick keys; the H keys load the portrait pair and the V keys the
		// landscape pair.
		if (!useAltStore) {
			portraitX = PreferenceStore.getMidpointHX(context);
			portraitY = PreferenceStore.getMidpointHY(context);
			landscapeX = PreferenceStore.getMidpointVX(context);
			landscapeY = PreferenceStore.getMidpointVY(context);
		} else {
			portraitX = PreferenceStore.getMidpointStickHX(context);
			portraitY = PreferenceStore.getMidpointStickHY(context);
			landscapeX = PreferenceStore.getMidpointStickVX(context);
			landscapeY = PreferenceStore.getMidpointStickVY(context);
		}
	}

	private void applyPosition () {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
		float x, y;
		if (isPortrait()) {
			x = portraitX;
			y = portraitY;
		} else {
			x = landscapeX;
			y = landscapeY;
		}

		// positions are offsets from the center, in units of baseSize
		int leftMargin = (int) (dragLayout.getWidth() / 2f + baseSize * x - viewSize / 2f);
		int topMargin = (int) (dragLayout.getHeight() / 2f + baseSize * y - viewSize / 2f);

		// keep the view inside the drag area
		if (leftMargin < 0) {
			x = -(dragLayout.getWidth() - viewSize) / (float) baseSize / 2f;
			leftMargin = 0;
		}
		else if (leftMargin + viewSize > dragLayout.getWidth()) {
			leftMargin = dragLayout.getWidth() - viewSize;
			x = (dragLayout.getWidth() - viewSize) / (float) baseSize / 2f;
			
		}
		
		if (topMargin < 0) {
			y = -(dragLayout.getHeight() - viewSize) / (float) baseSize / 2f;
			topMargin = 0;
		}
		else if (topMargin + viewSize > dragLayout.getHeight()) {
			topMargin = dragLayout.getHeight() - viewSize;
			y = (dragLayout.getHeight() - viewSize) / (float) baseSize / 2f;
			
		}

		// Writing back the clamped values keeps repeated nudges past an edge from adding up beyond
		// it.
		if (isPortrait()) {
			portraitX = x;
			portraitY = y;
		} else {
			landscapeX = x;
			landscapeY = y;
		}

		params.setMargins(leftMargin, topMargin, 0, 0);
		dragView.setLayoutParams(params);
	}
	
	private void syncFromView () {
		// Inverse of the margin formula, ((left+right)/2 - width/2)/baseSize; for left 390, right
		// 690 and width 900 it gives (1080-900)/900/2 = 0.1.
		float centerX = (dragView.getLeft() + dragView.getRight() - dragLayout.getWidth()) / (float) baseSize / 2f;
		float centerY = (dragView.getTop() + dragView.getBottom() - dragLayout.getHeight()) / (float) baseSize / 2f;

		if (isPortrait()) {
			portraitX = centerX;
			portraitY = centerY;
		}
		else {
			landscapeX = centerX;
			landscapeY = centerY;
		}
	}
	
	public void show() {
		bindViews();
		rotateLayout.setVisibility(View.VISIBLE);
		// If the area has no size yet, the layout listener loads and places the marker once it
		// gets one.
		if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0) {
			loadStoredPosition();
			applyPosition();	
		}
		dragLayout.addOnLayoutChangeListener(layoutListener);
	}

	/**
	 * Only records the value; the other orientation's position appears on the next applyPosition.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		rotateLayout.setOrientation(orientation);
	}

	@Override
	public void onRelease(View view) {
		// Releases of any other child leave the offsets alone.
		if (dragView != view) {
			return;
		}
		syncFromView();
	}

	public void setListener(ControlListener listener) {
		this.listener = listener;
	}
	
	public void hide () {
		rotateLayout.setVisibility(View.GONE);
		if (dragLayout != null) {
			dragLayout.removeOnLayoutChangeListener(layoutListener);
		}
	}
	
	public void save () {
		// The position is read back from the view first; only the current orientation's pair is
		// stored, so unsaved edits to the other orientation are kept in memory only.
		syncFromView();
		if (isPortrait()) {
			if (!useAltStore) {
				PreferenceStore.setMidpointHX(context, portraitX);
				PreferenceStore.setMidpointHY(context, portraitY);
			}
			else {
				PreferenceStore.setMidpointStickHX(context, portraitX);
				PreferenceStore.setMidpointStickHY(context, portraitY);
			}
			
		}
		else {
			if (!useAltStore) {
				PreferenceStore.setMidpointVX(context, landscapeX);
				PreferenceStore.setMidpointVY(context, landscapeY);
			}
			else {
				PreferenceStore.setMidpointStickVX(context, landscapeX);
				PreferenceStore.setMidpointStickVY(context, landscapeY);
			}
		}
	}
	
	/**
	 * Applies the default offsets for the current orientation only; nothing is stored until save.
	 */
	public void reset () {
		if (isPortrait()) {
			if (!useAltStore) {
				portraitX = PreferenceStore.getDefaultMidpointHX();
				portraitY = PreferenceStore.getDefaultMidpointHY();	
			}
			else {
				portraitX = PreferenceStore.getDefaultMidpointStickHX();
				portraitY = PreferenceStore.getDefaultMidpointStickHY();
			}
			
		}
		else {
			if (!useAltStore) {
				landscapeX = PreferenceStore.getDefaultMidpointVX();
				landscapeY = PreferenceStore.getDefaultMidpointVY();	
			}
			else {
				landscapeX = PreferenceStore.getDefaultMidpointStickVX();
				landscapeY = PreferenceStore.getDefaultMidpointStickVY();
			}
		}
		applyPosition();
	}
}
