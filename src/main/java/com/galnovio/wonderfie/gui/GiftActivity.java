/*
 * Hosts a WebFragment that loads the page named by the "url" intent extra, with a GiftJs bridge
 * attached, and uses the page's title as the screen title. Once the user has logged in, it passes
 * the result to the page through that bridge. Back presses are held back while the fragment
 * reports itself editable.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.os.Message;

import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiehome.R;

public class GiftActivity extends MemberLoginBaseActivity {

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home_gift);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    private WebFragment webFragment = null;

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // After recreation the fragment manager has already restored the fragment under the "gift"
        // tag, so it is looked up rather than added again, which would stack a second copy.
        if (savedInstanceState != null) {
            webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("gift");
        } else {
            Bundle bundle = WebFragment.createArguments(getIntent().getStringExtra("url"), true, GiftJs.class);
            webFragment = new WebFragment();
            webFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, webFragment, "gift").commit();
        }

        // Set after either branch so a restored fragment also relays titles; a callback with no
        // result leaves the title unchanged.
        webFragment.setTitleCallback(new MessageCallback() {
            @Override
            public void handleCallBack(Message err, Message rst) {
                if (rst != null) {
                    String title = (String) rst.obj;
                    setTitleText(title);
                }
            }
        });
    }
    
    @Override
    public void onLogin() {
        // Returns quietly if the fragment or its bridge is not yet available.
        if (webFragment != null) {
            GiftJs actionReceiver = (GiftJs)webFragment.getJsInterface();
            if (actionReceiver != null) {
                actionReceiver.afterLogin();
            }
        }
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_gift);
    }

    @Override
    public void onBackPressed() {
		boolean canNotGoBack = false;
		if (webFragment != null) {
			canNotGoBack = webFragment.isEditable();
		}
        // While isEditable is true the press is consumed and the activity stays open.
        if (!canNotGoBack) {
            super.onBackPressed();
        }
    }
}
