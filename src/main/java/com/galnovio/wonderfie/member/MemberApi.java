/*
 * Wraps the member ("mem") gateway actions: each public method builds a GatewayUrl with an action
 * name and parameters, passes it to ResponseParser.fromResult and returns the LoadResult it
 * produces. Successful login and registration responses are stored whole through
 * MemberManager.saveLogin. Profile, photo, password, mobile-binding and member-info calls only
 * refresh the stored member info through handleMemberInfo. Calls made for the current user read
 * its id from MemberManager, so they depend on a stored login. Most methods turn a thrown
 * exception into ResponseParser.unknownError instead of passing it on.
 */
package com.galnovio.wonderfie.member;

import android.text.TextUtils;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录/注册等接口调用封装工具类
 */
public class MemberApi {

    /**
     * Sends the avatar file under the part name "Photo", together with the current user id, on the
     * "update" action; on success the returned member info replaces the stored one.
     */
    public static LoadResult uploadPhoto (String avatarFilePath) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "update");
            gatewayUrl.addParam("userid", MemberManager.getInstance().getUserId());
            gatewayUrl.addFile(avatarFilePath, "Photo");
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            handleMemberInfo(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }


    /**
     * On success the whole response is cached as a TYPE_SYSTEM login; a thrown exception falls
     * through to the unknownError return after the catch.
     */
    public static LoadResult login (String account, String password) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "login");
            gatewayUrl.addParam("userid", account);
            gatewayUrl.addParam("passwd", password);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            cacheLoginResult(MemberManager.TYPE_SYSTEM, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

    /**
     * Uses the same "register" action as the external-account paths but without "fb_yn"; a
     * successful result is cached exactly as login caches it, so registering also leaves a stored
     * login.
     */
    public static LoadResult register (String loginId, String nickName, String password) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "register");
            gatewayUrl.addParam("userid", loginId);
            gatewayUrl.addParam("passwd", password);
            gatewayUrl.addParam("name", nickName);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            cacheLoginResult(MemberManager.TYPE_SYSTEM, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * Marks the request as an external account with "fb_yn" = "1" and sends photoUrl only when it
     * is non-empty. On success the payload is saved under the caller's loginType rather than
     * TYPE_SYSTEM.
     */
    public static LoadResult registerWithThirdParty (String userId, String nickName,
                                                     String gender,String email,
                                                     String birthday, String photoUrl,String loginType) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "register");
            gatewayUrl.addParam("fb_yn", "1");
            gatewayUrl.addParam("userid", userId);
            gatewayUrl.addParam("name", nickName);
            gatewayUrl.addParam("email", email);
            gatewayUrl.addParam("gender", gender);
            gatewayUrl.addParam("birth", birthday);
            if(!TextUtils.isEmpty(photoUrl)) {
                gatewayUrl.addParam("photoUrl", photoUrl);
            }
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            if (!result.isFailed()) {
                JSONObject rsp = (JSONObject) result.getPayload();
                if(rsp.has("meminfo")) {
                    JSONObject meminfo = rsp.getJSONObject("meminfo");
                    String photo = AppUtils.getString(meminfo, "photo", "");
                    // When the server returned no photo but the caller supplied one, the caller's
                    // URL is written into meminfo before saving; e.g. photo "" with a non-empty
                    // photoUrl stores meminfo.photo = photoUrl.
                    if (TextUtils.isEmpty(photo) && !TextUtils.isEmpty(photoUrl)) {
                        meminfo.put("photo", photoUrl);
                        rsp.put("meminfo", meminfo);
                    }
                }
                // The whole response is saved even when it has no "meminfo" key.
                MemberManager.getInstance().saveLogin(loginType, rsp.toString());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 更新用户个人资料
     * @param profileFields
     * @return
     */
    public static LoadResult updateProfile(Map<String,String> profileFields) {
        // Every map entry becomes a request parameter next to "userid"; a null or empty map sends
        // only the id. Only URISyntaxException is caught here, so any other exception reaches the
        // caller.
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "update");
            gatewayUrl.addParam("userid",MemberManager.getInstance().getUserId());
            if(profileFields != null && profileFields.size() > 0) {
                for (Map.Entry<String, String> entry : profileFields.entrySet()) {
                    gatewayUrl.addParam(entry.getKey(), entry.getValue());
                }
            }
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            handleMemberInfo(result);
            return result;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 在线程里面调用"注销"接口
     */
    public static void signOutAsync () {
        // Runs on a new thread, so the caller returns at once and never learns the outcome. The
        // response text is read only when the request reports no error and is then discarded, and
        // failures are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GatewayUrl url = new GatewayUrl("mem", "signout");
                    url.addParam("userid", MemberManager.getInstance().getUserId());
                    url.post();
                    if (!url.getError()) {
                        url.getResponseText();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Touches MemberManager only for a successful result whose payload is not null.
     */
    private static void handleMemberInfo(LoadResult result) {
        if (!result.isFailed()) {
            JSONObject rsp = (JSONObject) result.getPayload();
            if (rsp != null) {
                try {
                    if (rsp.has("meminfo")) {
                        String memInfo = AppUtils.getString(rsp, "meminfo", "");
                        // The strings "{}" and "[]" are skipped, so an empty answer does not
                        // replace member info that is already stored.
                        if (!"{}".equals(memInfo) && !"[]".equals(memInfo)) {
                            MemberManager.getInstance().setMemInfo(memInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the entire successful response JSON under loginType; failed results and null payloads
     * leave the stored login untouched.
     */
    private static void cacheLoginResult(String loginType, LoadResult result) {
        if (!result.isFailed()) {
            JSONObject rsp = (JSONObject) result.getPayload();
            if (rsp != null) {
                MemberManager.getInstance().saveLogin(loginType, rsp.toString());
            }
        }
    }

    /**
     * 向服务器说明我是一个外部帐号（第三方帐号，如Facebook）
     */
    public static LoadResult registerWithSavedAccount() {
        // Re-sends the id from getUserIdValue with "fb_yn" = "1" and, on success, saves the
        // response under the login type already stored, so the existing login kind is kept.
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "register");
            gatewayUrl.addParam("fb_yn", "1");
            gatewayUrl.addParam("userid",MemberManager.getInstance().getUserIdValue());
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            if (!result.isFailed()) {
                JSONObject rsp = (JSONObject) result.getPayload();
                MemberManager.getInstance().saveLogin(MemberManager.getInstance().getLoginType(), rsp.toString());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 找回密码
     * @param account
     * @return
     */
    public static LoadResult lookupPassword(String account) {
        try {
            // Only sends the account to "pwdLookup"; nothing is cached locally.
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "pwdLookup");
            gatewayUrl.addParam("userid", account);
            return ResponseParser.fromResult(gatewayUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

    /**
     * 绑定手机号
     * @param mobileNo
     * @param mobileCode
     * @return
     */
    public static LoadResult bindMobile(String  mobileNo, String mobileCode) {
        try {
            // Unlike update and chgpasswd, no user id is added here; on success the refreshed
            // member info is stored.
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "bindMobile", true);
            gatewayUrl.addParam("mobile", mobileNo);
            gatewayUrl.addParam("smscode", mobileCode);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            handleMemberInfo(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 获取存储空间
     * @return
     */
    public static LoadResult getStorageInfo(){
        try {
            // Sends the bare "getStorageInfo" action with no parameters and returns the result
            // unchanged.
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "getStorageInfo");
            return ResponseParser.fromResult(gatewayUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 更改密码
     * @param oldPassword
     * @param newPassword
     * @return
     */
    public static LoadResult changePassword (String oldPassword, String newPassword) {
        try {
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "chgpasswd");
            // The current user id goes with the old and new passwords; as in updateProfile, only
            // URISyntaxException is caught.
            gatewayUrl.addParam("userid", MemberManager.getInstance().getUserId());
            gatewayUrl.addParam("oldpasswd", oldPassword);
            gatewayUrl.addParam("newpasswd", newPassword);
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            handleMemberInfo(result);
            return result;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * 获取用户信息
     */

    public static LoadResult getMemberInfo(){
        // Returns null rather than an error result when nobody is logged in, so callers must check
        // for null before using the result.
        if(!MemberManager.getInstance().isLoggedIn()){
            return null;
        }

        GatewayUrl gatewayUrl = null;
        try {
            gatewayUrl = new GatewayUrl("mem", "meminfo");
            LoadResult result = ResponseParser.fromResult(gatewayUrl);
            handleMemberInfo(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }

    }


    /**
     * 提交反馈
     * @param content 反馈内容
     * @param filePath 可带一张图片的路径
     * @return
     */
    public static LoadResult sendFeedback (String content,String filePath) {
        try {
            // "Content" is always sent; the image is attached under "Image" only when filePath is
            // non-empty.
            GatewayUrl gatewayUrl = new GatewayUrl("mem", "feedback", true, true);
            gatewayUrl.addParam("Content", content);
            if (!TextUtils.isEmpty(filePath)) {
                gatewayUrl.addFile(filePath, "Image");
            }
            return ResponseParser.fromResult(gatewayUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }

}
