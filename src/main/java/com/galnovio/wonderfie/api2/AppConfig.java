/*
 * Keeps the server's app configuration as JSON text in the app preferences under "appConfig",
 * answers lookups from that stored copy and refreshes it in the background. Each getConfig call
 * returns the stored copy at once and starts a thread that posts a getConfig request through
 * GatewayUrl under a shared lock, until one fetch matches or is accepted. When the fetched text
 * differs and RetCode is 1, it replaces the stored copy, a changed Loading image is swapped in the
 * ad directory, and an update action is broadcast. The getters read from the stored copy, so a
 * fresh config shows only on later calls.
 */
package com.galnovio.wonderfie.api2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches ConfigHolder, and class
     * initialisation makes that happen once.
     */
    private static class ConfigHolder {
        private final static AppConfig INSTANCE = new AppConfig();
    }

    public static AppConfig getInstance() {
        return ConfigHolder.INSTANCE;
    }

    /**
     * Set once a fetch returns text equal to the stored config or a RetCode of 1; after that the
     * threads from getConfig do nothing. Failed or rejected fetches leave it false, so the next
     * getConfig tries again.
     */
    private boolean configChecked = false;
    /**
     * Serialises the background threads so that concurrent getConfig calls do not post overlapping
     * fetches.
     */
    private Object lock = new Object();

    private AppConfig() {
    }

    /**
     * The same URL always maps to the same file in the ad directory, which is how a cached image
     * is found again or deleted.
     */
    private String getLocalPath(String url) {
        return FileStorage.getAdDir() + FileStorage.encodeUrlFileName(url);
    }

    private void fetchConfig() {
        try {
            GatewayUrl request = new GatewayUrl("", "getConfig", false, true);
            request.post();
            if (!request.getError()) {
                String response = request.getResponseText();
                SharedPreferences preferences = WFApp.getInstance().getPreferences();
                String config = preferences.getString("appConfig", "");
                // Comparing raw text first skips parsing and the image work when nothing changed;
                // an empty stored value never equals a non-empty response.
                if(config.equals(response)){
                    configChecked = true;
                    return;
                }
                JSONObject result = new JSONObject(response);
                if (result.getInt("RetCode") == 1) {
                    configChecked = true;
                    // Saved before the image step, so a JSONException in the Loading block still
                    // leaves the new config stored but skips the broadcast below.
                    preferences.edit().putString("appConfig", result.toString()).commit();
                    if(result.has("Loading")){
                        String newImage = result.getJSONObject("Loading").getString("img");
                        String oldImage = "";
                        if(!TextUtils.isEmpty(config)) {
                            JSONObject cfg = new JSONObject(config);
                            if (cfg.has("Loading")) {
                                oldImage = AppUtils.getString(cfg.getJSONObject("Loading"), "img", "");
                            }
                        }

                        // Example: old img a.png and new b.png delete the cached a.png and
                        // download b.png; both a.png does nothing. With no old config oldImage
                        // stays empty and only the download runs.
                        if(!oldImage.equals(newImage)){
                            if(!TextUtils.isEmpty(oldImage)) {
                                String oldImagePath = getLocalPath(oldImage);
                                File cache = new File(oldImagePath);
                                if (cache.exists()) {
                                    cache.delete();
                                }
                            }
                            cacheImage(newImage);
                        }
                    }
                    WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.appconfig.update");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before the download ends, so callers cannot tell when or whether the file exists; an
     * empty URL makes the thread exit without work.
     */
    public void cacheImage(final String imageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(imageUrl)) {
                    String filepath = getLocalPath(imageUrl);
                    FileStorage.downloadFile(imageUrl, filepath);
                }
            }
        }).start();
    }

    /**
     * Returns null when nothing is stored yet or the stored text is not valid JSON. Each call
     * starts a new thread, even after the config was checked.
     */
    public JSONObject getConfig() {
        JSONObject cfg = null;
        String config = WFApp.getInstance().getPreferences().getString("appConfig", "");
        if (!TextUtils.isEmpty(config)) {
            try {
                cfg = new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!configChecked) {
                        fetchConfig();
                    }
                }
            }
        }).start();

        return cfg;
    }

    public String getEventUrl(){
        // getJSONObject and getString throw on a missing Event object or url, and the catch turns
        // that into the "" fallback.
        JSONObject config = getConfig();
        if(null != config){
            try {
                return config.getJSONObject("Event").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }



    /**
     * True only if the image is already on disk; otherwise it starts a download and returns false,
     * so a later call may return true once that thread finishes.
     */
    public boolean hasLoadingImage() {
        String imageUrl = getLoadingImageName();
        if (!TextUtils.isEmpty(imageUrl)) {
            String filepath = getLocalPath(imageUrl);
            File cache = new File(filepath);
            if (cache.exists()) {
                return true;
            }
            cacheImage(imageUrl);
        }
        return false;
    }

    /**
     * Unlike the other getters, this one falls back to null rather than "".
     */
    public String getLoadingImageName() {
        JSONObject config = getConfig();
        if(null != config) {
            try {
                return config.getJSONObject("Loading").getString("img");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Loads from the local cache path; hasLoadingImage tells whether that file is there yet.
     */
    public Bitmap getLoadingImage() {
        String imageUrl = getLoadingImageName();
        if (!TextUtils.isEmpty(imageUrl)) {
            String filepath = getLocalPath(imageUrl);
            return new ImageDisplayer().loadBitmap(filepath);
        }
        return null;
    }

    public String getLoadingUrl() {
        JSONObject config = getConfig();
        if(null != config) {
            try {
                return config.getJSONObject("Loading").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return "";
    }
}
