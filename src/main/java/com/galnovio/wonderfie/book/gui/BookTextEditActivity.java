/*
 * Lets the user edit one string passed in the "text" extra. Tapping yes returns the edited text as
 * "result" with RESULT_OK, and tapping no closes the screen without setting a result.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookTextEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds the launch extras that onInitViews reads back under the same "text" key.
     */
    public static Bundle createTextBundle(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_text_edit);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_text_edit;
    }

    private EditText inputView;

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        inputView = (EditText) findViewById(android.R.id.input);
        inputView.setText(getIntent().getStringExtra("text"));
        findViewById(R.id.iv_no).setOnClickListener(this);
        findViewById(R.id.iv_yes).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_yes) {
            Intent data = new Intent();
            data.putExtra("result", inputView.getText().toString());
            setResult(RESULT_OK, data);
        } else if (id != R.id.iv_no) {
            return;
        }
        finish();
    }
}
