/* Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMessage. */
package com.sina.weibo.sdk.api;

public final class WeiboMessage {
    public BaseMediaObject mediaObject;
}
