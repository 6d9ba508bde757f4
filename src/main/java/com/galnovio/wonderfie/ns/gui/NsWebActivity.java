/*
 * Hosts a WebFragment that loads a page with NsJs as its JavaScript bridge, in a closeable screen
 * that supports login and sharing. The launching extras carry the URL and an optional title.
 * Without a title, the page's own title is shown once WebFragment reports it. Share requests,
 * share results and login completion all reach the fragment's NsJs instance, which passes
 * callbacks on to the page.
 */
package com.galnovio.wonderfie.ns.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;

public class NsWebActivity extends MemberLoginBaseActivity {
    public static Bundle createArguments(String url, String title) {
        final Bundle arguments = new Bundle();
        arguments.putString("url", url);
        // A null title is left out, so onInitViews reads null and falls back to the page's title.
        if (title != null) arguments.putString("title", title);
        return arguments;
    }

    private WebFragment webFragment = null;

    private ShareDialog shareDialog;

    private String title;

    private void onWebMessage(Message msgFrom, Message msgTo) {
        if (msgTo != null) {
            String title = (String) msgTo.obj;
            // Empty titles and http or https URLs are ignored, and the current header text stays.
            if (!TextUtils.isEmpty(title) && !URLUtil.isNetworkUrl(title)) {
                setTitleText(title);
            }
        }
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.ga_ns_open_url);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected boolean showCloseButton() {
        return true;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        String topActivityName = DeviceUtils.getTopActivityName();
        // Acts only when the top activity's name is this class, so the screen shows no dialog and
        // runs no callback while it is in the background.
        if (getClass().getName().equals(topActivityName)) {
            if (NsJs.ACTION_SHARE.equals(action)) {
                // The share action must carry an NsJsShareItem extra under its canonical class
                // name.
                NsJsShareItem jsShareItem = intent.getParcelableExtra(NsJsShareItem.class.getCanonicalName());
                showShareDialog(jsShareItem.getType(), jsShareItem.getTitle(), jsShareItem.getDescription(),
                        jsShareItem.getImageUrl(), jsShareItem.getUrl(), jsShareItem.getCallback());
            } else if (ThirdPartLogin.SHARE_SUCCESS.equals(action)) {
                NsJs js = (NsJs) webFragment.getJsInterface();
                js.onShareSuccess();
            } else if (ThirdPartLogin.SHARE_FAILED.equals(action)) {
                NsJs js = (NsJs) webFragment.getJsInterface();
                js.onShareFailed();
            }
        }
    }

    @Override
    protected void addActions(IntentFilter actionFilter) {
        addActionIfPresent(NsJs.ACTION_SHARE, actionFilter);
        addActionIfPresent(ThirdPartLogin.SHARE_SUCCESS, actionFilter);
        addActionIfPresent(ThirdPartLogin.SHARE_FAILED, actionFilter);
    }

    public void showShareDialog(String type, String title, String desc, String imgUrl, String url, String callback) {
        shareDialog = ShareDialog.newWebShareInstance(this, type, title, desc, imgUrl, null, url, FileStorage.getExternalCacheDir());
        // Selects the "fb" share type right away instead of offering a choice.
        shareDialog.onShareTypeSelected("fb");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // A missing URL closes the screen on first launch. After recreation the fragment manager
        // restores the WebFragment, so it is looked up by the same "ns" tag.
        if (savedInstanceState == null) {
            String url;
            final Bundle bundle = getIntent().getExtras();
            url = bundle.getString("url", null);
            if (url == null) {
                finish();
                return;
            }

            title = bundle.getString("title", null);

            webFragment = new WebFragment();
            webFragment.setArguments(WebFragment.createArguments(url, true, NsJs.class));
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, webFragment, "ns").commit();

            if (title != null) setTitleText(title);
            else webFragment.setTitleCallback((msgFrom, msgTo) -> onWebMessage(msgFrom, msgTo));
        } else {
            webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("ns");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the share dialog so it can complete a share it started.
        if (shareDialog != null)
            shareDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLogin() {
        // NsJs replaces the page location if the page asked for login with a redirect URL.
        NsJs js = (NsJs) webFragment.getJsInterface();
        js.onLoginSuccess();
    }

    @Override
    public void onBackPressed() {
        // While the web fragment reports an editable state, back presses are swallowed.
        if (webFragment != null && webFragment.isEditable()) {
            return;
        }
        super.onBackPressed();
    }
}
