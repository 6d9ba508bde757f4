/*
 * Plain holder for the four restream settings that AppConfig fills in.
 */
package com.torrodor.config;

public class RestreamConfig {
    public String clientId;
    public String clientSecret;
    public String redirectUri;
    public String guideUrl;
}
