/*
 * Builds and sends one HTTP request per object: a URL, parameters, headers and optional file parts
 * go out through Apache HttpClient for GET, POST and DELETE, or through xUtils HttpUtils as a
 * multipart POST when files are attached. Status code, error flag and body text stay on the object
 * and are read back through getters after execute or sendRequest. A lazily created shared instance
 * owns a short-lived response cache keyed by an MD5 of the URL and sorted parameters, with entries
 * dropped once they are more than 5 seconds old. sendRequest goes through that shared cache with
 * per-key locks, so identical cacheable POSTs wait on one another and can reuse a stored result
 * instead of going to the network.
 */
package com.galnovio.wonderfie.api2;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebasic.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	/**
	 * Cache maps below are created only by initCaches, which only getInstance calls, so they are
	 * null on objects built with the public constructors; cache methods are therefore always
	 * called on getInstance().
	 */
	private Map<String, Map<String, Object>> responseCache;
	/**
	 * Store time in milliseconds per cache key; evictExpired iterates this map, so a key that has
	 * a lock but no stored time is never evicted.
	 */
	private Map<String, Long> cacheTimes;
	/**
	 * Guards all four cache maps; a ReentrantLock, so getKeyLock can call evictExpired while
	 * already holding it.
	 */
	private Lock cacheLock;
	/**
	 * One lock per cache key, used to serialize sendRequest calls that compute the same key.
	 */
	private Map<String, Lock> keyLocks;

	private boolean cacheable;
	private String requestTag;

	/**
	 * Lazily created by the synchronized getInstance; it is the only object whose cache maps are
	 * initialized.
	 */
	private static HttpRequest instance;
	private HashMap<String, String> headers = new HashMap<>();
	private HttpRequestBase request;
	private HttpEntity entity = null;
	private HttpResponse response;
	/**
	 * -1 until a request runs; execute sets it to 0 before sending, so 0 afterwards means no
	 * status line was received.
	 */
	private int statusCode = -1;
	/**
	 * Parallel to fileFieldNames: entry i of one pairs with entry i of the other, which addFile
	 * keeps in step.
	 */
	private List<Object> filePaths = null;
	private List<String> fileFieldNames = null;
	private String responseText = null;
	/**
	 * Milliseconds, applied to both the socket read timeout and the connect timeout in execute.
	 */
	private int timeout = 10 * 1000;
	private HashMap<String, String> variables = null;

	private String jsonBody;
	private HashMap<String, String> params = null;
    private String url = "";
	private boolean aborted = false;
	private int uploadSpeed = -1;
	/**
	 * Read from the app's string resources when the object is constructed, so a WFApp instance
	 * must already exist.
	 */
	private String networkError = WFApp.getInstance().getString(R.string.ga_network);
	/**
	 * 1 sends params as a JSON body in execute; any other value sends them form-encoded.
	 */
	private int bodyType = 0;
	protected boolean error;
	public enum HttpMethod {
		GET,
		POST,
		DELETE
	}

	private HttpRequest() {
	}

    public HttpRequest(String url) {
        this.url = url;
    }

	/**
	 * Rebuilds the URL from scheme, host, port and raw path and query, dropping user info and
	 * fragment; getPort returns -1 when none is given, so no ":port" is added.
	 */
	public HttpRequest(URI uri) {
		this.url = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getRawPath();
		if (!TextUtils.isEmpty(uri.getRawQuery())) {
			url += ("?" + uri.getRawQuery());
		}
	}

	/**
	 * Returns null for non-cacheable tasks and also the first time a key is seen, after
	 * registering a new lock and clearing any stale response; a later call for that key returns
	 * the registered lock.
	 */
	private Lock getKeyLock(HttpRequest task) {
		if (! task.getCacheable()) {
			return null;
		}
		cacheLock.lock();
		evictExpired();
		String cacheKey = task.getCacheKey();
		Lock keyLock = null;
		if (! keyLocks.containsKey(cacheKey)) {
			responseCache.remove(cacheKey);
			keyLocks.put(cacheKey, new ReentrantLock());
		} else {
			keyLock = keyLocks.get(cacheKey);
		}
		cacheLock.unlock();
		return keyLock;
	}

	private void initCaches() {
		responseCache = new HashMap<>();
		cacheTimes = new HashMap<>();
		cacheLock = new ReentrantLock();
		keyLocks = new HashMap<>();
	}

	/**
	 * Keys are replaced as literal text wherever they occur; the whole loop is skipped unless the
	 * text contains "${", e.g. with a variable "${uid}" mapped to "42", "u/${uid}" becomes "u/42".
	 */
	private String replaceVariables(String text) {
		if (variables == null || variables.size() == 0) {
			return text;
		}
		if (text.indexOf("${") == -1) {
			return text;
		}
		for (String key : variables.keySet()) {
			text = text.replace(key, variables.get(key));
		}
		return text;
	}

	/**
	 * Drops every entry stored more than 5000 ms ago, together with its lock, so the next
	 * getKeyLock for that key starts over as a first sighting.
	 */
	private void evictExpired() {
		cacheLock.lock();
		Iterator<String> it = cacheTimes.keySet().iterator();
		String key;
		Long now = System.currentTimeMillis();
		while (it.hasNext()) {
			key = it.next();
			if (now - cacheTimes.get(key) > 5000) {
				responseCache.remove(key);
				it.remove();
				keyLocks.remove(key);
			}
		}
		cacheLock.unlock();
	}

	/**
	 * Takes the cache lock and then the key's lock; the key lock must already exist from
	 * getKeyLock, since it is fetched without a null check.
	 */
	private void storeResponse(HttpRequest task) {
		if (! task.getCacheable()) {
			return;
		}
		cacheLock.lock();
		String key = task.getCacheKey();
		Lock keyLock = keyLocks.get(key);
		keyLock.lock();
		Map<String, Object> data = new HashMap<>();
		data.put("ResponseString", task.getResponseText());
		data.put("Error", task.getError());
		data.put("HttpStatus", task.getStatusCode());
		responseCache.put(key, data);
		cacheTimes.put(key, System.currentTimeMillis());
		keyLock.unlock();
		cacheLock.unlock();
	}



	private Map<String, Object> getCachedResponse(HttpRequest task) {
		cacheLock.lock();
		try {
			return responseCache.get(task.getCacheKey());
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Only this path calls initCaches, giving the shared instance its cache maps.
	 */
	public static synchronized HttpRequest getInstance(){
		if(instance == null){
			instance = new HttpRequest();
			instance.initCaches();
		}
		return instance;
	}

	/**
	 * Always sends a POST. A non-null lock means the key was seen within the last 5 seconds, so a
	 * stored response may be reused; otherwise the request runs and its result is stored.
	 */
	public void sendRequest(){
		Logger.debug(getClass(), "sendRequest");
		responseText = "";
		// getKeyLock is called on the shared instance because only it has cache maps.
		Lock keyLock = HttpRequest.getInstance().getKeyLock(this);
		if (keyLock != null) {
			keyLock.lock();
			Map cachedResult = HttpRequest.getInstance().getCachedResponse(this);
			if (cachedResult != null) {
				responseText = AppUtils.getString(cachedResult, "ResponseString", "");
				error = (Boolean) cachedResult.get("Error");
				statusCode = AppUtils.getInt(cachedResult, "HttpStatus", -1);
			} else {
				post();
				getResponseText();
			}
			keyLock.unlock();
		} else {
			// This second call returns the lock registered by the first one, so concurrent callers
			// with the same key queue behind this request until storeResponse has run.
			keyLock = getInstance().getKeyLock(this);
			if (keyLock != null) {
				keyLock.lock();
			}
			post();
			getResponseText();
			HttpRequest.getInstance().storeResponse(this);
			if (keyLock != null) {
				keyLock.unlock();
			}
		}
	}

	/**
	 * Only values are URL-encoded with UTF-8; keys go in as given, and the pair order follows
	 * HashMap iteration.
	 */
	public String buildQueryString() {
		List<String> list = new ArrayList<>();
		if (this.params != null) {
			for (String key : this.params.keySet()) {
				try {
					list.add(key + "=" + URLEncoder.encode(this.params.get(key), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return AppUtils.join(list, "&");
	}

	/**
	 * Appends "&key=value" for each parameter not listed in withoutFields, in case-insensitive key
	 * order, to the variable-substituted URL, then removes the host text so the same path and
	 * parameters on another host give the same MD5.
	 */
	public String computeCacheKey(List<String> withoutFields) {
		String uniqueIdentifier = replaceVariables(url);
		if (params != null) {
			int paramSize = params.size();
			int i = 0;
			String[] keys = new String[paramSize];
			for (String key : params.keySet()) {
				keys[i] = key;
				i++;
			}
			// Sorting makes the key independent of HashMap order, e.g. params b=2 and A=1 always
			// append "&A=1&b=2".
			Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
			for (i = 0; i < paramSize; i++) {
				if (withoutFields != null && withoutFields.contains(keys[i])) {
					continue;
				}
				uniqueIdentifier += ("&" + keys[i] + "=" + replaceVariables(params.get(keys[i])));
			}
		}
		Logger.debug(getClass(), "uniqueIdentifier:" + uniqueIdentifier);
		try {
			URI uri = new URI(url);
			uniqueIdentifier = uniqueIdentifier.replace(uri.getHost(), "");
			Logger.debug(getClass(), "uniqueIdentifier:" + uniqueIdentifier);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return AppUtils.md5(uniqueIdentifier.getBytes());
	}

    public void setBodyType(int type) {
		this.bodyType = type;
	}

    /* 设置请求tag */
	public void setRequestTag(String requestTag) {
		this.requestTag = requestTag;
	}

	/* 设置请求参数*/
	public void addParam(String paramName, String value) {
		if (params == null) {
			params = new HashMap<>();
		}
		params.put(paramName, value);
	}

	/**
	 * Values are copied as strings into params, which accumulates across calls, while jsonBody is
	 * rebuilt from this call's map alone.
	 */
	public void addParams(Map<String, Object> paramsData){
		if(paramsData == null){
			return;
		}
		if (params == null) {
			params = new HashMap<>();
		}
        JSONObject json = new JSONObject();
		for (String key : paramsData.keySet()) {
			params.put(key, AppUtils.getString(paramsData, key, ""));
            try {
				json.put(key, AppUtils.getString(paramsData, key, ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        jsonBody = json.toString();
	}

	/**
	 * Returns true only for a 200 response or a successful multipart upload; any other status,
	 * such as 201 or 204, sets error.
	 */
	protected boolean execute(HttpMethod method) {
		responseText = null;
		error = false;
		request = createRequest(method);
		if (request == null) {
			return false;
		}
        applyHeaders();
		// responseText was cleared above, so a getter called later reads the body of this response
		// rather than an earlier one.
		statusCode = 0;
		HttpClient client = new DefaultHttpClient();
		client.getParams().setIntParameter(
				HttpConnectionParams.SO_TIMEOUT, timeout);
		client.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
		// 禁用Expect-Continue握手
		client.getParams().setParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		// A new client is built per call, so this https registration applies only to this request.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SniSocketFactory(), 443));
		Logger.debug(getClass(), "request url:" + url);
		// With files attached, the request built by createRequest is not sent; the upload goes
		// through HttpUtils with the raw url instead.
		if (method == HttpMethod.POST && filePaths != null) {
		    uploadMultipart();
		} else {
			StringBuilder newUrl;
			long stime = System.currentTimeMillis();
			if (method == HttpMethod.POST) {
				HttpPost hp = (HttpPost) request;
				// A preset entity takes precedence over params; with neither, the POST is sent
				// without a body.
				if (entity != null) {
					hp.setEntity(entity);
				} else if (params != null) {
					try {
						List<NameValuePair> nvps;
						if (WFApp.getInstance().isDebug()) {
							newUrl = new StringBuilder(url);
						} else {
							newUrl = null;
						}
                        // In debug builds newUrl collects the unencoded key=value pairs only for
                        // logging; it is not what is sent.
                        if (bodyType == 1) {
                            JSONObject json = new JSONObject();
							for (String iKey : params.keySet()) {
								String iValue = replaceVariables(params.get(iKey));
								json.put(iKey, iValue);
								if (newUrl != null) {
									newUrl.append("&");
									newUrl.append(iKey);
									newUrl.append("=");
									newUrl.append(iValue);
								}
							}
							hp.setEntity(new StringEntity(json.toString(), "utf-8"));
							Logger.debug(getClass(), json.toString());
							request.addHeader("Content-Type", "application/json");
                        } else {
                            nvps = new ArrayList<>();
							for (String iKey: params.keySet()) {
								String iValue = replaceVariables(params.get(iKey));
								nvps.add(new BasicNameValuePair(iKey, iValue));
								if (newUrl != null) {
									newUrl.append("&");
									newUrl.append(iKey);
									newUrl.append("=");
									newUrl.append(iValue);
								}
							}
							Logger.debug(getClass(), "post values:" + nvps);
                            hp.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
							request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                        }
						if (newUrl != null) {
							Logger.info(getClass(), "whole url:" + newUrl.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				response = client.execute(request);
				if (response.getEntity() != null) {
					// Buffering reads the body into memory, so getResponseText can still read it
					// after the connection manager is shut down below.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				statusCode = response.getStatusLine().getStatusCode();
				Logger.debug(getClass(), "httStatus:" + statusCode);
				if (statusCode == HttpStatus.SC_OK) {
					Logger.debug(getClass(), "rawResponse:" + response.toString());
					error = false;
				} else {
					error = true;
				}
			} catch (Exception e) {
				error = true;
				e.printStackTrace();
			}
		}
		client.getConnectionManager().shutdown();
		return !error;
	}

	/**
	 * Returns null when the substituted URL fails to parse, which makes execute return false
	 * without sending.
	 */
	protected HttpRequestBase createRequest(HttpMethod method) {
		String urlString = replaceVariables(url);
		Logger.debug(getClass(), "url:" + urlString);
		URI uri;
		try {
			uri = new URI(urlString);
			if (method == HttpMethod.POST) {
				return new HttpPost(uri);
			} else if (method == HttpMethod.GET) {
				return new HttpGet(uri);
			} else if (method == HttpMethod.DELETE) {
				return new HttpDelete(uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public void addFile(String filePath, String fieldName) {
		if (filePaths == null) {
			filePaths = new ArrayList<>();
		}
		filePaths.add(filePath);
		if (fileFieldNames == null) {
			fileFieldNames = new ArrayList<>();
		}
		fileFieldNames.add(fieldName);
	}

	public boolean getCacheable() {
		return cacheable;
	}

	protected void applyHeaders() {
		for (String key : headers.keySet()) {
			request.addHeader(key, headers.get(key));
		}
	}

	public boolean get() {
		return execute(HttpMethod.GET);
	}

	public boolean post() {
		return execute(HttpMethod.POST);
	}

	public boolean delete() {
		return execute(HttpMethod.DELETE);
	}

	/**
	 * Acts only on the request built by createRequest and only once; the aborted flag records that
	 * it was called.
	 */
	public void abort() {
		if(request != null) {
            if (! request.isAborted()) {
				Logger.debug(getClass(), "http abort");
            	request.abort();
				aborted = true;
            }
		}
	}

    public int getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * Text params go in as body fields, and each file goes in under the field name at the same
     * index; contentLength sums the file sizes for the speed figure.
     */
    protected void uploadMultipart() {
        StringBuilder newUrl;
		if (WFApp.getInstance().isDebug()) {
			newUrl = new StringBuilder(url);
        } else {
            newUrl = null;
        }
		RequestParams params = new RequestParams();
        if (this.params != null) {
			for (String iKey : this.params.keySet()) {
				String iValue = replaceVariables(this.params.get(iKey));
				params.addBodyParameter(iKey, iValue);
				if (newUrl != null) {
					newUrl.append("&");
					newUrl.append(iKey);
					newUrl.append("=");
					newUrl.append(iValue);
				}
			}
        }
		long contentLength = 0;
        if (filePaths != null) {
			int i = 0;
			for (int len = filePaths.size(); i < len; i++) {
				String filePath = filePaths.get(i).toString();
				File file = new File(filePath.toString());
				contentLength += file.length();
				params.addBodyParameter(fileFieldNames.get(i), file);
			}
        }
        long stime = System.currentTimeMillis();
        HttpUtils httpUtils = new HttpUtils();
        try {
            ResponseStream responseStream = httpUtils.sendSync(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, url, params);
            statusCode = responseStream.getStatusCode();
			responseText = responseStream.readString();
			if (newUrl != null) {
				Logger.info(getClass(), "whole url:" + newUrl.toString());
			}
			Logger.info(getClass(), responseText);
            // Kilobytes per second over the whole call, e.g. 2,048,000 bytes in 4000 ms gives 2000
            // KB / 4 s = 500; it stays at its old value when the call throws.
            uploadSpeed = (int) ((contentLength / 1024f) / ((System.currentTimeMillis() - stime) / 1000f));
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            return;
        }
		// The status code is not read here: sendSync throws for any status of 300 or above, so the
		// catch above sets error for an error answer.
		error = false;
    }

	public boolean getError() {
		return error;
	}

	public int getStatusCode(){
		return statusCode;
	}

	/**
	 * Decodes as ISO-8859-1, one character per byte; it shares the cached responseText with
	 * getUtf8ResponseText, so whichever runs first after a request fixes the decoding, and a
	 * failed read, such as having no response, yields "".
	 */
	public String getResponseText() {
		if (responseText != null) {
			return responseText;
		}
		try {
			responseText = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
			Logger.info(getClass(), responseText);
		} catch (Exception e) {
			e.printStackTrace();
			responseText = "";
		}
		return responseText;
	}

	/**
	 * Same as getResponseText but decodes the body as UTF-8.
	 */
	public String getUtf8ResponseText() {
		if (responseText != null) {
			return responseText;
		}
		try {
			responseText = EntityUtils.toString(response.getEntity(), "utf-8");
			Logger.info(getClass(), responseText);
		} catch (Exception e) {
			e.printStackTrace();
			responseText = "";
		}
		return responseText;
	}

	public String getCacheKey() {
		return computeCacheKey(null);
	}

    /**
     * Throws JSONException when the body is not a JSON object, including the "" returned after a
     * failed read.
     */
    public JSONObject getResponseJson() throws JSONException {
        return new JSONObject(getResponseText());
    }
}
