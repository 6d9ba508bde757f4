/*
 * Feedback form where the user types text and may attach an image from the gallery. Tapping the
 * image launches the picker. onActivityResult resolves the picked file's path into picPath and
 * shows a 100dp thumbnail. The send menu item runs FeedbackRequest through AsyncLoader with a
 * blocking dialog. That request reads the current text and picPath and calls
 * MemberApi.sendFeedback. On success the screen finishes; on failure a toast shows the message.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiehome.R;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView picView;
    private EditText contentEdit;
    private String picPath;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home_feedback);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.home_feedback;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        picView = findViewById(R.id.iv_pic);
        picView.setOnClickListener(this);
        contentEdit = findViewById(R.id.et_content);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_setting_feedback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==Activity.RESULT_OK) {
            // 500: image picked from the gallery
            if(requestCode==IntentUtils.REQUEST_PICK_IMAGE) {
                Uri photoUri = data.getData();
                // picPath is stored before the thumbnail load, so the image is still sent even if
                // the preview below fails.
                picPath = BitmapUtils.getPathFromUri(this, photoUri);
                int cellWidth = AppUtils.dpToPixels(getApplicationContext(), 100f);
                try {
                    // The image is decoded at about 100dp by 100dp for the preview instead of full
                    // size.
                    Bitmap bitmap = new ImageDisplayer().loadBitmapWithOptions(picPath, new com.nostra13.universalimageloader.core.assist.ImageSize(cellWidth, cellWidth));
                    picView.setImageBitmap(bitmap);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.iv_pic) {
            IntentUtils.pickImage(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.action_send) {
            // Sends only when there is text or an attached image. With neither, the tap is still
            // consumed and nothing happens.
            if(!TextUtils.isEmpty(contentEdit.getText().toString()) || !TextUtils.isEmpty(picPath)) {
                LoadRequest request = new LoadRequest();
                request.setBlocking(true);
                request.setDialog(true);
                new FeedbackRequest(this).requestLoad(0, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult r) {
                        if(r.isFailed()) {
                            Toast.makeText(getApplicationContext(), r.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                        }
                    }
                });
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so the background load reads the activity's live EditText and picPath at send
     * time; gid 0 is passed by the caller.
     */
    class FeedbackRequest extends AsyncLoader {
        public FeedbackRequest(Activity activity) {
            super(activity);
        }

        @Override
        public LoadResult loadInBackground(int gid, LoadRequest request) {
            return MemberApi.sendFeedback(contentEdit.getText().toString(), picPath);
        }
    }
}
