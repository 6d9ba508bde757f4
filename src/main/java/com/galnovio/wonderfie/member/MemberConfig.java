/*
 * Reads login-provider settings from ConfigManager into public static final strings, each looked
 * up by a section name and a key. All lookups run once, in declaration order, when MemberConfig is
 * first initialized. Later changes to the configuration are therefore not seen by these fields,
 * and every reader shares the same values.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.util.ConfigManager;

public class MemberConfig {
    /**
     * The Member section's loginType; every other field reads one provider section: Sina, QQ,
     * Wechat, Twitter or Instagram.
     */
    public static final String loginType = ConfigManager.getInstance().getConfig("Member", "loginType");
    public static final String sinaAppKey = ConfigManager.getInstance().getConfig("Sina", "appKey");
    public static final String sinaAppUrl = ConfigManager.getInstance().getConfig("Sina", "appUrl");
    public static final String sinaApiUrl = ConfigManager.getInstance().getConfig("Sina", "apiUrl");
    public static final String qqAppId = ConfigManager.getInstance().getConfig("QQ", "appId");
    public static final String wechatAppKey = ConfigManager.getInstance().getConfig("Wechat", "appKey");

    /**
     * Wechat and Twitter both pair an appKey with an appSecret, and Wechat also reads an apiUrl.
     */
    public static final String wechatAppSecret = ConfigManager.getInstance().getConfig("Wechat", "appSecret");
    public static final String wechatApiUrl = ConfigManager.getInstance().getConfig("Wechat", "apiUrl");

    public static final String twitterAppKey = ConfigManager.getInstance().getConfig("Twitter", "appKey");
    public static final String twitterAppSecret = ConfigManager.getInstance().getConfig("Twitter", "appSecret");
    public static final String instagramAppKey = ConfigManager.getInstance().getConfig("Instagram", "appKey");
    public static final String instagramAppUrl = ConfigManager.getInstance().getConfig("Instagram", "appUrl");
    public static final String instagramAuthUrl = ConfigManager.getInstance().getConfig("Instagram", "authUrl");
    public static final String instagramApiUrl = ConfigManager.getInstance().getConfig("Instagram", "apiUrl");

}
