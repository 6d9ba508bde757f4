/*
 * Contract for one row in the settings panel: view creation, cleanup, rotation.
 */
package com.torrodor.settings;

import android.view.View;
import android.view.ViewGroup;

public interface SettingItem {
	public View createView(ViewGroup vg);
	public void release();
	public void onRotate(int degrees);
}
