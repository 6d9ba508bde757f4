/*
 * Extends the member profile screen with a shipping address row. The row appears when the
 * WonderfieNs force config is "true", or otherwise when the default locale is zh-TW. The flag is
 * decided before the parent builds the screen. A click on the row opens the redirect URL in
 * NsWebActivity when it is an http or https URL.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.member.gui.MemberProfile2Activity;
import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.gui.NsWebActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiehome.R;

import java.util.Locale;

public class HomeProfileActivity extends MemberProfile2Activity {

    /**
     * 是否显示收货地址
     * 1、会使用系统语言 2、有 zh-TW 3、WonderfieNs) force：ture
     */
    private boolean showShippingAddress;

    /**
     * Must be decided before super.setupContentView, so that buildItems reads the
     * final value if that call reaches it.
     */
    @Override
    protected void setupContentView(Bundle savedInstanceState) {
        // Only the value "true", in any letter case, forces the row on; any other or missing value
        // falls through to the locale check.
        final boolean force = "true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieNs", "force"));
        if (force) {
            showShippingAddress = true;
        } else {
            final String languageCode = Locale.getDefault().getLanguage();
            final String countryCode = Locale.getDefault().getCountry();
            // Both parts must match, ignoring case: zh-TW gives true, while zh-CN or en-TW give
            // false.
            showShippingAddress = "zh".equalsIgnoreCase(languageCode) && "tw".equalsIgnoreCase(countryCode);
        }
        super.setupContentView(savedInstanceState);
    }

    @Override
    protected void buildItems() {
        // The spacer and the shipping row are appended after the parent's items, so they come
        // last.
        super.buildItems();
        if (showShippingAddress) {
            items.add(new SpacerItem());
            items.add(new TextItem(
                    getString(R.string.wf_ns_shipping_address), "", this::onShippingAddressClick));
        }
    }

    private void onShippingAddressClick(final View view) {
        openShippingAddress();
    }

    private void openShippingAddress() {
        final String shippingAddressUrl = HomeRedirect.getInstance().buildRedirect2AddrUrl();
        // Only http or https URLs open the page; anything else, including null, makes the click do
        // nothing.
        if (URLUtil.isNetworkUrl(shippingAddressUrl)) {
            final PageState pageState = new PageState();
            pageState.setSavedState(NsWebActivity.createArguments(
                    shippingAddressUrl, getString(R.string.wf_ns_shipping_address)));
            launchClassWithParams(pageState, NsWebActivity.class);
        }
    }

}
