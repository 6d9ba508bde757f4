/*
 * Builds gateway requests for a plugin and runs them through CacheLoader, either loading results,
 * checking readiness, or invalidating and rewriting cache ticks. Every request comes from
 * buildPluginRequest, which uses the "cache" gateway and sends the func or key as the "plugin"
 * parameter. The loading methods register the request with the activity only while the load runs.
 * They turn every failure, including a bad URI or an unsuccessful result, into null or false
 * rather than throwing.
 */
package com.galnovio.wonderfie.callback;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;

import java.net.URISyntaxException;
import java.util.Map;

public class PluginLoader {
    /**
     * Detail-mode counterpart of loadPlugin. The caller's params are added after the "plugin"
     * parameter, and only a non-null result whose isSuccess is true is returned; any other outcome
     * yields null.
     */
    public static CacheResult loadPluginCached(BaseActivity activity,
            boolean https, String plugin, String func,
            Map<String, String> params) {
        try {
            HttpRequest httpPost = buildPluginRequest(plugin, func, https);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    httpPost.addParam(param.getKey(), param.getValue());
                }
            }
            // The activity holds the request only while load runs. Both calls are skipped when
            // activity is null, so the method also works without a screen.
            if (activity != null)
                activity.addReleasable(httpPost);
            CacheResult result = CacheLoader.forDetail(httpPost, func, plugin)
                    .load(null);
            if (activity != null)
                activity.removeReleasable(httpPost);
            if (result != null && result.isSuccess())
                return result;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Watch the argument order: plugin chooses the gateway target, while key becomes the value of
     * the request's "plugin" parameter.
     */
    public static HttpRequest buildPluginRequest(String plugin, String key,
            boolean https) throws URISyntaxException {
        HttpRequest httpPost = new GatewayUrl("cache", plugin, false, https);
        httpPost.addParam("plugin", key);
        return httpPost;
    }

    /**
     * Works on a fresh CacheLoader with no request attached, passing tick 0 along with the
     * function and plugin names.
     */
    public static void removePlugin(String function, String plugin) {
        CacheLoader loader = new CacheLoader();
        loader.removeTick(0, function, plugin);
    }

    public static boolean isPluginReady(BaseActivity activity, String plugin,
            String func) {
        try {
            // Always uses https whatever the caller wants, unlike the load methods, which take it
            // as an argument.
            HttpRequest httpPost = buildPluginRequest(plugin, func, true);
            if (activity != null)
                activity.addReleasable(httpPost);
            CacheResult result = CacheLoader.forList(httpPost, func, plugin)
                    .loadIncrement();
            String stat = String.valueOf(result.getStatus());
            Logger.debug(PluginLoader.class, "stat:" + stat);
            if (activity != null)
                activity.removeReleasable(httpPost);
            // Ready means either the incremental load reported incrementFinish or the result
            // counts as success; every other status returns false.
            if (result.getStatus() == CacheResult.ResultStatus.incrementFinish
                    || result.isSuccess()) {
                return true;
            } else {
                return false;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static CacheResult loadPlugin(BaseActivity activity, boolean https,
            String plugin, String key, Map<String, String> params) {
        try {
            HttpRequest httpPost = buildPluginRequest(plugin, key, https);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    httpPost.addParam(param.getKey(), param.getValue());
                }
            }
            if (activity != null)
                activity.addReleasable(httpPost);
            // Same flow as loadPluginCached but through the list loader, so the two differ only in
            // forList versus forDetail.
            CacheResult result = CacheLoader.forList(httpPost, key, plugin)
                    .load(null);
            if (activity != null)
                activity.removeReleasable(httpPost);
            if (result != null && result.isSuccess())
                return result;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /* incremental */

    public static void deletePlugin(String func, String plugin,
            boolean isIncreamnt) {
        try {
            HttpRequest httpPost = buildPluginRequest(plugin, func, true);
            CacheLoader loader = CacheLoader
                    .forList(httpPost, func, plugin);
            // setIncremental is only ever called with true here; a false flag leaves the loader's
            // own setting.
            if (isIncreamnt)
                loader.setIncremental(isIncreamnt);
            loader.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trimPluginCache(String func, String plugin,
            boolean isIncrement) {
        try {
            HttpRequest httpPost = buildPluginRequest(plugin, func, true);
            CacheLoader loader = CacheLoader
                    .forList(httpPost, func, plugin);
            if (isIncrement)
                loader.setIncremental(isIncrement);
            // Writes tick 0 for this func and plugin through a list loader built on an https
            // request.
            loader.storeTick(0, func, plugin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
