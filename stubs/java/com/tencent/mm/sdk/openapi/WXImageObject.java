/* Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject. */
package com.tencent.mm.sdk.openapi;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;

    @Override
    public boolean checkArgs() {
        // Accepts data or a file of any size, unlike the WeChat SDK, which caps both.
        return imageData != null || (imagePath != null && new File(imagePath).isFile());
    }
}
