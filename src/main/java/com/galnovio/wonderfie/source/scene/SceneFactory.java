/*
 * Builds the scene list for picking a background, where every scene uses local drawable resources.
 * A blank default scene always comes first, then one scene per entry in the "scene" asset's JSON
 * array, with drawable names turned into resource ids by the app instance.
 */
package com.galnovio.wonderfie.source.scene;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneFactory {
    public static Scene createDefaultScene(){
        return createScene(R.drawable.blank_1_s, R.drawable.blank_1, -1);
    }

    private static Scene createScene(int thumb, int img_bg,int img_front){
        Scene scene = new Scene();
        // The seq is the negated background resource id, so background id 5 gives seq -5, and
        // scenes with different backgrounds get different seqs.
        scene.setSeq(-img_bg);
        scene.setThumb(thumb);
        scene.setImg_bg(img_bg);
        // Callers pass -1 for no front image, which leaves it unset.
        if (img_front > 0) {
            scene.setImg_front(img_front);
        }
        scene.setType(Scene.TYPE_LOCAL);
        return scene;
    }

    public static List<Object> loadScenes(){
        List<Object> scenes = new ArrayList<Object>();

        // Added before parsing, so the list holds at least this scene even if the asset fails to
        // parse.
        scenes.add(createDefaultScene());

        String sceneJson = AssetReader.readAsset("scene");
        try {
            JSONArray jSONArray = new JSONArray(sceneJson);
            int count = jSONArray.length();
            for (int i = 0; i < count; i ++) {
                JSONObject jsonObject = jSONArray.getJSONObject(i);
                int thumb = WFApp.getInstance().getResId("drawable", jsonObject.getString("thumb"));
                int img_bg = WFApp.getInstance().getResId("drawable", jsonObject.getString("img_bg"));
                // getString throws when the key is absent, so every entry must have "img_front",
                // but it may be empty.
                String img_front = jsonObject.getString("img_front");
                int img_front_id = -1;
                if (!TextUtils.isEmpty(img_front)) {
                    img_front_id = WFApp.getInstance().getResId("drawable", img_front);
                }

                scenes.add(createScene(thumb, img_bg, img_front_id));

            }

        } catch (JSONException e) {
            // A bad entry ends the loop, and scenes added before it stay in the list.
            e.printStackTrace();
        }


        return scenes;
    }
}
