/*
 * Launches the photo editing screens. Each method puts the photo path under the "filepath" key of
 * a Bundle and sets that Bundle as a PageState's saved state. It then passes the PageState, with a
 * fully qualified activity class name, to the activity's launchByNameWithParams.
 */
package com.galnovio.wonderfie.util;

import android.os.Bundle;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;

public class ImageEditLauncher {

	public static void startEdit(BaseActivity activity, String photoPath) {
		Bundle state = new Bundle();
		state.putString("filepath", photoPath);
		PageState pageState = new PageState();
		pageState.setSavedState(state);
		activity.launchByNameWithParams(pageState, "com.galnovio.wonderfie.gui.EditActivity");
	}
	
	public static void startChangeBackground(BaseActivity activity , String photoPath){
		Bundle state = new Bundle();
		state.putString("filepath", photoPath);
		PageState pageState = new PageState();
		pageState.setSavedState(state);
		activity.launchByNameWithParams(pageState, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
	}
	
	public static void startBackgroundGrabCut(BaseActivity activity , String photoPath){
		Bundle state = new Bundle();
		// Only this launcher adds a "UseFor" entry, set to ChangeBackground, next to the path.
		state.putString("UseFor" , "ChangeBackground");
		state.putString("filepath" , photoPath);
		PageState pageState = new PageState();
		pageState.setSavedState(state);
		activity.launchByNameWithParams(pageState, "com.galnovio.wonderfie.gui.GrabCutActivity");
	}
}
