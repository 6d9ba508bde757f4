/*
 * Loads the scene picker's data off the main thread: built-in scenes followed by downloaded
 * templates of type 1, plus the index of the scene passed in the request. The result is a map with
 * "list" and "index" entries wrapped in a LoadResult.
 */
package com.galnovio.wonderfie.scenepicker;

import android.app.Activity;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneFactory;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenePickerHandler extends AsyncLoader {
	private static final int LOAD_PICKER = 2014101301;

	public ScenePickerHandler(Activity context) {
		super(context);
	}

	@Override
	public LoadResult loadInBackground(int requestID, LoadRequest request) {
		// Only LOAD_PICKER is handled; any other request ID yields null.
		switch(requestID){
		case LOAD_PICKER:
			return buildPickerResult(request);
		}
		return null;
	}

	private LoadResult buildPickerResult(LoadRequest request){
		List<Object> list = loadSceneList();
		
		Scene scene = (Scene) request.getPayload();
		// Stays -1 when the request carries no scene.
		int selectedIndex = -1;
		int sceneSeq = 0;
		if(scene != null) {
			// falls back to 0 when the scene is not in the list
			selectedIndex = 0;
			sceneSeq = scene.getSeq();
			// The search starts at index 1, so element 0 is reached only through the fallback, and
			// the first match wins. For example, seq 7 at position 3 gives index 3.
			for(int ii = 1, len = list.size(); ii < len; ii++) {
				Scene s = (Scene) list.get(ii);
				if(sceneSeq == s.getSeq()){
					selectedIndex = ii;
					break;
				}
			}
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("index", selectedIndex);
		return new LoadResult(result);
	}
	
	private List<Object> loadSceneList(){
		// A raw list so that templates can be appended. Built-in scenes come first, which fixes
		// the indices matched above.
		List list = SceneFactory.loadScenes();
		
		DownloadedTemplateStore store = new DownloadedTemplateStore();
		List<TemplateObject> templates = store.getTemplatesByType(1);
		if(templates != null) {
			list.addAll(templates);
		}
		
		return list;
	}
}
