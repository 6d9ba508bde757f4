/*
 * Wraps the "sms" gateway actions that request verification codes and that log in or register with
 * a code. Code requests return the parsed result untouched. Login and registration store a
 * successful response as a TYPE_SYSTEM login through cacheSmsResult, the same way MemberApi
 * handles a password login. Thrown exceptions become ResponseParser.unknownError.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.log.Logger;

import org.json.JSONObject;

/**
 * 短信验证API调用封装器
 */
public class SmsApi {


    /**
     * 获取手机注册验证码
     * @param mobileNo
     * @return
     */
    public static LoadResult getRegisterCode (String mobileNo) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("sms", "getRegisterCode");
            gatewayUrl.addParam("mobile", mobileNo);
            return ResponseParser.fromResult(gatewayUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

    /**
     * 手机验证码登录
     * @param mobileNo
     * @param smsCode
     * @return
     */
    public static LoadResult loginWithSms (String mobileNo, String smsCode) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("sms", "login");
            gatewayUrl.addParam("mobile", mobileNo);
            gatewayUrl.addParam("smscode", smsCode);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            // A successful SMS login is stored under the same login type as a password login, so
            // both produce the same stored login kind.
            cacheSmsResult(MemberManager.TYPE_SYSTEM, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

    /**
     * 手机验证码注册
     * @param mobileNo
     * @param nickName
     * @param smsCode
     * @return
     */
    public static LoadResult registerWithSms (String mobileNo, String nickName, String smsCode) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("sms", "register");
            gatewayUrl.addParam("mobile", mobileNo);
            gatewayUrl.addParam("smscode", smsCode);
            gatewayUrl.addParam("name", nickName);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            cacheSmsResult(MemberManager.TYPE_SYSTEM, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

    /**
     * Logs the payload before saving it. The saved value is the whole response JSON; failed
     * results and null payloads are not stored.
     */
    private static void cacheSmsResult(String loginType, LoadResult result) {
        if (!result.isFailed()) {
            Logger.info(SmsApi.class,String.valueOf(result.getPayload()));
            JSONObject rsp = (JSONObject) result.getPayload();
            if (rsp != null) {
                MemberManager.getInstance().saveLogin(loginType, rsp.toString());
            }
        }
    }

    /**
     * 获取手机登录验证码
     * @param mobileNo
     * @return
     */
    public static LoadResult getLoginCode (String mobileNo) {
        // Differs from getRegisterCode only in the action name; nothing is stored.
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("sms", "getLoginCode");
            gatewayUrl.addParam("mobile", mobileNo);
            return ResponseParser.fromResult(gatewayUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

}
