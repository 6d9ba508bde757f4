/*
 * Builds magazine template data for the app from a bundled JSON asset named "magazine" and from
 * drawable resources. loadConfig parses the asset once into the static magConfig, and every public
 * loader reads from that cached object. The "magList" section supplies the template list entries,
 * and the "magDetailList" section supplies per-page details keyed by sequence number. Each
 * template's "cover" and "inside" arrays hold sequence numbers that are looked up in
 * magDetailList. The sequence -9999 marks the free-collage entry, a blank page, or a request for
 * the pages of every template, depending on the caller.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册模板数据，从本地配置读取
 */
public class MagazineLoader {
    /**
     * Parsed asset cache shared by every static method; it stays null until the first loadConfig
     * call and is then reused for the life of the process.
     */
    private static JSONObject magConfig;

    /**
     * Builds a position rectangle from the four values; the parameter order is height, width,
     * left, top, not the usual left/top first.
     */
    private static ImagePosition createPosition(int height, int width, int left, int top) {
        ImagePosition imagePosition = new ImagePosition();
        imagePosition.height = height;
        imagePosition.width = width;
        imagePosition.left = left;
        imagePosition.top = top;
        return imagePosition;
    }

    /**
     * thumb, bg and front become the item's thumbnail, background and foreground. Type is always
     * 1. Texts and layers are set only when non-null.
     */
    private static MagDetailItem createDetailItem(int seq, Object thumb, Object bg, Object front,
                                                  List<ImagePosition> positions, List<MagDetailText> texts, List<MagDetailLayer> layers) {
        MagDetailItem item = new MagDetailItem();
        item.setType(MagDetailItem.TYPE_LOCAL);
        item.setSeq(seq);
        item.setThumb(thumb);
        item.setBackground(bg);
        item.setFront(front);
        item.setImagePositions(positions);
        if (texts != null) {
            item.setTexts(texts);
        }
        if (layers !=null) {
            item.setLayers(layers);
        }
        return item;
    }

    /**
     * Looks up magDetailList under the id written as a decimal string, resolves the three image
     * names to drawable ids, and builds the position, text and layer lists; a missing key or field
     * throws JSONException to the caller.
     */
    private static MagDetailItem parseDetailItem(int id, JSONObject magDetailList) throws JSONException {
        JSONObject magDetail = magDetailList.getJSONObject(""+id);

        int thumb = WFApp.getInstance().getResId("drawable", magDetail.getString("thumb"));
        int bg = WFApp.getInstance().getResId("drawable", magDetail.getString("img_bg"));
        int front = WFApp.getInstance().getResId("drawable", magDetail.getString("img_front"));
        List<ImagePosition> positionList;

        // The key is read with this exact spelling; an empty array falls back to the single
        // full-size default position.
        JSONArray postions = magDetail.getJSONArray("postions");
        if (postions!=null && postions.length()!=0) {
            positionList = new ArrayList<ImagePosition>();
            for (int i=0, c=postions.length(); i<c; i++) {
                JSONObject position = postions.getJSONObject(i);
                ImagePosition imagePosition = createPosition(position.getInt("height"),
                        position.getInt("width"),
                        position.getInt("left"),
                        position.getInt("top"));
                positionList.add(imagePosition);
            }
        } else {
            positionList = defaultPositions();
        }

        List<MagDetailText> textList = null;
        // Texts and layers are stored as strings and handed to MagazineDetail for parsing; when a
        // key is absent the list stays null, so createDetailItem leaves that field unset.
        if (magDetail.has("texts")) {
            String textListData = magDetail.getString("texts");
            textList = MagazineDetail.parseTexts(textListData);
        }

        List<MagDetailLayer> layerList = null;
        if (magDetail.has("layers")) {
            String layerListData = magDetail.getString("layers");
            layerList = MagazineDetail.parseLayers(layerListData);
        }
        return createDetailItem(id, thumb, bg, front, positionList, textList, layerList);
    }

    private static TemplateObject createMagazine(int id, String name, int img) {
        Magazine magazine = new Magazine();
        magazine.setSeq(id);
        magazine.setType(TemplateObject.TYPE_LOCAL);
        magazine.setName(name);
        magazine.setImg(img);
        return magazine;
    }

    /**
     * The free-collage entry with seq -9999 is always first, followed by one Magazine for each key
     * of magList in the order keys() returns them.
     */
    public static List<TemplateObject> loadMagazines() {
        List<TemplateObject> list = new ArrayList<TemplateObject>();
        // 固定有一个自由拼贴选项
        list.add(createMagazine(-9999,
                WFApp.getInstance().getString(R.string.wf_source_magazine_freecomb),
                R.drawable.mgz_freecomb));
        if (list.size()==1) {
            try {
                magConfig = loadConfig();
                // 遍历模板列表
                JSONObject magList = magConfig.getJSONObject("magList");
                Iterator<String> keys = magList.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject magazineData = magList.getJSONObject(key);
                    String name = magazineData.getString("name");
                    String imgId = magazineData.getString("img");
                    int mgzImg = WFApp.getInstance().getResId("drawable", imgId);
                    TemplateObject mag = createMagazine(
                            Integer.valueOf(key).intValue(), name, mgzImg);
                    list.add(mag);
                }
            } catch (JSONException e) {
                // On a JSON error the list still holds the free-collage entry and any templates
                // parsed before the failure.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The blank page uses seq -9999, the blank_1 drawables for thumbnail and background, 0 as its
     * foreground, and the default position; getDetailItem returns it for seq -9999.
     */
    public static MagDetailItem createBlankItem() {
        return createDetailItem(-9999, R.drawable.blank_1_s, R.drawable.blank_1, 0, defaultPositions(), null, null);
    }

    public static List<MagDetailItem> getCoverItems(int id) {
        return loadDetailItems(id, 1);
    }

    public static List<MagDetailItem> getInsideItems(int id) {
        return loadDetailItems(id, 2);
    }

    public static List<MagDetailItem> getDetailItems(int id) {
        return loadDetailItems(id, 0);
    }

    // category: 0-both; 1-cover; 2-inside
    private static List<MagDetailItem> loadDetailItems(int id, int category) {
        // Returns null when id is not a key of magList, or when a JSONException is thrown before
        // the list is created.
        List<MagDetailItem> list = null;
        try {
            // -9999 concatenates the pages of every template in magList, so the same page appears
            // twice if two templates list its sequence.
            if (id == -9999) {
                list = new ArrayList<>();
                if (list.size()==0) {
                    // 取所有模板的cover/inside列表
                    magConfig = loadConfig();
                    JSONObject magList = magConfig.getJSONObject("magList");
                    JSONObject magDetailList = magConfig.getJSONObject("magDetailList");
                    Iterator<String> keys = magList.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject magazine = magList.getJSONObject(key);
                        list.addAll(collectDetailItems(magazine, magDetailList, category));
                    }
                }
            } else {
                magConfig = loadConfig();
                // The id is matched as a decimal string key; for an unknown id nothing is parsed.
                if (magConfig.getJSONObject("magList").has(""+id)) {
                    JSONObject magDetailList = magConfig.getJSONObject("magDetailList");
                    list = new ArrayList<>();
                    // 遍历列表对应的详情列表
                    JSONObject magazine = magConfig.getJSONObject("magList").getJSONObject(""+id);
                    list.addAll(collectDetailItems(magazine, magDetailList, category));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    private static List<MagDetailItem> parseDetailItems(JSONArray arr, JSONObject data) throws
            JSONException {
        List<MagDetailItem> list = new ArrayList<>();
        for (int i=0, len=arr.length(); i<len; i++) {
            int seq = arr.getInt(i);
            MagDetailItem item = parseDetailItem(seq, data);
            list.add(item);
        }
        return list;
    }

    /**
     * Covers always come before inside pages. For example, with cover [3, 4], inside [7] and
     * category 0, the result is pages 3, 4, 7; with category 2 it is only 7.
     */
    private static List<MagDetailItem> collectDetailItems(JSONObject magazine, JSONObject magDetailList, int category) throws JSONException {
        List<MagDetailItem> list = new ArrayList<>();
        if (category == 0 || category == 1) {
            JSONArray cover = magazine.getJSONArray("cover");
            list.addAll(parseDetailItems(cover, magDetailList));
        }
        if (category == 0 || category == 2) {
            JSONArray inside = magazine.getJSONArray("inside");
            list.addAll(parseDetailItems(inside, magDetailList));
        }
        return list;
    }

    /**
     * The asset is read and parsed only while the cache is empty; a parse failure leaves magConfig
     * null, so the next call tries again.
     */
    private static JSONObject loadConfig() throws JSONException {
        if (magConfig == null) {
            String data = AssetReader.readAsset("magazine");
            magConfig = new JSONObject(data);
        }
        return magConfig;
    }

    /**
     * Returns the blank item for -9999, otherwise parses the page from magDetailList; returns null
     * when the sequence is missing or malformed.
     */
    public static MagDetailItem getDetailItem(int seq) {
        if (seq==-9999) {
            return createBlankItem();
        }

        MagDetailItem item = null;
        try {
            magConfig = loadConfig();
            JSONObject magDetailList = magConfig.getJSONObject("magDetailList");
            item = parseDetailItem(seq, magDetailList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * A fresh list with one 640-wide, 960-high rectangle at the origin is built on each call, so
     * callers can change it without affecting other items.
     */
    private static List<ImagePosition> defaultPositions() {
        List<ImagePosition> imagePositions = new ArrayList<>();
        imagePositions.add(createPosition(960, 640, 0, 0));
        return imagePositions;
    }
}
