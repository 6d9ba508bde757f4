// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache, shipped scrambled as com.a.a.f; not
// served by any registry). It caches nothing: getProxyUrl hands the source URL back, so the player streams it directly.
package com.a.a;

import android.content.Context;

public class f {
    public f(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
