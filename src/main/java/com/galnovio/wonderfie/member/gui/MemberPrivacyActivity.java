/*
 * Shows the privacy policy page inside a WebFragment after building its URL from the gateway
 * settings. onInitViews shows a progress indicator and reads the gateway on a background thread,
 * then posts either a network-error toast or a fragment transaction back to the UI thread.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiemember.R;

public class MemberPrivacyActivity extends BaseActivity {
    @Override
    protected String getPageName() {
        return getString(R.string.ga_member_agreement);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceData) {
        // On recreation the fragment manager restores the WebFragment already added, so the URL is
        // not rebuilt and a second fragment is not added.
        if (null != savedInstanceData) {
            return;
        }

        WFApp.getInstance().showProgress(this, "", "", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty gateway means the policy URL cannot be formed, so the user only gets
                // the network error toast.
                if (TextUtils.isEmpty(GatewayUrl.getInstance().getGateway())) {
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Query parameters append the policy function name, the app's country code,
                    // the device id and the gateway check code to the gateway's full URL.
                    final String privacyUrl = GatewayUrl.getInstance().getFullUrl() + "&Fun=policy&op=getPolicy" +
                            "&AreaCode=" + WFApp.getInstance().getCountryCode() +
                            "&devCode=" + DeviceUtils.getDeviceId() +
                            "&chk=" + GatewayUrl.getInstance().getCheckCode();
                    Logger.info(getClass(), "privacyUrl:" + privacyUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            // The progress indicator is dismissed before this check, so it closes
                            // even when the activity finishes while the thread was running.
                            if (isFinishing()) {
                                return;
                            }
                            WebFragment webFragment = new WebFragment();
                            webFragment.setArguments(WebFragment.createArguments(privacyUrl, true));
                            // commitAllowingStateLoss lets the transaction go through even if the
                            // activity's state was saved while the background thread was working.
                            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, webFragment, "memberprivacy").commitAllowingStateLoss();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_register_agreement);
    }
}
