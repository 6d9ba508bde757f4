/*
 * Picks one of three brand URLs from the device's default locale: Chinese with a mainland or
 * Singapore region gets chineseUrl, any other Chinese locale gets traditionalUrl, and all other
 * locales get defaultUrl.
 */
package com.galnovio.wonderfie.gwbrand;

import com.galnovio.wonderfie.log.Logger;

import java.util.Locale;

public class BrandUrls {
    public String chineseUrl;
    public String traditionalUrl;
    public String defaultUrl;

    public String getUrlForLocale() {
        Locale locale = Locale.getDefault();

        String lang = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();

        Logger.info(getClass(), "lang:" + lang + " country:" + country);

        if ("zh".equals(lang)) {
            // Region codes are compared in lower case, so zh_TW, zh_HK and a bare "zh" with no
            // region all return traditionalUrl.
            if ("cn".equals(country) || "sg".equals(country)) {
                return chineseUrl;
            } else {
                return traditionalUrl;
            }
        }

        return defaultUrl;
    }

}
