/*
 * Holds one magazine's detail, taken from a raw key/value map, and converts page data between JSON
 * and MagDetailItem, MagDetailText and MagDetailLayer. setRawData must come before parseFields,
 * which fills the scalar fields and builds items from the JSON string under "Rows". MagDetailDao
 * also uses the static text and layer converters to store and read its texts and layers columns,
 * so each parser and writer pair must stay mirrored.
 */
package com.galnovio.wonderfie.source.mag;

import android.text.TextUtils;

import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineDetail {

    String name;
    float price;
    long fileSize;
    String detail;
    boolean fixYn;
    int categorySeq;
    String defaultTitles;
    String shareMsgs;
    long detailTick;
    List<MagDetailItem> items;

    Map<String, Object> rawData;

    /**
     * Returns null for an empty string, a zero-length array or any parse error, so one bad element
     * discards the whole list. Keys map to fields crosswise: for example, "width" fills left and
     * "top" fills width. textsToJson writes each field back under the key it came from, so a round
     * trip keeps every value.
     */
    public static List<MagDetailText> parseTexts(String s){
        if (!TextUtils.isEmpty(s)){
            try {
                JSONArray ja = new JSONArray(s);
                int count = ja.length();
                if (count>0){
                    List<MagDetailText> list = new ArrayList<>();
                    for (int i=0; i<count; i++){
                        JSONObject jo = ja.getJSONObject(i);
                        MagDetailText item = new MagDetailText();
                        item.left = AppUtils.getInt(jo, "width", 0);
                        item.top = AppUtils.getInt(jo, "height", 0);
                        item.width = AppUtils.getInt(jo, "top", 0);
                        item.height = AppUtils.getInt(jo, "left", 0);
                        item.text = AppUtils.getString(jo, "text", "");
                        item.font = AppUtils.getString(jo, "font", "");
                        item.fontSize = AppUtils.getInt(jo, "size", 0);
                        item.color = AppUtils.getString(jo, "align", "center");
                        item.bgColor = AppUtils.getString(jo, "color", "");
                        item.alpha = AppUtils.getInt(jo, "rotate", 0);
                        list.add(item);
                    }
                    return list;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Never returns null; a null or empty list gives an empty array. If an exception occurs part
     * way, the objects added before it are kept.
     */
    public static JSONArray textsToJson(List<MagDetailText> list){
        JSONArray ja = new JSONArray();
        if (list!=null&&list.size()!=0){
            try {
                int size = list.size();
                for (int i=0; i<size; i++){
                    MagDetailText item = list.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("width", item.left);
                    jo.put("height", item.top);
                    jo.put("left", item.height);
                    jo.put("top", item.width);
                    jo.put("text", item.text);
                    jo.put("font", item.font);
                    jo.put("size", item.fontSize);
                    jo.put("align", item.color);
                    jo.put("color", item.bgColor);
                    jo.put("rotate", item.alpha);
                    ja.put(jo);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return ja;
    }

    /**
     * Elements for which MagDetailLayer.fromJson returns null are skipped. An empty string, empty
     * array or error gives null, while an array whose elements are all skipped gives an empty
     * list.
     */
    public static List<MagDetailLayer> parseLayers(String s){
        if (!TextUtils.isEmpty(s)){
            try {
                JSONArray ja = new JSONArray(s);
                int count = ja.length();
                if (count>0){
                    List<MagDetailLayer> list = new ArrayList<>();
                    for (int i=0; i<count; i++){
                        MagDetailLayer item = MagDetailLayer.fromJson(ja.getJSONObject(i));
                        if (item!=null){
                            list.add(item);
                        }
                    }
                    return list;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null or empty list gives an empty array.
     */
    public static JSONArray layersToJson(List<MagDetailLayer> list){
        JSONArray ja = new JSONArray();
        if (list!=null&&list.size()!=0){
            try {
                int size = list.size();
                for (int i=0; i<size; i++){
                    MagDetailLayer item = list.get(i);
                    ja.put(item.toJson());
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return ja;
    }

    /**
     * Missing keys give 0, empty or false, and fixYn is true only for FixYn 1. When "Rows" is
     * absent, its empty default fails to parse as JSON; the exception is caught and items keeps
     * its earlier value, as it does for an empty array. texts and layers are set only when a row
     * carries those keys.
     */
    public void parseFields() {
        categorySeq = AppUtils.getInt(rawData, "CategorySeq", 0);
        name = AppUtils.getString(rawData, "name", "");
        price = AppUtils.getFloat(rawData, "price", 0.0F);
        detailTick = AppUtils.getLong(rawData, "DetailTick", 0L);
        detail = AppUtils.getString(rawData, "detail", "");
        defaultTitles = AppUtils.getString(rawData, "DefaultTitles", "");
        shareMsgs = AppUtils.getString(rawData, "ShareMsgs", "");
        fileSize = AppUtils.getLong(rawData, "fsize", 0L);
        fixYn = AppUtils.getInt(rawData, "FixYn", 0)==1;

        try {
            JSONArray ja = new JSONArray(AppUtils.getString(rawData, "Rows", ""));
            int count = ja.length();
            if (count>0){
                items = new ArrayList<>();
                for (int i=0; i<count; i++){
                    MagDetailItem item = new MagDetailItem();
                    JSONObject jo = ja.getJSONObject(i);
                    item.setHighlighted(AppUtils.getInt(jo, "CoverYn", 0)==1);
                    item.setThumb(AppUtils.getString(jo, "img_s", ""));
                    item.setBackground(AppUtils.getString(jo, "img_bg", ""));
                    item.setFront(AppUtils.getString(jo, "img_front", ""));
                    item.setImagePositions(TemplateObject.parseImagePostion(AppUtils.getString(jo, "position", "")));
                    if (jo.has("texts")) {
                        item.setTexts(parseTexts(jo.getString("texts")));
                    }
                    if (jo.has("layers")) {
                        item.setLayers(parseLayers(jo.getString("layers")));
                    }
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRawData(Map<String, Object> rawData) {
        this.rawData = rawData;
    }

    public Map<String, Object> getRawData() {
        return rawData;
    }

    public String getName() {
        return name;
    }

    public String getShareMsgs() {
        return shareMsgs;
    }

    public String getDefaultTitles() {
        return defaultTitles;
    }

    public long getDetailTick() {
        return detailTick;
    }

    public List<MagDetailItem> getItems() {
        return items;
    }

    public long getFileSize() {
        return fileSize;
    }
}
