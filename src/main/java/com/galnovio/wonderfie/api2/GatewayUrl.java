/*
 * Builds posts to the app's gateway service and, through one shared instance, finds and caches the
 * gateway address. Each request adds api, op, device, version and area parameters when built and,
 * on its first execute, a six-character check code derived from the device registration; the
 * shared instance counts network failures across all requests. getGateway, under a lock, loads the
 * address when none is held or after five counted failures, from a domain service or from local
 * config, and saves gateway, upload server list and HTTPS flag to preferences for GatewaySelector
 * and later starts.
 */
package com.galnovio.wonderfie.api2;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceRegistry;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class GatewayUrl extends HttpRequest {

    private String op;

    /**
     * Requests carry the member login info unless a constructor turns this off.
     */
    private boolean withLogin = true;
    private boolean useHttps = false;
    /**
     * Keeps chk from being added twice when the same object is executed again.
     */
    private boolean chkSent = false;
    /**
     * Only the shared instance's count matters: every request increments or resets that one, not
     * its own.
     */
    private int failCount = 0;
    private Object lock = new Object();
    private String gateway;

    private static GatewayUrl instance;

    /**
     * Cached after the first non-empty read from config; an empty result is read again on the next
     * call.
     */
    private static String seq = "";

    /**
     * Used only for the shared instance; it starts from the saved gateway and calls getGateway,
     * which loads one when none is saved.
     */
    private GatewayUrl(String uri) {
        super(uri);
        gateway = WFApp.getInstance().getPreferences().getString("gateway", "");
        getGateway();
    }

    /**
     * These constructors post to the shared gateway's service URL, so building one may trigger a
     * gateway load over the network.
     */
    public GatewayUrl(String api, String op) throws java.net.URISyntaxException {
        super(new URI(GatewayUrl.getInstance().getFullUrl()));
        init(api, op);
    }
    public GatewayUrl(String fullUrl, String api, String op, boolean withLogin, boolean useHttps) throws URISyntaxException {
        super(new URI(fullUrl));
        this.withLogin = withLogin;
        this.useHttps = useHttps;
        init(api, op);
    }
    public GatewayUrl(String api, String op, boolean withLogin) throws URISyntaxException {
        super(new URI(GatewayUrl.getInstance().getFullUrl()));
        this.withLogin = withLogin;
        init(api, op);
    }
    public GatewayUrl(String api, String op, boolean withLogin, boolean useHttps) throws java.net.URISyntaxException {
        super(new URI(GatewayUrl.getInstance().getFullUrl()));
        this.withLogin = withLogin;
        this.useHttps = useHttps;
        init(api, op);
    }

    private boolean loadGateway() {
        String domainUrl = null;

        // 如果是中文环境，获取中文的Domain
        boolean isChina = DeviceUtils.isChineseLocale();
        if(isChina){
            domainUrl = ConfigManager.getInstance().getConfig("DomainCN", "url");
        }

        // Falls back to the generic Domain url when the locale is not Chinese or DomainCN gives
        // none.
        if(TextUtils.isEmpty(domainUrl)) {
            domainUrl = ConfigManager.getInstance().getConfig("Domain", "url");
        }

        if(!TextUtils.isEmpty(domainUrl)){
            try{
                HttpRequest request = new HttpRequest(domainUrl);
                request.addParam("devCode", DeviceUtils.getDeviceId());
                request.addParam("op", "gateway");
                request.addParam("AreaCode", WFApp.getInstance().getCountryCode());
                request.addParam("seq", getSeq());
                request.addParam("SdkVer", WFApp.getInstance().getVersionCode() + "");
                String r = null;
                String uploadServer = "";
                // This chk is the first six characters of the MD5 of the device id and this
                // object's op, without the registration string that execute uses.
                r = DeviceUtils.getDeviceId() + op;
                r = AppUtils.md5(r.getBytes()).substring(0, 6);
                request.addParam("chk", r);
                request.post();

                // A successful post returns true even when AppServer is empty, saving nothing and
                // leaving gateway empty; a missing AppServer key or bad JSON ends in the catch,
                // and that or a failed post returns false.
                if (!request.getError()) {
                    Logger.debug(getClass(), request.getResponseText());
                    JSONObject response = new JSONObject(request.getResponseText());
                    gateway = response.getString("AppServer");
                    if (!TextUtils.isEmpty(gateway)) {
                        boolean httpsOn;
                        if (response.has("HTTPS")) {
                            httpsOn = "on".equals(response.getString("HTTPS"));
                        } else {
                            httpsOn = false;
                        }
                        gateway = httpsOn ? "https://" + gateway + "/" : "http://" + gateway + "/";
                        if (response.has("UploadServer")) {
                            uploadServer = response.getJSONArray("UploadServer").toString();
                        }
                        saveGateway(gateway, uploadServer, httpsOn);
                    }
                    return true;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }else{
            // Without a domain URL the gateway comes from local config, and this branch returns
            // true even when that gateway is empty.
            gateway = ConfigManager.getInstance().getConfig("Domain", "gateway");
            String uploadServer = ConfigManager.getInstance().getConfig("Domain", "uploadServer");
            boolean httpsOn = ConfigManager.getInstance().getConfig("Domain", "httpsOn").equalsIgnoreCase("true");
            if(!TextUtils.isEmpty(gateway)){
                gateway = (httpsOn ? "https://" : "http://") +  gateway + "/";
                saveGateway(gateway, uploadServer, httpsOn);
            }
        }
        return true;
    }

    private static String getSeq() {
        if(TextUtils.isEmpty(seq)){
            seq = ConfigManager.getInstance().getConfig("Seq", "seq");
        }
        return seq;
    }

    private void saveGateway(String gateway, String uploadServer, boolean httpsOn) {
        SharedPreferences preferences = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gateway", gateway);
        editor.putString("UploadServer", uploadServer);
        editor.putBoolean("httpsOn", httpsOn);
        editor.commit();
    }

    /**
     * Synchronized so concurrent first calls build a single shared instance.
     */
    public static synchronized GatewayUrl getInstance() {
        if (null == instance) {
            instance = new GatewayUrl("");
        }
        return instance;
    }

    /**
     * The request tag is op, or api when op is empty.
     */
    private void init(String api, String op) {
        if(!TextUtils.isEmpty(op)) {
            setRequestTag(op);
        }else{
            setRequestTag(api);
        }
        this.op = op;
        addParam("Fun", api);
        addParam("op", op);
        addParam("devCode", DeviceUtils.getDeviceId());
        addParam("SdkVer", WFApp.getInstance().getVersionCode() + "");
        addParam("AreaCode", WFApp.getInstance().getCountryCode());
        if (withLogin) {
            addParam("logininfo", MemberManager.getInstance().getLoginInfo());
        }
    }

    public static String getServiceUrl() {
        return "service.php?seq=" + getSeq();
    }

    /**
     * Gives the same value execute adds as chk: first six characters of the MD5 of device id,
     * registration string and op.
     */
    public String getCheckCode() {
        String r = DeviceRegistry.getInstance().registerDevice("");
        r = DeviceUtils.getDeviceId() + r + op;
        return AppUtils.md5(r.getBytes()).substring(0, 6);
    }

    @Override
    protected boolean execute(HttpMethod method) {
        //用户点击的时候先判断网络，如果没有网络，直接给提示用户网络有问题，不用发HTTP请求
        if (!DeviceUtils.isNetworkConnected()) {
            error = true;
            return false;
        }
        // An empty registration string counts as a failure on the shared instance and stops before
        // any network call; chkSent stays false, so a retry tries again.
        if (!chkSent) {
            String r = DeviceRegistry.getInstance().registerDevice("");
            if (TextUtils.isEmpty(r)) {
                GatewayUrl.getInstance().incrementFailCount();
                error = true;
                return false;
            }
            r = DeviceUtils.getDeviceId() + r + op;
            r = AppUtils.md5(r.getBytes()).substring(0, 6);

            addParam("chk", r);
            chkSent = true;
        }

        // 不管网络有没有问题，先进入basic处理函数
        boolean ret = super.execute(method);
        // basic执行当前Http请求之后，进行判断
        if (!ret) {
            // 网络中断或者错误，对error计数加一
            Logger.verbose(getClass(), "request failed,add count");
            GatewayUrl.getInstance().incrementFailCount();
        } else {
            Logger.verbose(getClass(), "request succes,reset count");
            GatewayUrl.getInstance().resetFailCount();
        }
        return ret;
    }

    public void incrementFailCount() {
        failCount++;
    }

    public void resetFailCount() {
        failCount = 0;
    }

    /**
     * Forces a reload on the next getGateway, since an empty gateway triggers loadGateway.
     */
    public void clearGateway() {
        synchronized (lock) {
            gateway = "";
        }
    }

    public String getUploadServer() {
        return WFApp.getInstance().getPreferences().getString("UploadServer", "");
    }

    public boolean isHttpsOn() {
        return WFApp.getInstance().getPreferences().getBoolean("httpsOn", false);
    }

    /**
     * Example: after five failed requests the next call reloads; the count resets only when
     * loading reports success, so a failed reload is retried on each call. Below five, a held
     * gateway is returned without network work.
     */
    public String getGateway() {
        synchronized (lock) {
            Logger.debug(getClass(), "count:" + failCount);
            if (failCount >= 5) {
                boolean ret = loadGateway();
                if (ret) {
                    failCount = 0;
                }
            } else {
                if (TextUtils.isEmpty(gateway)) {
                    loadGateway();
                }
            }
            return gateway;
        }
    }

    public String getFullUrl() {
        return getGateway() + GatewayUrl.getServiceUrl();
    }

    /**
     * Built from the configured Domain api entry instead of the loaded gateway, adding the slash
     * itself.
     */
    public String getApiUrl() {
        return ConfigManager.getInstance().getConfig("Domain", "api") + "/" + GatewayUrl.getServiceUrl();
    }
}
