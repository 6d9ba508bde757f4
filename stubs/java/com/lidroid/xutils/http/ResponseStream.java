/* Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseStream: a finished response's status and body. */
package com.lidroid.xutils.http;

import java.nio.charset.StandardCharsets;

public class ResponseStream {
    private final int statusCode;
    private final byte[] body;

    public ResponseStream(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String readString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
