/*
 * Runs member-account requests for AsyncLoader: loadInBackground maps an integer method code to
 * one private handler. That handler unpacks the request payload, calls MemberApi and returns its
 * LoadResult. Credential forms arrive as a Bundle, single profile fields as any object whose
 * toString is sent, a photo as a Bitmap and a password lookup as a String; a payload of another
 * type fails its cast. Profile updates send the current userid with one field through
 * updateProfile.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemberRequestHandler extends AsyncLoader {
    public MemberRequestHandler(Activity activity) {
        super(activity);
    }

    /**
     * The payload's text becomes public_yn, and MemberManager.isPublic treats only "1" as public.
     */
    private LoadResult updatePublicFlag(LoadRequest request){
        Map<String,String> map = new HashMap<>();
        // getUserId returns "" while logged out, so every profile update here then goes out with
        // an empty userid.
        map.put("userid",MemberManager.getInstance().getUserId());
        map.put("public_yn",request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }

    private LoadResult login(LoadRequest request) {
        // Bundle keys: userid and passwd.
        Bundle params = (Bundle)request.getPayload();
        return MemberApi.login(params.getString("userid"), params.getString("passwd"));
    }

    private LoadResult register(LoadRequest request) {
        Bundle params = (Bundle)request.getPayload();
        // The bundle's "name" value is passed as the nickName argument of register.
        String nickName = params.getString("name");
        String passwd = params.getString("passwd");
        return MemberApi.register(params.getString("email"), nickName, passwd);
    }

    private LoadResult bindMobile(LoadRequest request) {
        Bundle params = (Bundle)request.getPayload();
        // Bundle keys: mobile and the smscode sent to it.
        return MemberApi.bindMobile(params.getString("mobile"), params.getString("smscode"));
    }

    /**
     * updateName and the four updates after it differ only in the profile key: name, real_name,
     * gender, birth and birth_ym.
     */
    private LoadResult updateName(LoadRequest request) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", MemberManager.getInstance().getUserId());
        map.put("name", request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }
    private LoadResult updateRealName(LoadRequest request) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", MemberManager.getInstance().getUserId());
        map.put("real_name", request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }
    private LoadResult updateGender(LoadRequest request) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", MemberManager.getInstance().getUserId());
        map.put("gender", request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }
    private LoadResult updateBirth(LoadRequest request) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", MemberManager.getInstance().getUserId());
        map.put("birth", request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }
    private LoadResult updateBirthYm(LoadRequest request) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", MemberManager.getInstance().getUserId());
        map.put("birth_ym", request.getPayload().toString());
        return MemberApi.updateProfile(map);
    }
    private LoadResult uploadPhoto(LoadRequest request) {
        Bitmap photo = (Bitmap) request.getPayload();
        // The temporary JPEG is named by the current time in milliseconds under the user dir, with
        // no extension.
        String path = FileStorage.getUserDir() + System.currentTimeMillis();
        try {
            // An IOException thrown inside the try is printed and turned into
            // ResponseParser.unknownError().
            BitmapUtils.saveAsLowQualityJpeg(photo, path);
            LoadResult result = MemberApi.uploadPhoto(path);
            if (!result.isFailed()) {
                String userPhotoUrl = MemberManager.getInstance().getPhoto();
                // When the upload succeeds, the saved JPEG is renamed onto the cached photo path. For
                // a URL photo, that path is the user dir plus the MD5 of the URL.
                if (URLUtil.isValidUrl(userPhotoUrl)) {
                    // A photo value that is not a valid URL is used as the rename target as it is.
                    userPhotoUrl = FileStorage.getUserDir() + AppUtils.md5(userPhotoUrl.getBytes());
                }
                new File(path).renameTo(new File(userPhotoUrl));
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * Bundle keys: old and newpwd.
     */
    private LoadResult changePassword(LoadRequest request) {
        Bundle params = (Bundle)request.getPayload();
        String oldpwd = params.getString("old");
        String newpwd = params.getString("newpwd");
        return MemberApi.changePassword(oldpwd, newpwd);
    }

    private LoadResult getStorageInfo(LoadRequest request) {
        LoadResult result = MemberApi.getStorageInfo();
        if (!result.isFailed()) {
            // On success the payload is narrowed to its nested StorageInfo object. If that key is
            // missing, the error is printed and the full response stays as the payload.
            JSONObject jsonObject = (JSONObject)result.getPayload();
            try {
                jsonObject = jsonObject.getJSONObject("StorageInfo");
                result.setPayload(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private LoadResult lookupPassword(LoadRequest request) {
        String account = (String)request.getPayload();
        return MemberApi.lookupPassword(account);
    }

    /**
     * The code must match a case exactly; any other code returns null rather than a failed
     * LoadResult.
     */
    @Override
    public LoadResult loadInBackground(int method, LoadRequest request) {
        switch (method) {
            case 2014111801:
                return login(request);
            case 2014111802:
                return register(request);
            case 2014111803:
                return updateName(request);
            case 2019092401:
                return updateRealName(request);
            case 2019051001:
                return updateGender(request);
            case 2019051002:
                return updateBirth(request);
            case 2019092402:
                return updateBirthYm(request);

            case 2015020601:
                return updatePublicFlag(request);

            case 2014111804:
                return changePassword(request);
            case 2014111805:
                return uploadPhoto(request);
            case 2014120801:
                return getStorageInfo(request);
            case 2014122501:
                return lookupPassword(request);

            case 2019051301:
                return bindMobile(request);
        }

        return null;
    }
}
