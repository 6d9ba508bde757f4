package com.galnovio.wonderfie.view.multiview;

import android.view.MotionEvent;

/**
 * Turns touch events into drag, pinch-zoom and rotate gestures on the object under the finger.
 * In mode 0 one finger drags and two fingers scale and rotate the target about their midpoint;
 * in mode 1 (set by the listener when a handle is touched) one finger rotates and scales the
 * target about its centre. Each gesture ends back in mode 0.
 */
public class PinchTypes<T> {

	/** The view that owns the objects being moved. */
	public interface TouchListener {
		/** The object at the touch point, or null. */
		Object findTarget(GestureInfo info);

		/** Fills state with the target's current position, scale and angle. */
		void updateTransform(Object target, PinchState state);

		/** Applies a new position, scale and angle; returns whether the target moved. */
		boolean dispatchGesture(Object target, PinchState state, GestureInfo info);

		/** Mode 1: the finger moved from (x1, y1) to (x2, y2). */
		void transformWidget(Object target, float x1, float y1, float x2, float y2);

		/** A gesture on target started. */
		void onWidgetDrag(Object target, GestureInfo info);

		/** The gesture on target ended. */
		void notifyChange(Object target, GestureInfo info);
	}

	/** Where the fingers are: their midpoint, span and angle. */
	public static class GestureInfo {
		private float x, y, spanX, spanY, diameter, angle;
		private boolean multiTouch;
		private int action;

		void set(MotionEvent event) {
			action = event.getActionMasked();
			int count = event.getPointerCount();
			int up = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
			float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
			int used = 0;
			for (int i = 0; i < count && used < 2; i++) {
				if (i == up) {
					continue;
				}
				if (used == 0) {
					x0 = event.getX(i);
					y0 = event.getY(i);
				} else {
					x1 = event.getX(i);
					y1 = event.getY(i);
				}
				used++;
			}
			multiTouch = used > 1;
			if (multiTouch) {
				x = (x0 + x1) / 2;
				y = (y0 + y1) / 2;
				spanX = Math.abs(x1 - x0);
				spanY = Math.abs(y1 - y0);
				diameter = (float) Math.hypot(spanX, spanY);
				angle = (float) Math.atan2(y1 - y0, x1 - x0);
			} else {
				x = x0;
				y = y0;
				spanX = spanY = diameter = angle = 0;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public boolean isMultiTouch() {
			return multiTouch;
		}

		public float getMultiTouchDiameter() {
			return diameter;
		}

		public float getMultiTouchAngle() {
			return angle;
		}

		public int getAction() {
			return action;
		}
	}

	/** Position, scale and angle (radians) of a target. */
	public static class PinchState {
		private float x, y, scale = 1, scaleX = 1, scaleY = 1, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float x, float y, boolean updateScale, float scale, boolean updateScaleXY, float scaleX,
				float scaleY, boolean updateAngle, float angle) {
			this.x = x;
			this.y = y;
			this.updateScale = updateScale;
			this.scale = scale == 0 ? 1 : scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX == 0 ? 1 : scaleX;
			this.scaleY = scaleY == 0 ? 1 : scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	private static final float MIN_SPAN = 10f;

	private final TouchListener listener;
	private final GestureInfo info = new GestureInfo();
	private final PinchState startState = new PinchState();
	private final PinchState newState = new PinchState();
	private Object target;
	private int mode;
	private boolean wasMultiTouch;
	private float startX, startY, startSpanX, startSpanY, startDiameter, startAngle;
	private float lastX, lastY;

	public PinchTypes(TouchListener listener) {
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public boolean onTouchEvent(MotionEvent event) {
		info.set(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = 0;
			target = listener.findTarget(info);
			if (target != null) {
				listener.onWidgetDrag(target, info);
				anchor();
			}
			return target != null;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			if (target != null) {
				anchor();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (target == null) {
				return true;
			}
			if (wasMultiTouch != info.isMultiTouch()) {
				anchor();
				return true;
			}
			if (mode == 1 && !info.isMultiTouch()) {
				listener.transformWidget(target, lastX, lastY, info.getX(), info.getY());
				lastX = info.getX();
				lastY = info.getY();
				return true;
			}
			float x = startState.getX() + info.getX() - startX;
			float y = startState.getY() + info.getY() - startY;
			float scale = startState.getScale();
			float scaleX = startState.getScaleX();
			float scaleY = startState.getScaleY();
			float angle = startState.getAngle();
			if (info.isMultiTouch()) {
				if (startState.updateScale && startDiameter >= MIN_SPAN && info.getMultiTouchDiameter() >= MIN_SPAN) {
					scale *= info.getMultiTouchDiameter() / startDiameter;
				}
				if (startState.updateScaleXY && startSpanX >= MIN_SPAN && info.spanX >= MIN_SPAN) {
					scaleX *= info.spanX / startSpanX;
				}
				if (startState.updateScaleXY && startSpanY >= MIN_SPAN && info.spanY >= MIN_SPAN) {
					scaleY *= info.spanY / startSpanY;
				}
				if (startState.updateAngle) {
					angle += info.getMultiTouchAngle() - startAngle;
				}
			}
			newState.set(x, y, startState.updateScale, scale, startState.updateScaleXY, scaleX, scaleY,
					startState.updateAngle, angle);
			listener.dispatchGesture(target, newState, info);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (target != null) {
				listener.notifyChange(target, info);
			}
			target = null;
			mode = 0;
			return true;
		default:
			return true;
		}
	}

	/** Starts measuring from the current fingers and the target's current transform. */
	private void anchor() {
		listener.updateTransform(target, startState);
		wasMultiTouch = info.isMultiTouch();
		startX = lastX = info.getX();
		startY = lastY = info.getY();
		startSpanX = info.spanX;
		startSpanY = info.spanY;
		startDiameter = info.getMultiTouchDiameter();
		startAngle = info.getMultiTouchAngle();
	}
}
