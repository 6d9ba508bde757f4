/* Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    @Override
    public boolean checkArgs() {
        // No upper length limit here, unlike the WeChat SDK, which rejects overlong URLs.
        return webpageUrl != null && webpageUrl.length() > 0;
    }
}
