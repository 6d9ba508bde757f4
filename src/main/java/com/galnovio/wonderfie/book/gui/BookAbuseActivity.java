/*
 * Lets the user report an album for abuse by picking a reason from radio buttons or typing one
 * under "other", then sends the report through ExploreHandler. The send menu action calls
 * submitAbuse, which builds the AlbumNbr and Reason parameters and makes a blocking request with a
 * dialog. The screen closes only when the request succeeds.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.Map;

public class BookAbuseActivity extends BaseActivity {

    private RadioGroup reasonGroup;
    private EditText reasonInput;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_abuse);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_abuse;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore_abuse);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        reasonInput = (EditText) findViewById(R.id.et_abuse);
        reasonGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // The free-text field is shown and focused only while "other" is checked; it is hidden and
        // loses focus when any other reason is picked.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.rb_other) {
                    reasonInput.setVisibility(View.VISIBLE);
                    reasonInput.requestFocus();
                } else {
                    reasonInput.setVisibility(View.GONE);
                    reasonInput.clearFocus();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_abuse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action also falls through to super, like every other item.
        if (item.getItemId()==R.id.action_send) {
            submitAbuse();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitAbuse() {
        int radioId = reasonGroup.getCheckedRadioButtonId();
        String reason;
        // Use the typed reason only for "other" with non-empty input, else the radio label
        if (radioId!=R.id.rb_other || TextUtils.isEmpty(reason=reasonInput.getText().toString())) {
            // With "other" checked and the input empty, the "other" button's own label is sent;
            // with "other" and "spam" typed, "spam" is sent.
            reason = ((RadioButton) findViewById(radioId)).getText().toString();
        }
        // Reads the album number from the launching intent; it is sent even if the extra is
        // absent.
        String albumNbr = getIntent().getStringExtra("AlbumNbr");
        // A fixed id passed to ExploreHandler along with the request.
        final int requestId = 2015021001;
        Map<String, String> params = new HashMap<String, String>();
        params.put("AlbumNbr", albumNbr);
        params.put("Reason", reason);
        LoadRequest request = new LoadRequest(params);
        request.setBlocking(true);
        request.setDialog(true);
        ExploreHandler handler = new ExploreHandler(this);
        handler.requestLoad(requestId, request, new ResultCallback() {

            @Override
            public void callBack(LoadResult result) {
                // On failure, the server's message is shown and the screen stays open so the user
                // can send again; on success, a toast is shown and the screen closes.
                if (result.isFailed()) {
                    Toast.makeText(BookAbuseActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BookAbuseActivity.this, R.string.wf_book_explore_abuse_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
