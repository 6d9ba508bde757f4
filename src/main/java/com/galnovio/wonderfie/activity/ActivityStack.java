/*
 * Keeps a process-wide stack of open screens as ToggleListener entries and walks it from the top
 * to finish screens or from the bottom to reset them. getInstance must run first, since it creates
 * the shared static stack. The finish loops never pop entries; each rereads the top after
 * finishing it, so it moves on only once that entry has been taken off through remove.
 */
package com.galnovio.wonderfie.activity;

import android.app.Activity;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.ToggleListener;

import java.util.ListIterator;
import java.util.Stack;

public class ActivityStack {
	private static ActivityStack instance;

	private static Stack<ToggleListener> activities;

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
			activities = new Stack<ToggleListener>();
		}
		return instance;
	}

	public void remove(ToggleListener activity) {
		if (activities.contains(activity)) {
			activities.remove(activity);
		}
	}

	public void popAbove(String activityName) {
		try {
			while (true) {
				// On an empty stack lastElement throws NoSuchElementException, and the catch below
				// is what ends the loop then.
				ToggleListener activity = activities.lastElement();
				if (activity == null) {
					break;
				}

				if (activity.getClass().getName().equals(activityName)) {
					break;
				} else {
					this.finishActivity(activity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean contains(Class cls) {
		if (activities == null || activities.size() == 0) {
			return false;
		}
		ListIterator<ToggleListener> it = activities.listIterator();
		if (null==it) {
			return false;
		}
		while (it.hasNext()) {
			ToggleListener t = it.next();
			// Matches by fully qualified class name, so any instance of the class counts.
			if (t.getClass().getName().equals(cls.getName())) {
				return true;
			}
		}
		return false;
	}

	public BaseActivity getTop() {
		try {
			// Returns null both when the stack is empty and when the top entry is not a
			// BaseActivity.
			return (BaseActivity) activities.lastElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void finishActivity(ToggleListener activity) {
		if (null != activity) {
			((Activity) activity).finish();
		}
	}

	public void popAbove(Class cls) {
		this.popAbove(cls.getName());
	}

	public void finishAbove(String activityName) {
		try {
			while (true) {
				ToggleListener activity = activities.lastElement();
				if (activity == null) {
					break;
				}

				// Unlike popAbove, the matching entry is finished as well.
				if (activity.getClass().getName().equals(activityName)) {
					finishActivity(activity);
					break;
				} else {
					this.finishActivity(activity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishAll(){
		try {
			while (true) {
				ToggleListener activity = activities.lastElement();
				if (activity == null) {
					break;
				}
				this.finishActivity(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void push(ToggleListener activity) {
		if (activity != null) {
			activities.add(activity);
		}
	}

	public void finishAbove(Class cls) {
		this.finishAbove(cls.getName());
	}

	// every entry except the topmost one
	public void stopAll() {
		if (activities == null || activities.size() == 0) {
			return;
		}
		ListIterator<ToggleListener> it = activities.listIterator();
		if (null==it) {
			return;
		}
		while (it.hasNext()) {
			ToggleListener t = it.next();
			// With [A, B, C], A and B get onToggle(true) and onReset, and C is reached with
			// nothing after it, so it is left alone.
			if (!it.hasNext()) {
				return;
			}
			t.onToggle(true);
			t.onReset();
		}
	}

}
