// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache; not
// served by any registry). It caches nothing: getProxyUrl hands the source URL back, so the player streams it directly.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
