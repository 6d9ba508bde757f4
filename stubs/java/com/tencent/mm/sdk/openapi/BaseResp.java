/* Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.BaseResp. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(WXApiImpl.KEY_ERR_CODE);
        errStr = bundle.getString(WXApiImpl.KEY_ERR_STR);
        transaction = bundle.getString(WXApiImpl.KEY_TRANSACTION);
    }
}
