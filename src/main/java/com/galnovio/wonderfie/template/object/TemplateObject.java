package com.galnovio.wonderfie.template.object;

import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.storage.TemplateQuery;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the template kinds. Subclasses supply the type, parsing and download path, and
 * Parcelable handling is left to them.
 */
public abstract class TemplateObject implements Parcelable{
	
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_SERVER = 2;	// default
	
	public static final String SCENE = "com.galnovio.wonderfie.source.scene.Scene";
	public static final String FONT = "com.galnovio.wonderfie.source.font.Font";
	public static final String MAGAZINE = "com.galnovio.wonderfie.source.mag.Magazine";

	protected String name;
	protected int seq;
	protected int type = TYPE_SERVER;
	protected Map<String, Object> rowData;

	public abstract int getTempType();
	public abstract String getTempTypeName();
	public abstract void parseData();

	public abstract String dlBasePath();	public String getName() {
		return name;
	}
	/**
	 * Writes fields width/height/left/top as keys w/h/l/t. A null or empty list gives an empty array. On an
	 * exception, the objects added so far are returned.
	 */
	public static JSONArray parse2JsonArray(List<ImagePosition> imgPosList){
		JSONArray json = new JSONArray();
		if(imgPosList==null || imgPosList.size()==0){
		    return json;
		}
		try{
    		int size = imgPosList.size();
    		for(int i=0;i<size;i++){
    			ImagePosition ip = imgPosList.get(i);
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put("w", ip.width);
    			jsonObj.put("h", ip.height);
    			jsonObj.put("l", ip.left);
    			jsonObj.put("t", ip.top);
    			json.put(jsonObj);
    		}
		}catch (Exception e) {
		    e.printStackTrace();
        }
		return json;
	}
	/**
	 * Reverse of parse2JsonArray. Missing keys become 0, and negative l/t are clamped. An empty or
	 * malformed string gives an empty list, never null. For example, [{"w":10,"h":5,"l":-3}] gives
	 * width=10, height=5, left=0, top=0.
	 */
	public static List<ImagePosition> parseImagePostion(String posStr){
	    Logger.debug(TemplateQuery.class, "pos:"+posStr);
		if(!TextUtils.isEmpty(posStr)){
			try {
				JSONArray array = new JSONArray(posStr);
				List<ImagePosition> posList = new ArrayList<ImagePosition>();
				int size = array.length();
				for(int i=0;i<size;i++){
					JSONObject json = array.getJSONObject(i);
					ImagePosition ip = new ImagePosition();
					ip.width = AppUtils.getInt(json, "w", 0);
					ip.height = AppUtils.getInt(json, "h", 0);
					ip.left = AppUtils.getInt(json, "l", 0);
					if(ip.left<0){	// negative offsets are clamped to 0
						ip.left = 0;
					}
					ip.top = AppUtils.getInt(json, "t", 0);
					if(ip.top<0){	// negative offsets are clamped to 0
						ip.top = 0;
					}
					posList.add(ip);
				}
				return posList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<ImagePosition>();
	}

	public void setName(String name) {
		this.name = name;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public void setRowData(Map<String, Object> rowData) {
		this.rowData = rowData;
	}
	public Map<String, Object> getRowData(){
		return rowData;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int t) { this.type = t; }
	
}
