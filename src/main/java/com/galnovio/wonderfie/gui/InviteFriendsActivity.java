/*
 * Shows the invite screen: a message naming the app, a dashed divider and the website URL as a
 * tappable link. A share menu item sends the same URL as plain text. The URL comes from the
 * DomainCN website config under a Chinese locale, falling back to the Domain website config. It is
 * kept in shareUrl, which both the link and the share action read.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiehome.R;

public class InviteFriendsActivity extends BaseActivity {

    private String shareUrl;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home_invite);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.invitefriend;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        shareUrl = null;
        if (DeviceUtils.isChineseLocale()) {
            shareUrl = ConfigManager.getInstance().getConfig("DomainCN", "website");
        }
        // The Domain value is also used when a Chinese locale has an empty or missing DomainCN
        // entry.
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = ConfigManager.getInstance().getConfig("Domain", "website");
        }

        // The divider gets a bitmap of a light grey dashed line as its background.
        findViewById(R.id.view_divider).setBackground(new BitmapDrawable(getResources(), BitmapUtils.createDashedLine(Color.parseColor("#dddddd"))));
        ((TextView) findViewById(R.id.tv_share)).setText(getString(R.string.wf_setting_invite_head_msg, getString(R.string.app_name)));
        ((TextView) findViewById(R.id.tv_web)).setText(toLinkedText(getString(R.string.wf_setting_invite_web_tip) + ":<a href=\"" + shareUrl + "\">" + shareUrl + "</a>"));
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_setting_invite_install);
    }

    /**
     * Parses the HTML built in onInitViews, where shareUrl is both the href and the visible text.
     * It returns that text with every link also carrying a ClickableSpan.
     */
    private CharSequence toLinkedText(String linkedText) {
        final Spanned spannedText = Html.fromHtml(linkedText);
        final SpannableStringBuilder ssb = new SpannableStringBuilder(spannedText);
        // Html.fromHtml turns each anchor into a URLSpan. The URLSpans stay in place, and each one
        // gets a ClickableSpan over the same range.
        URLSpan[] uls = ssb.getSpans(0, spannedText.length(), URLSpan.class);
        for (URLSpan urlSpan : uls) {
            makeSpanClickable(ssb, urlSpan);
        }
        return ssb;
    }

    private void makeSpanClickable(SpannableStringBuilder ssb, URLSpan urlSpan) {
        final int spanStart = ssb.getSpanStart(urlSpan);
        final int spanEnd = ssb.getSpanEnd(urlSpan);
        // Copying start, end and flags makes the new span cover exactly the link's text and behave
        // the same at its edges.
        final int spanFlags = ssb.getSpanFlags(urlSpan);

        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // A tap opens the current shareUrl through IntentUtils rather than reading the
                // span's href.
                IntentUtils.openUrl(InviteFriendsActivity.this, shareUrl);
            }

        };

        ssb.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Sends shareUrl as plain text through ACTION_SEND and then records the share event;
            // any other item goes to the parent.
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            intent.setType("text/plain");
            startActivity(intent);
            trackEventById(R.string.ga_member_share);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
