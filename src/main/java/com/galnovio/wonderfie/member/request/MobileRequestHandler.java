/*
 * Runs SMS-based member requests for AsyncLoader: loadInBackground maps four method codes to
 * SmsApi calls and returns their LoadResult. The calls send a login or registration code, or log
 * in or register with a mobile number and SMS code. Every payload is cast to a Bundle keyed
 * mobile, with smscode and name where a call needs them. Other codes return null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.member.SmsApi;

public class MobileRequestHandler extends AsyncLoader {
    public MobileRequestHandler(Activity activity) {
        super(activity);
    }

    /**
     * Only mobile is read from the Bundle; a payload of another type fails the cast.
     */
    private LoadResult sendLoginCode(LoadRequest request) {
        return SmsApi.getLoginCode(((Bundle)request.getPayload()).getString("mobile"));
    }

    private LoadResult sendRegisterCode(LoadRequest request) {
        return SmsApi.getRegisterCode(((Bundle)request.getPayload()).getString("mobile"));
    }

    private LoadResult loginByMobile(LoadRequest request) {
        Bundle params = (Bundle)request.getPayload();
        return SmsApi.loginWithSms(params.getString("mobile"), params.getString("smscode"));
    }

    /**
     * Reads name along with mobile and smscode and passes them in the order mobile, name, smscode.
     */
    private LoadResult registerByMobile(LoadRequest request) {
        Bundle params = (Bundle)request.getPayload();
        return SmsApi.registerWithSms(params.getString("mobile"), params.getString("name"), params.getString("smscode"));
    }

    @Override
    public LoadResult loadInBackground(int method, LoadRequest request) {
        switch (method) {
            case 2015112601:
                return sendLoginCode(request);
            case 2015112602:
                return sendRegisterCode(request);
            case 2015112603:
                return loginByMobile(request);
            case 2015112604:
                return registerByMobile(request);
        }

        return null;
    }
}
