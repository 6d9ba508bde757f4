/*
 * Turns a gateway request into a LoadResult: fromResult posts the request itself and maps
 * transport errors, parse errors and RetCode values to failure, message, code or payload, while
 * fromMessage and unknownError build failed results from a message alone. Callers hand over a
 * GatewayUrl not yet posted and read only the returned result.
 */
package com.galnovio.wonderfie.api2;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public class ResponseParser {

    public static LoadResult unknownError() {
        return fromMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
    }

    public static LoadResult fromResult(GatewayUrl request) {
        LoadResult result = new LoadResult();
        request.post();

        if (!request.getError()) {
            try {
                JSONObject report = request.getResponseJson();
                // A missing RetCode reads as 0 and is a server failure. Codes not listed, such as
                // 2, match no case, so the result keeps the state it was created with.
                int code = AppUtils.getInt(report, "RetCode", 0);
                switch (code) {
                    case 0:{
                        result.setFailed(true);
                        String msg = AppUtils.getString(report, "Msg", "");
                        if(TextUtils.isEmpty(msg)) {
                            msg = WFApp.getInstance().getString(R.string.wf_basic_server_error);
                        }
                        result.setMessage(msg);
                        break;
                    }
                    // Codes 997 to 999 set the code but no message; only 999 also shows the
                    // kick-out dialog.
                    case 997:
                    case 998:
                    case 999: {
                        result.setFailed(true);
                        result.setCode(code);
                        if (code == 999) {
                            WFApp.getInstance().showKickoutDialog();
                        }
                        break;
                    }
                    case 1: {
                        result.setPayload(report);
                        // Only a RetCode of 1 sets the payload; InformTick, or 0 when absent, is
                        // handed to CacheLoader.checkTick.
                        long tick = AppUtils.getInt(report, "InformTick", 0);
                        CacheLoader loader = new CacheLoader();
                        loader.checkTick(tick);
                        break;
                    }
                }
            } catch (Exception e) {
                // Parse errors, including a body that is not JSON, become server errors rather
                // than network errors.
                e.printStackTrace();
                result.setFailed(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
            }
        } else {
            // Transport failures are the only case marked retained, and they carry the
            // network-error message.
            result.setRetained(true);
            result.setFailed(true);
            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        }

        return result;
    }

    public static LoadResult fromMessage(String msg) {
        LoadResult r = new LoadResult();
        r.setFailed(true);
        r.setMessage(msg);
        return r;
    }
}
