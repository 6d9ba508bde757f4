/*
 * Keeps a drag panel pinned to the bottom edge of the frame and pads the main view so its content
 * clears the collapsed panel. Each geometry setter and each layout pass calls applyState, which
 * recomputes the panel's Y from the frame height and the height the current state shows. A touch
 * starts in onInterceptTouchEvent, which claims a vertical move that began on the panel. It ends
 * in onTouchEvent, which on finger-up switches between COLLAPSED and ANCHORED by the direction of
 * the drag.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame holding a main view and a drag panel at its bottom. The panel shows panelHeight pixels
 * when COLLAPSED, anchoredHeight pixels when ANCHORED, and nothing when HIDDEN. Dragging the
 * collapsed panel up anchors it; dragging it down collapses it again.
 */
public class SlideView extends FrameLayout {

	public enum PanelState {
		HIDDEN, COLLAPSED, ANCHORED
	}

	/**
	 * onPanelAnchored and onPanelHidden fire only from setPanelState on a real state change;
	 * onPanelDragged fires only from onTouchEvent, just before an upward drag anchors the panel.
	 */
	public interface PanelSlideListener {
		void onPanelAnchored(View panel);

		void onPanelDragged(View panel);

		void onPanelHidden(View panel);
	}

	private PanelSlideListener slideListener;
	private View mainView;
	private View dragView;
	private int panelHeight;
	private int anchoredHeight;
	/**
	 * Starts COLLAPSED, so a panel set before any setPanelState call shows panelHeight pixels.
	 */
	private PanelState panelState = PanelState.COLLAPSED;
	private boolean touchEnabled = true;
	/**
	 * Distance in pixels a finger must travel before a move counts as a drag rather than a tap.
	 */
	private final int touchSlop;
	/**
	 * Y of the last ACTION_DOWN in frame coordinates. The intercept and touch handlers share it,
	 * so both measure the drag from the same point.
	 */
	private float downY;
	private boolean dragging;

	public SlideView(Context context) {
		this(context, null);
	}

	public SlideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		slideListener = listener;
	}

	public void setMainView(View view) {
		mainView = view;
	}

	public void setDragView(View view) {
		dragView = view;
		applyState();
	}

	public void setPanelHeight(int height) {
		panelHeight = height;
		applyState();
	}

	public void setAnchoredHeight(int height) {
		anchoredHeight = height;
		applyState();
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public PanelState getPanelState() {
		return panelState;
	}

	public void setPanelState(PanelState state) {
		// A null or unchanged state only re-places the panel and calls no listener, so re-applying
		// the current state is silent.
		if (state == null || state == panelState) {
			applyState();
			return;
		}
		panelState = state;
		applyState();
		// Listeners hear only ANCHORED and HIDDEN; a move to COLLAPSED is reported to no one.
		if (slideListener != null && dragView != null) {
			if (state == PanelState.ANCHORED) {
				slideListener.onPanelAnchored(dragView);
			} else if (state == PanelState.HIDDEN) {
				slideListener.onPanelHidden(dragView);
			}
		}
	}

	/**
	 * Pixels of the panel shown above the bottom edge for the current state; HIDDEN shows 0.
	 */
	private int visibleHeight() {
		switch (panelState) {
		case ANCHORED:
			return anchoredHeight;
		case COLLAPSED:
			return panelHeight;
		default:
			return 0;
		}
	}

	/** Places the panel at the bottom with the state's height showing. */
	private void applyState() {
		if (dragView == null) {
			return;
		}
		// Fallback height: the panel's fixed layout height if it has one, else the larger of
		// anchoredHeight and its current height.
		int fullHeight = dragView.getLayoutParams() != null && dragView.getLayoutParams().height > 0
				? dragView.getLayoutParams().height : Math.max(anchoredHeight, dragView.getHeight());
		// Before the first layout getHeight is 0, so the panel is placed against fullHeight;
		// onLayout runs applyState again with the real height.
		int parentHeight = getHeight() > 0 ? getHeight() : fullHeight;
		// the panel's top sits parentHeight - visible from the top of the frame
		dragView.setY(parentHeight - visibleHeight());
		dragView.setVisibility(panelState == PanelState.HIDDEN ? View.INVISIBLE : View.VISIBLE);
		if (mainView != null) {
			// Only the collapsed height is reserved as padding, so the extra anchored height
			// covers the main view's content instead of pushing it up.
			mainView.setPadding(mainView.getPaddingLeft(), mainView.getPaddingTop(),
					mainView.getPaddingRight(), panelState == PanelState.HIDDEN ? 0 : panelHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Re-placing after every layout keeps the panel at the bottom when the frame resizes.
		applyState();
	}

	private boolean isOnPanel(MotionEvent ev) {
		return dragView != null && panelState != PanelState.HIDDEN && ev.getY() >= dragView.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a move past the slop that began on the visible panel is taken from the
			// children; from then on onTouchEvent receives the gesture.
			if (isOnPanelAt(downY) && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	private boolean isOnPanelAt(float y) {
		return dragView != null && panelState != PanelState.HIDDEN && y >= dragView.getY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			// Claims the gesture only when it begins on the visible panel, so touches on the main
			// view pass through.
			return isOnPanel(ev);
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// Only the direction counts, not the distance. A drag past the slop that ends
				// above its start anchors a collapsed panel, one that ends below collapses an
				// anchored panel, and any other case leaves the state as it is.
				if (ev.getY() < downY && panelState == PanelState.COLLAPSED) {
					if (slideListener != null) {
						// Runs before the state changes, so the listener still sees COLLAPSED from
						// getPanelState.
						slideListener.onPanelDragged(dragView);
					}
					setPanelState(PanelState.ANCHORED);
				} else if (ev.getY() > downY && panelState == PanelState.ANCHORED) {
					setPanelState(PanelState.COLLAPSED);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return false;
	}
}
