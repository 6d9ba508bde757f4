/*
 * Loads list or detail data for one HTTP request through the local CacheStore, choosing between
 * stored rows and a fresh server call. A factory sets the cache type, and init then adds the
 * paging and dictionary-version parameters, builds the cache key from the request, and adds the
 * tick stored for that key. setPage and setIncremental repeat the key and tick steps in that
 * order. load returns cached data when it is fresh, or when the device is offline, and otherwise
 * sends the request, sometimes on a background thread. parseResult maps the server's RetCode to
 * stored rows and a CacheResult status. syncInforms separately pulls server notices and passes
 * each stored notice to the IInformChecker trigger classes.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.cache.CacheResult.ResultStatus;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheLoader {
    /**
     * Cache key for this request, computed by generateKey. It is rebuilt whenever paging or
     * incremental mode changes.
     */
    String uniqueKey;
    /**
     * When true, load hands off to loadIncrement, and generateKey adds _page and _pageSize to the
     * parameter names it passes.
     */
    private boolean incremental = false;
    private int pageSize = 20;
    private int page = 0;
    CacheType cacheType;
    HttpRequest request;
    private boolean offlineMode = false;
    String cacheName;
    CacheStore storage;
    /**
     * When true, a RetCode 2 reply makes parseResult reinitialise and resend at once instead of
     * returning dictExpire.
     */
    boolean retryOnDictExpire = true;
    String plugin;
    private boolean loginRequired = false;

    /**
     * 新建一个列表的缓存加载类
     *
     * @param request   请求内容
     * @param plugin    插件名称
     * @param cacheName 缓存名称
     */
    public static CacheLoader forList(HttpRequest request, String plugin, String cacheName) {
        CacheLoader loader = new CacheLoader();
        loader.cacheType = CacheType.listCache;
        // Passing false for loadFlags keeps the cache type set here instead of reading it from the
        // stored dictionary.
        loader.init(request, plugin, cacheName, false);
        return loader;
    }

    /**
     * The order matters: parameters are added before the key is built, and the tick lookup needs
     * the new key. Because incremental and the retry flag are reset here, a re-run from
     * parseResult drops an earlier setIncremental(true) unless the dictionary turns incremental
     * back on.
     */
    private void init(HttpRequest request, String plugin, String cacheName, boolean loadFlags) {
        this.request = request;
        this.plugin = plugin;
        this.cacheName = cacheName;
        storage = CacheStore.getInstance();
        incremental = false;
        retryOnDictExpire = true;

        // loadFlags may replace cacheType and incremental with the stored dictionary values, and
        // may add login info.
        if (loadFlags) {
            loadFlags();
        }
        applyParams();
        generateKey();
        applyTick();
    }

    /**
     * 新建一个详情的缓存加载类
     *
     * @param request   请求内容
     * @param plugin    插件名称
     * @param cacheName 缓存名称
     */
    public static CacheLoader forDetail(HttpRequest request, String plugin, String cacheName) {
        CacheLoader loader = new CacheLoader();
        loader.cacheType = CacheType.detailCache;
        loader.init(request, plugin, cacheName, false);
        return loader;
    }

    private void generateKey() {
        // These are the parameter names handed to computeCacheKey along with the request. The
        // paging names join the list only in incremental mode.
        List<String> paramsKeys = new Vector<String>();
        paramsKeys.add("_lastTick");
        paramsKeys.add("_version");
        paramsKeys.add("chk");
        paramsKeys.add("devCode");
        paramsKeys.add("AreaCode");

        if (incremental) {
            paramsKeys.add("_page");
            paramsKeys.add("_pageSize");
        }

        uniqueKey = request.computeCacheKey(paramsKeys);
        Logger.debug(getClass(), "generateUniqueKey:" + uniqueKey);
    }

    private void applyParams() {
        // Only list caches send paging. _version is sent only when the store holds a dictionary
        // version for this cache and plugin.
        if (cacheType == CacheType.listCache) {
            request.addParam("_page", String.valueOf(page));
            request.addParam("_pageSize", String.valueOf(pageSize));
        }
        String version = storage.getVersion(cacheName, plugin);
        if (version != null) {
            request.addParam("_version", version);
        }
    }

    private void applyTick() {
        // Reads the tick stored for the current uniqueKey, so this must run after generateKey.
        request.addParam("_lastTick", storage.getRequestTick(uniqueKey));
    }

    /**
     * Builds the store key under which the server-wide inform tick is saved: an MD5 hash of a
     * fixed prefix plus the domain URL. DomainCN is used on Chinese locales, with Domain as the
     * fallback when it is empty, so a domain change reads a different stored tick.
     */
    private String serverTick() {
        String url = null;
        if (DeviceUtils.isChineseLocale()) {
            url = ConfigManager.getInstance().getConfig("DomainCN", "url");
        }
        if (TextUtils.isEmpty(url)) {
            url = ConfigManager.getInstance().getConfig("Domain", "url");
        }
        return AppUtils.md5(String.format("serverInformTick:%1$s", url).getBytes());
    }

    /**
     * 加载缓存
     */
    public CacheResult load(final Callback callback) {
        // Checks run in this order. Incremental mode goes to loadIncrement. Fresh cache is
        // returned. Stale cache is returned while offline, and no cache while offline gives
        // connectFailed. Stale cache with a callback is returned at once while a thread refreshes
        // it. Every other case sends a blocking request.
        if (this.incremental) {
            return this.loadIncrement();
        }
        Logger.debug(this.getClass(), "uniqueIdentifier:" + this.uniqueKey);

        boolean isNetworkConnected = DeviceUtils.isNetworkConnected();

        if (!this.offlineMode) {
            CacheResult result = readCache();
            if (null != result && result.status == ResultStatus.useCache) {
                return result;
            } else if (null != result && result.status == ResultStatus.useCacheNeedRefresh && !isNetworkConnected) {
                return result;
            } else if (!isNetworkConnected) {
                return CacheResult.withStatus(ResultStatus.connectFailed, null);
            } else if (null != callback && null != result && result.status == ResultStatus.useCacheNeedRefresh) {
                // The refresh runs on a new thread, so the callback runs on that thread and not
                // the caller's. On a request error the callback is never called.
                Thread thread = new Thread(
                        new Runnable() {

                            @Override
                            public void run() {
                                CacheLoader.this.request.sendRequest();

                                if (!CacheLoader.this.request.getError()) {
                                    CacheResult new_result = CacheLoader.this.parseResult();
                                    callback.onResult(new_result);
                                }

                            }
                        }
                );
                thread.start();

                return result;
            }
        }

        // Offline mode also reaches this check: it skips the cache read but still needs a network
        // connection.
        if (!isNetworkConnected) {
            return CacheResult.withStatus(ResultStatus.connectFailed, null);
        }

        this.request.sendRequest();

        if (!this.request.getError()) {
            CacheResult result = this.parseResult();
            if (this.retryOnDictExpire && result.status == ResultStatus.dictExpire) {
                // Params and tick are applied again so that the retried load sends the current
                // dictionary version and the tick for the current key.
                this.applyParams();
                this.applyTick();
                result = this.load(callback);
            }
            return result;
        } else {
            return CacheResult.withStatus(ResultStatus.connectFailed, null);
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public void syncInforms() {
        // Temporary requests and orphaned list rows are removed first, then the stored server tick
        // is posted to cache/inform. On success the returned InformTick is saved as a detail entry
        // under serverTick(), which is where getServerTick reads it, and each Data item is stored
        // as an inform record. Every stored inform, not only the new ones, then goes to each
        // trigger class. Any other exception ends the sync after its stack trace is printed.
        storage = CacheStore.getInstance();
        storage.deleteTemporaryRequests();
        storage.deleteOrphanListCache();
        try {
            GatewayUrl informHttpRequest = new GatewayUrl("cache", "inform");
            informHttpRequest.addParam("_lastTick", String.valueOf(getServerTick()));
            informHttpRequest.post();

            if (!informHttpRequest.getError()) {
                JSONObject result = informHttpRequest.getResponseJson();
                Logger.debug(getClass(), "inform ressult:" + result);
                String informTickStr = AppUtils.getString(result, "InformTick", "");
                long informTick = 0;
                if (!TextUtils.isEmpty(informTickStr)) {
                    // A missing InformTick is stored as 0. A non-numeric one throws and ends the
                    // whole sync.
                    informTick = Long.valueOf(informTickStr);
                }
                storage.saveDetailCache(serverTick(), "cache", "inform", 0, "", 0, informTick);
                JSONArray array = AppUtils.getJSONArray(result, "Data");
                if (null != array && 0 != array.length()) {
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String plugin = AppUtils.getString(obj, "Plugin", "");
                        String cacheType = AppUtils.getString(obj, "cacheType", "");
                        String param = AppUtils.getString(obj, "Param", "");
                        storage.saveInform(plugin, cacheType, param);
                    }
                }
            }

            List<Map<String, Object>> inform = storage.getInformList();
            for (Map<String, Object> item : inform) {
                // Each trigger class is created by reflection, once per inform item, so it needs a
                // public no-argument constructor. A failure in one class is printed, and the
                // remaining classes still run.
                String[] triggers = IInformChecker.triggers;
                for (int i = 0; i < triggers.length; i++) {
                    try {
                        Class classType = Class.forName(triggers[i]);
                        IInformChecker checker = (IInformChecker) classType.newInstance();
                        checker.inform(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前页面数
     */
    public void setPage(int page) {
        // _page is part of the key unless incremental, so the key is rebuilt. The tick is then
        // reapplied for the new key.
        this.page = page;
        request.addParam("_page", String.valueOf(page));
        generateKey();
        applyTick();
    }

    /**
     * Clears the whole app cache when the given tick is newer than the stored server tick.
     * getServerTick gives 0 when nothing is stored, so any positive tick then clears the cache.
     */
    public void checkTick(long tick) {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }

        if (tick > getServerTick()) {
            WFApp.getInstance().clearCache();
        }
    }

    public void storeTick(long tick, String cacheName, String plugin) {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }
        storage.updateListExpire(tick, cacheName, plugin);
    }

    /**
     * Deletes the stored inform record for this cache and plugin.
     */
    public void storeValue(String cacheName, String plugin) {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }
        storage.deleteInform(cacheName, plugin);
    }

    /**
     * Both the key and its tick are rebuilt, because the mode changes the parameter names passed
     * to computeCacheKey.
     */
    public void setIncremental(boolean inc) {
        this.incremental = inc;
        generateKey();
        applyTick();
    }

    @SuppressWarnings("unchecked")
    public void loadFlags() {
        // Each flag is set only when the stored dictionary value is exactly "1". getDictValue must
        // not return null here, because equals is called on its result.
        this.cacheType =
                storage.getDictValue("isDetail", cacheName, plugin).equals("1") ? CacheType.detailCache
                        : CacheType.listCache;
        if (storage.getDictValue("isIncrement", cacheName, plugin).equals("1")) {
            this.incremental = true;
        } else {
            this.incremental = false;
        }

        if (storage.getDictValue("loginRequired", cacheName, plugin).equals("1")) {
            this.loginRequired = true;
            this.request.addParam("logininfo", MemberManager.getInstance().getLoginInfo());
        } else {
            this.loginRequired = false;
        }
    }

    /**
     * 设置分页大小
     */
    public void setPageSize(int size) {
        // Updates the field that applyParams uses as well as the live request parameter, then
        // rebuilds the key.
        pageSize = size;
        request.addParam("_pageSize", String.valueOf(size));
        generateKey();
    }

    public void removeTick(long tick, String plugin, String cacheName) {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }
        // Delegates to the store's per-plugin detail expiry update for this cache name.
        storage.updateDetailExpireByPlugin(tick, plugin, cacheName);
    }

    /**
     * 点下一页
     */
    public void nextPage() {
        // Moves to the next page through setPage, so the key and tick follow the new page number.
        this.setPage(page + 1);
    }

    @SuppressWarnings("unchecked")
    public CacheResult parseResult() {
        // RetCode mapping: 0 gives requestFailed with Msg, 1 stores the data, 2 means the
        // dictionary expired, 3 gives needLogin, 4 gives permissionDeny, 5 keeps the local cache
        // with a new expiry, and 999 gives kickOut. Any other code, or any exception while
        // parsing, gives serverFailed.
        CacheResult result;
        try {
            JSONObject in = request.getResponseJson();
            int informTick = AppUtils.getInt(in, "InformTick", 0);
            // Any response whose InformTick is newer than the stored server tick wipes the app
            // cache before its own payload is stored.
            if (informTick > getServerTick()) {
                WFApp.getInstance().clearCache();
            }

            long expire = 0;
            String expireStr = AppUtils.getString(in, "Expire", "");
            if (!TextUtils.isEmpty(expireStr)) {
                expire = Long.valueOf(expireStr);
                // Expire is capped at 99999999, so "123456789" becomes 99999999. A non-numeric
                // value throws and ends as serverFailed.
                if (expire > 99999999) {
                    expire = 99999999;
                }
            }

            Logger.debug(getClass(), "resultJson:" + in);

            int retCode = AppUtils.getInt(in, "RetCode", 0);
            Logger.debug(getClass(), "retCode:" + retCode);
            if (0 == retCode) {
                String message = AppUtils.getString(in, "Msg", "");
                result = CacheResult.withStatus(ResultStatus.requestFailed, message);
            } else if (1 == retCode) {
                long tick = AppUtils.getInt(in, "Tick", 0);
                if (cacheType == CacheType.listCache) {
                    JSONArray array = AppUtils.getJSONArray(in, "Data");
                    // Rows are saved under the request key, and list rows with no owning request
                    // are pruned right after.
                    storage.saveListCache(uniqueKey, plugin, cacheName, array, expire, tick, incremental);
                    storage.deleteOrphanListCache();
                    if (incremental) {
                        String deleted = AppUtils.getString(in, "Deleted", "");
                        if (!TextUtils.isEmpty(deleted)) {
                            storage.deleteCacheEntries(deleted, uniqueKey, cacheName, plugin);
                        }
                        int finished = AppUtils.getInt(in, "IncrementFinish", 0);
                        // The increment ends when the server sends IncrementFinish=1, or when a
                        // page brings no rows and no deletions. Only then are the request's expiry
                        // and tick stored, so an interrupted sync leaves the old tick in place.
                        if (1 == finished || (0 == array.length() && TextUtils.isEmpty(deleted))) {
                            storage.updateListRequestExpire(expire, uniqueKey);
                            storage.updateRequestTick(tick, uniqueKey);
                            result = CacheResult.withStatus(ResultStatus.incrementFinish, null);
                        } else {
                            result = CacheResult.withStatus(ResultStatus.incrementNotFinish, null);
                        }
                    } else {
                        // A non-incremental list is read back from the store by request key rather
                        // than from the response.
                        result = CacheResult.forRequest(uniqueKey, cacheName, plugin, storage);
                        result.status = ResultStatus.requestSuccess;
                    }

                } else {
                    int key = AppUtils.getInt(in, "Key", 0);
                    String data = AppUtils.getString(in, "Data", "");
                    storage.saveDetailCache(uniqueKey, plugin, cacheName, key, data, expire, tick);
                    result = CacheResult.forDetail(uniqueKey, cacheName, plugin, storage);
                    result.status = ResultStatus.requestSuccess;
                }
            } else if (2 == retCode) {
                // The new dictionary is saved and this cache's stored rows are cleared. With
                // retry, init reloads the flags from the new dictionary, rebuilds the params, key
                // and tick, and resends. Without retry, only the flags reload and dictExpire is
                // returned so that load can resend.
                JSONObject dict = AppUtils.getJSONObject(in, "Dict");
                storage.saveDict(dict, plugin, cacheName);
                storage.clearPluginCache(cacheName, plugin);
                if (retryOnDictExpire) {
                    this.init(request, plugin, cacheName, true);
                    request.sendRequest();
                    if (!request.getError()) {
                        result = this.parseResult();
                    } else {
                        result = CacheResult.withStatus(ResultStatus.connectFailed, null);
                    }
                } else {
                    this.loadFlags();
                    result = CacheResult.withStatus(ResultStatus.dictExpire, null);
                }
            } else if (3 == retCode) {
                result = CacheResult.withStatus(ResultStatus.needLogin, null);
            } else if (4 == retCode) {
                result = CacheResult.withStatus(ResultStatus.permissionDeny, null);
            } else if (5 == retCode) {
                // Keeps the local data and refreshes only the expiry of the entry that matches the
                // cache type.
                if (cacheType == CacheType.listCache) {
                    storage.updateListRequestExpire(expire, uniqueKey);
                } else if (cacheType == CacheType.detailCache) {

                    storage.updateDetailExpire(expire, uniqueKey);
                }
                result = CacheResult.withStatus(ResultStatus.keepLocalCache, null);
            } else if (999 == retCode) {
                result = CacheResult.withStatus(ResultStatus.kickOut, null);
            } else {
                result = CacheResult.withStatus(ResultStatus.serverFailed, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = CacheResult.withStatus(ResultStatus.serverFailed, null);
        }

        return result;
    }

    /**
     * Reads the tick that syncInforms saved under serverTick(). A missing or non-numeric value
     * gives 0.
     */
    public long getServerTick() {
        try {
            if (null == storage) {
                storage = CacheStore.getInstance();
            }
            String tick = storage.getDetailColumn(CacheStore.tickColumn, serverTick());
            return Long.valueOf(tick);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getKey() {
        return uniqueKey;
    }

    /**
     * Returns null when nothing is stored for the key, so callers must handle null. Otherwise the
     * status tells a fresh entry from an expired one.
     */
    public CacheResult readCache() {
        CacheResult result;
        if (cacheType == CacheType.listCache) {
            if (this.storage.hasListRequest(uniqueKey)) {
                result = CacheResult.forRequest(uniqueKey, cacheName, plugin, storage);
                if (!storage.isRequestExpired(uniqueKey)) {
                    result.status = ResultStatus.useCache;
                } else {
                    result.status = ResultStatus.useCacheNeedRefresh;
                }
            } else {
                return null;
            }
        } else {
            if (this.storage.hasDetailCache(uniqueKey)) {
                result = CacheResult.forDetail(uniqueKey, cacheName, plugin, storage);
                if (!storage.isDetailExpired(uniqueKey)) {
                    result.status = ResultStatus.useCache;
                } else {
                    result.status = ResultStatus.useCacheNeedRefresh;
                }
            } else {
                return null;
            }
        }

        return result;
    }

    /**
     * setIncremental(true) rebuilds the key first. When the request has not expired and offline
     * mode is off, nothing is sent and incrementFinish comes back at once. Offline mode here
     * forces a fetch.
     */
    public CacheResult loadIncrement() {
        this.setIncremental(true);

        boolean isNetworkConnected = DeviceUtils.isNetworkConnected();

        if (this.storage.isRequestExpired(uniqueKey) || this.offlineMode) {
            if (isNetworkConnected) {
                return this.fetchFromServer();
            } else {
                return CacheResult.withStatus(ResultStatus.connectFailed, null);
            }
        } else {
            return CacheResult.withStatus(ResultStatus.incrementFinish, null);
        }
    }

    /**
     * Recurses once per page while parseResult reports incrementNotFinish, and returns the result
     * of the last page. A request error on any page returns connectFailed.
     */
    public CacheResult fetchFromServer() {
        CacheResult result;
        this.request.sendRequest();

        if (!this.request.getError()) {
            result = this.parseResult();
            if (result.status == ResultStatus.incrementNotFinish) {
                this.nextPage();

                return this.fetchFromServer();
            } else if (result.status == ResultStatus.incrementFinish) {

            }
        } else {
            return CacheResult.withStatus(ResultStatus.connectFailed, "");
        }

        return result;
    }

    /**
     * 标记为过期
     */
    public void invalidate() {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }
        // Expire 0 marks the list request or the detail entry as expired.
        if (cacheType == CacheType.detailCache) {
            storage.updateDetailExpire(0l, getKey());
        } else {
            storage.updateListRequestExpire(0l, getKey());
        }
    }

    /**
     * Receives the result of load's background refresh, on the worker thread.
     */
    public interface Callback {
        void onResult(CacheResult result);
    }

}
