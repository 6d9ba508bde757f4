/*
 * Builds the gateway URLs for the home redirect and for the address redirect, and holds one shared
 * video proxy cache server. URL builders return null if the gateway URL cannot be built.
 */
package com.galnovio.wonderfie.ns;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ConfigManager;

import java.net.URISyntaxException;

public class HomeRedirect {

	/**
	 * Holder idiom: the first access to either field initializes both. The first getInstance()
	 * call therefore also constructs the proxy cache server, and getLoader() also creates the
	 * singleton.
	 */
	private static class InstanceHolder {
		private static final HomeRedirect self = new HomeRedirect();
		private static final com.danikula.videocache.HttpProxyCacheServer loader = new com.danikula.videocache.HttpProxyCacheServer(WFApp.getInstance());
	}
	
	public static HomeRedirect getInstance() {
		return InstanceHolder.self;
	}

	public com.danikula.videocache.HttpProxyCacheServer getLoader() {
		return InstanceHolder.loader;
	}
	
	/**
	 * With no redirect, the configured WonderfieNs homeUrl is returned as it is, if one is set.
	 * Otherwise the gateway URL is built, and a non-empty redirect is passed as RedirectUrl. For
	 * example, an empty redirect with homeUrl configured returns homeUrl, while redirect "x" skips
	 * the config and yields the gateway URL with RedirectUrl=x.
	 */
	public String buildRedirectUrl(String redirect) {
		String redirectUrl = null;
		if (TextUtils.isEmpty(redirect)) {
			redirectUrl = ConfigManager.getInstance().getConfig("WonderfieNs", "homeUrl");
		}
		if (TextUtils.isEmpty(redirectUrl)) {
			try {
				GatewayUrl apiUrl = new GatewayUrl("ns", "redirect", MemberManager.getInstance().isLoggedIn());
				if (!TextUtils.isEmpty(redirect)) {
					apiUrl.addParam("RedirectUrl", redirect);
				}
				redirectUrl = apiUrl.getApiUrl() + "&" + apiUrl.buildQueryString();
				Logger.info(getClass(), "RedirectUrl:" + redirectUrl);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		return redirectUrl;
	}
	
	/**
	 * Always goes through the gateway, with no config override and no extra parameters.
	 */
	public String buildRedirect2AddrUrl() {
		String redirectUrl = null;
		try {
			GatewayUrl gateUrl = new GatewayUrl("ns", "redirect2Addr", MemberManager.getInstance().isLoggedIn());
			redirectUrl = gateUrl.getApiUrl() + "&" + gateUrl.buildQueryString();
			Logger.info(getClass(), "Redirect2AddrUrl:" + redirectUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return redirectUrl;
	}
}
