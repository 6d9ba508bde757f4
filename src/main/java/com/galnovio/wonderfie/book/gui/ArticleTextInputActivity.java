/*
 * Scans a QR code for the article editor and returns the decoded text if it passes the configured
 * URL filter. onInitViews reads the text input parameters from the intent and shows their text URL
 * in the tip. handleDecode then either finishes with the result or shows a dialog, after which
 * scanning restarts.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfiebook.R;
import com.zbar.lib.CaptureActivity;

public class ArticleTextInputActivity extends CaptureActivity {

    private BookTextInputParam inputParam;

    /**
     * Uses the canonical class name as the key, the same key onInitViews reads from the intent.
     */
    public static Bundle newArguments(BookTextInputParam inputParam) {
        Bundle args = new Bundle();
        args.putParcelable(BookTextInputParam.class.getCanonicalName(), inputParam);
        return args;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_article_text_input_title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.article_text_input;
    }

    /**
     * With the filter "abc", the scan "x-abc-1" is accepted and "xyz" is rejected; an empty or
     * null filter accepts any scan. An accepted scan goes back under "result", which
     * ArticleEditActivity reads as its login code.
     */
    @Override
    protected boolean handleDecode(String result) {
        String code = inputParam.getUrlFilter();
        if (TextUtils.isEmpty(code) || result.contains(code)) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showMessageDialog(getString(R.string.wf_article_text_input_invalid_qrcode));
        }
        return true;
    }

    private void showMessageDialog(String message) {
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {

            @Override
            public void onClick(View v) {
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        restartScan();
                    }
                }, 500);
            }
        });
        // Not cancelable, so OK is the only way out, and it always posts restartScan() on getHandler() after 500 ms.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_article_text_input_title);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        inputParam = getIntent().getParcelableExtra(BookTextInputParam.class.getCanonicalName());

        TextView tip2 = (TextView) findViewById(android.R.id.text2);
        // Inserts the text URL between line breaks inside a colored font tag, and Html.fromHtml
        // renders the result into the tip.
        tip2.setText(Html.fromHtml(getString(R.string.wf_article_text_input_tip_2, "<br/><font color=\"#fff000\">"+ inputParam.getTextUrl() +"</font><br/>" )));

    }
}
