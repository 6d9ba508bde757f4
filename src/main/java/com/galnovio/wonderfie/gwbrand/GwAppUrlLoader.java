/*
 * Fetches the brand's gateway app URLs, caches them in a private preferences file, and builds a
 * BrandUrls from that cache. A successful reply overwrites the cache, and a failed request leaves
 * the old cache in place. The result is null only when no reply has ever been cached.
 */
package com.galnovio.wonderfie.gwbrand;

import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONObject;

public class GwAppUrlLoader {

    /**
     * Runs the gateway request on the calling thread, so callers must be off the UI thread. Any
     * exception from the request or the JSON parsing is only printed, and the method then falls
     * through to the cache.
     */
    public static BrandUrls loadUrls() {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("brand", "gwappUrl", false);
            gatewayUrl.post();
            if (!gatewayUrl.getError())  {
                // success
                JSONObject resultJsonObject = new JSONObject(gatewayUrl.getResponseText());

                int errorCode = AppUtils.getInt(resultJsonObject, "RetCode", 0);

                // Only RetCode 1 counts as success. A missing RetCode defaults to 0 and is
                // ignored. A missing url_def is stored as an empty string so that the key still
                // exists.
                if (errorCode == 1) {
                    String simplifiedUrl = AppUtils.getString(resultJsonObject, "url_s", null);
                    String traditionalUrl = AppUtils.getString(resultJsonObject, "url_t", null);
                    String defaultUrl = AppUtils.getString(resultJsonObject, "url_def", "");

                    saveUrls(simplifiedUrl, traditionalUrl, defaultUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cache is read even right after saveUrls: apply() updates the in-memory preferences
        // at once, so the values just fetched are visible here before they reach disk.
        SharedPreferences preferences = getPrefs();

        // url_def is written on every save, so its presence shows that at least one successful
        // reply was cached. url_s and url_t may still read back as null.
        if (preferences.contains("url_def")) {
            BrandUrls brandUrls = new BrandUrls();
            brandUrls.chineseUrl=preferences.getString("url_s", null);
            brandUrls.traditionalUrl=preferences.getString("url_t", null);
            brandUrls.defaultUrl=preferences.getString("url_def", null);

            return brandUrls;
        }

        return null;
    }

    private static void saveUrls(String chineseUrl, String traditionalUrl, String defaultUrl) {
        getPrefs().edit().putString("url_s", chineseUrl)
                .putString("url_t", traditionalUrl)
                .putString("url_def", defaultUrl)
                .apply();
    }

    private static SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
        return WFApp.getInstance().getSharedPreferences("brandGwAppUrl",0);
    }
}
