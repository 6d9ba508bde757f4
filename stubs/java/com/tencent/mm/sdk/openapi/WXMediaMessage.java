/* Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage. */
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
    /**
     * Unlike the WeChat SDK's IMediaObject, which also writes itself to and reads itself from a
     * Bundle and reports its type, this stub's interface declares only checkArgs.
     */
    public interface IMediaObject {
        boolean checkArgs();
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
