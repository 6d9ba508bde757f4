/* Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(WXApiImpl.KEY_COMMAND_TYPE, getType());
        bundle.putString(WXApiImpl.KEY_TRANSACTION, transaction);
    }
}
