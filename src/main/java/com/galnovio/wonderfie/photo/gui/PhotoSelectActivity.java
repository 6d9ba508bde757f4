/*
 * Lets the user pick a photo in a PhotoSelectFragment and hands the chosen path on. A photo click
 * puts the path into the launch extras as "filepath". With a "TargetActivity" class name, those
 * extras are launched into that activity; without one, they are returned as the result and this
 * activity finishes. The fragment is created once, and after recreation it is looked up again by
 * the "photoselect" tag.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.MessageCallback;

public class PhotoSelectActivity extends BaseActivity {
    private PhotoSelectFragment photoFragment;
    /**
     * Class name from the "TargetActivity" extra; absent or empty means result mode.
     */
    private String targetActivity;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_photo_select);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photoselect_filter;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        Bundle bundleParams = this.getIntent().getExtras();
        if(bundleParams != null && bundleParams.containsKey("TargetActivity")){
            targetActivity = bundleParams.getString("TargetActivity");
        }
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of being added a second time; setHasVideo(false) is applied only on
        // fresh creation.
        if(savedInstanceState == null){
            photoFragment = new PhotoSelectFragment();
            photoFragment.setHasVideo(false);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.ll_images,photoFragment,"photoselect").commit();
        } else{
            photoFragment = (PhotoSelectFragment)getSupportFragmentManager().findFragmentByTag("photoselect");
        }
        // Close mode is set only in result mode, when no target activity was given.
        if(TextUtils.isEmpty(targetActivity)){
        	photoFragment.setCloseMode(true);
        }
        photoFragment.setListener(new PhotoSelectFragment.PhotoClickListener() {
            @Override
            public void onPhotoClick(View view, Bitmap bitmap, final String path) {
                Bundle extra = getIntent().getExtras();
                if(extra == null){
                    extra = new Bundle();
                }
                extra.putString("filepath", path);
                // goto the target activity immediately
                if(!TextUtils.isEmpty(targetActivity)){
                    PageState state = new PageState();
                    state.setSavedState(extra);
                    launchByNameWithParams(state, targetActivity);
                    return;
                }

                Intent intent = new Intent();
                intent.putExtras(extra);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The argument order matters: the first callback hides tv_desc and the second shows it.
        photoFragment.setCallbacks(new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message originalMsg) {
                findViewById(R.id.tv_desc).setVisibility(View.GONE);
            }
        }, new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message originalMsg) {
                findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves the fragment's edit mode first; only a second back closes the activity.
        if(photoFragment != null && photoFragment.isEditMode()){
            photoFragment.exitEditMode();
        } else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fields are cleared only on a real finish, not on recreation.
        if(isFinishing()){
            photoFragment = null;
            targetActivity = null;
        }
    }
}
