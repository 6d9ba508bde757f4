/*
 * Parses a JSON text once, during construction, into a key map when it is an object or an item
 * list when it is an array. By default nested objects and arrays become HashMaps and ArrayLists
 * recursively, with leaf values kept as strings; in flat mode only the top level is copied and
 * nested values stay org.json types.
 */
package com.galnovio.wonderfie.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHolder {
	private JSONObject rootObject;
	private Map<String , Object> values = new HashMap<String, Object>();
	private List<Object> items = new ArrayList<Object>();
	private boolean flatMode = false;
	private String stringKey;// the value under this key is stored as a raw string;
	
	public JsonHolder(String jsonString){
		if(TextUtils.isEmpty(jsonString))
			return;
		
		parse(jsonString);
	}
	
	public JsonHolder(String jsonString , boolean isFlatMode){
		if(TextUtils.isEmpty(jsonString))
			return;
		// Flat mode has to be set before parse, because the conversion is chosen only once; a
		// later setFlatMode call does not reconvert.
		setFlatMode(isFlatMode);
		parse(jsonString);
	}
	
	/**
	 * The object form is tried first and the array form only after a JSONException; text that is
	 * neither leaves both collections empty.
	 */
	private void parse(String jsonString){
		try {
			rootObject = new JSONObject(jsonString);
			if (flatMode)
				fillMap(rootObject);
			else
				values = toMap(rootObject);
		} catch (JSONException e1) {
			try {
				JSONArray rootList = new JSONArray(jsonString);
				if (flatMode)
					fillList(rootList);
				else
					items = toList(rootList);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	private void fillList(JSONArray rootList){
		try {
			int len = rootList.length();
			for(int i=0; i<len; i++){
				items.add(rootList.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fillMap(JSONObject root){
		try {
			// Values are copied as JSONObject.get returns them, so numbers stay numeric; an
			// exception ends the loop and keeps the entries already added.
			for(Iterator<?> iterator = root.keys(); iterator.hasNext();){
				String key = (String) iterator.next();
				Object value = root.get(key);
				values.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getString(String key , String defaultValue){
		return AppUtils.getString(values, key, defaultValue);
	}
	
	public Integer getInteger(String key , Integer defaultValue){
		// AppUtils.getInt parses the value's toString, so the string "5" from default mode and the
		// Integer 5 from flat mode both give 5.
		return AppUtils.getInt(values, key, defaultValue);
	}
	
	public List<Object> getList(){
		return items;
	}
	
	protected Map<String , Object> toMap(JSONObject object) {
	    Map<String , Object> map = new HashMap<String , Object>();
	    Iterator<?> keysItr = object.keys();
	    while(keysItr.hasNext()) {
	        String key = (String) keysItr.next();
	        
	        // If this value is a string, this key-value pair will not parse and stores as string in map.
	        if(!TextUtils.isEmpty(stringKey) && key.equalsIgnoreCase(stringKey)) {
	        	try {
	        		map.put(key, object.getString(key));
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        	}
	        	continue;
	        }
	        // Values are probed as array, then object, then string; getString turns numbers and
	        // booleans into text, so 3 is stored as "3".
	        try {
				Object value = object.getJSONArray(key);
				// we have a array;
				value = toList((JSONArray)value);
				map.put(key, value);
			} catch (JSONException e) {
				// compute this value only when it is not a array;
				try {
					Object value = object.getJSONObject(key);
					// we have an object;
					map.put(key, toMap((JSONObject)value));
				} catch (JSONException e1) {
					// compute this value whether it is a json string;
					try {
						Object value = object.getString(key);
						map.put(key, value);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
				
			}
	    }
	    return map;
	}
	
	private List<Object> toList(JSONArray array) {
	    List<Object> list = new ArrayList<Object>();
	    // Elements use the same array, object, string probing order as map values, so nested
	    // structures recurse and scalars become strings.
	    for(int i = 0; i < array.length(); i++) {
	    	try {
	    		Object value = array.getJSONArray(i);
	    		list.add(toList((JSONArray)value));
			} catch (JSONException e) {
				try {
		    		Object value = array.getJSONObject(i);
					list.add(toMap((JSONObject)value));
				} catch (JSONException e1) {
					try {
						Object value = array.getString(i);
						list.add(value);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
	    	
	    }
	    return list;
	}
	
	public void setFlatMode(boolean flat){
		flatMode = flat;
	}

}
