/*
 * Shows one article's text full screen and closes on a tap. The article comes from the intent
 * extras, under the key that createArguments uses. URLs in the text become clickable links, and
 * each click is routed by the shape of the URL. The text is aligned from the article's align
 * value. Every close goes through the overridden finish, so each path plays the same exit
 * animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.util.TextLinkUtils;
import com.galnovio.wonderfiebook.R;

public class ArticleDetailActivity extends BaseActivity {

    private LayerExtraArticle article;

    /**
     * The key is LayerExtraArticle's canonical name, the same one onInitViews reads, so the bundle
     * only works once the caller puts it into the launching intent's extras.
     */
    public static Bundle createArguments(LayerExtraArticle article) {
        Bundle args = new Bundle();
        args.putParcelable(LayerExtraArticle.class.getCanonicalName(), article);
        return args;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_article_detail);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.article_detial;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Nothing checks article for null, so a launch without this extra fails at the getText
        // call just below.
        article = getIntent().getParcelableExtra(LayerExtraArticle.class.getCanonicalName());
        TextView contentTextView = findViewById(R.id.tv_content);
        contentTextView.setText(article.getText());

        TextLinkUtils.linkUrls(contentTextView, new TextLinkUtils.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Only http and https URLs go straight to IntentUtils.openUrl; other schemes
                    // and bare host names fall through to the branches below.
                    if (URLUtil.isNetworkUrl(url)) {
                        IntentUtils.openUrl(ArticleDetailActivity.this, url);
                    } else {
                        if (!url.regionMatches(true, 0, "www.", 0, 4)) {
                            Uri uri = Uri.parse(url);
                            Context context = ArticleDetailActivity.this;
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // EXTRA_APPLICATION_ID tags the intent with this package name, so a
                            // browser can reuse one window for links opened from this app.
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                            context.startActivity(intent);
                        } else {
                            IntentUtils.openUrl(ArticleDetailActivity.this, "http://" + url);
                        }

                    }
                }
            }
        });
        TextLinkUtils.enableLinks(contentTextView);

        String align = article.getAlign();
        // Any align value other than center or right, including an empty string, falls back to
        // left; a null value would throw.
        int gravity = (align.equalsIgnoreCase("center") ? Gravity.CENTER_HORIZONTAL
                : (align.equalsIgnoreCase("right") ? Gravity.RIGHT : Gravity.LEFT));
        contentTextView.setGravity(Gravity.TOP | gravity);

        View v = findViewById(R.id.root);
        // The listener returns false, so the root still gets every event; it only watches for a
        // quick, still tap.
        v.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 短按且几乎没有移动时关闭
                        if (System.currentTimeMillis() - downTime < 100) {
                            float moveX = Math.abs(downX - event.getX());
                            float moveY = Math.abs(downY - event.getY());
                            // For example, a release after 60 ms at (10.02, 20) after a press at
                            // (10, 20) closes the page; a 150 ms press or a 1 px drift does not.
                            if (moveX < 0.05 && moveY < 0.05) {
                                finish();
                            }
                        }
                        break;
                }
                return false;
            }
        });
        // A tap on the text itself also closes the page, separately from the quick-tap check on
        // the root.
        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The 0 means no enter animation for the page revealed underneath, and zoom_out is played
        // on the way out.
        overridePendingTransition(0, R.anim.zoom_out);
    }

}
