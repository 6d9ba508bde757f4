/*
 * Base for one gateway API call: a subclass names the function and op, says whether a member check
 * is needed, and reacts through success, failure and logout hooks. request posts the parameters
 * through GatewayUrl. handle turns the response's RetCode into a LoadResult and calls the matching
 * hook. It then checks the inbox tick and new-inform flag that any parsed response may carry.
 */
package com.galnovio.wonderfie.api;

import android.content.Context;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebasic.R;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseApiRequest {

	protected abstract String getOp();
	protected abstract String getFun();
	protected boolean isCheckMember(){
		return false;
	}

	protected Context mContext;
	
	public BaseApiRequest(Context context){
		mContext = context;
	}
	
	public LoadResult request() {
		return request(null);
	}
	
	public LoadResult request(Map<String, Object> requestParams){
		LoadResult result = null;

		// Whatever genParamCallBack builds from the request parameters is handed to the hooks as
		// responseParams; by default it is null.
		Map<String, Object> responseParams = genParamCallBack(requestParams);
		try {
			GatewayUrl request = new GatewayUrl(getFun(), getOp(), isCheckMember());

			request.addParams(requestParams);
			request.post();
			result = handle(requestParams, responseParams, request);

		} catch (URISyntaxException e) {
			// 网关地址错误
			result = errorResult(mContext.getString(R.string.wf_basic_server_error));
		}
		
		return result;
	}
	
	protected LoadResult handle(Map<String, Object> requestParams, Map<String, Object> responseParams, GatewayUrl request) {
		LoadResult result = new LoadResult();

        // A missing RetCode reads as 0 and is handled as a failure. Codes other than 1, 0 and 997
        // to 999 leave the result neither failed nor carrying a payload. handle ignores the
        // boolean the hooks return.
        if (!request.getError()) {
            try {
                JSONObject root = request.getResponseJson();
                int code = AppUtils.getInt(root, "RetCode", 0);
                switch (code) {
                    case 1:
                        // success
                        result.setPayload(root);
                        onApiSuccess(requestParams, responseParams, request.getResponseText());
                        break;

                    case 997:
                    case 998:
                    case 999:
                        // logout
                        result.setFailed(true);
						result.setCode(code);
                        onApiLogout(requestParams, responseParams, request.getResponseText());
                        break;

                    case 0:
                        // failure
                        result.setFailed(true);
                        String message = AppUtils.getString(root, "Msg", "");
                        if (TextUtils.isEmpty(message)) {
                            message = mContext.getString(R.string.wf_basic_server_error);
                        }
                        result.setMessage(message);

                        onApiFailure(requestParams, responseParams, message, request.getResponseText());
                        break;

                    default:
                        break;
                }

                // 收件箱更新
				long informTick = AppUtils.getInt(root, "InformTick", 0);
				CacheLoader cacheLoader = new CacheLoader();
				cacheLoader.checkTick(informTick);

				boolean newInformIndicator = AppUtils.getInt(root, "IsNewInform", 0) != 0;
				if (newInformIndicator) {
					ApiInvoker.fetchInform(mContext);
				}

            } catch (Exception e) {
                // Any exception here, including one thrown by a hook, marks the result failed with
                // the server error text; after a throwing onApiSuccess, the payload stays set.
                e.printStackTrace();
                result.setFailed(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
            }
        } else {
            // network error
            result.setRetained(true);
            result.setFailed(true);
            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        }

		return result;
	}

	
    /**
     * Used only when the gateway address cannot be parsed.
     */
    private static LoadResult errorResult(String message) {
        LoadResult ret = new LoadResult();
        ret.setFailed(true);
        ret.setMessage(message);
        return ret;
    }

	protected Map<String, Object> genParamCallBack(Map<String, Object> requestParams){
		return null;
	}

	protected abstract boolean onApiFailure(Map<String, Object> requestParams, Map<String, Object> responseParams, String requestErrorMsg, String rawJson);
	protected abstract boolean onApiSuccess(Map<String, Object> requestParams, Map<String, Object> responseParams, String rawJson);

	/**
	 * Default logout handling shows the kick-out dialog; subclasses may override it.
	 */
	protected boolean onApiLogout(Map<String, Object> requestParams, Map<String, Object> responseParams, String rawJson) {
		WFApp.getInstance().showKickoutDialog();
		return true;
	}
}
