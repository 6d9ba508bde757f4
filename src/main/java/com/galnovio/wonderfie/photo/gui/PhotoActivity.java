/*
 * Hosts a photo-picking fragment and, when a photo is clicked, opens PhotoGalleryActivity with the
 * chosen file path and album id. The fragment is created only on a fresh start; after recreation
 * it is found again by its "images" tag. Back first leaves the fragment's edit mode and only a
 * later press finishes.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;

/**
 * This activity displays a user's photo collection through a PhotoSelectFragment.
 *
 */
public class PhotoActivity extends BaseActivity {

    protected PhotoSelectFragment selectFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_photo);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // by the same "images" tag instead of a second copy being added.
        if (savedInstanceState == null) {
            selectFragment = new PhotoSelectFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, selectFragment, "images").commit();
        } else {
            selectFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("images");
        }
         selectFragment.setHasVideo(true);
        selectFragment.setListener(new PhotoSelectFragment.PhotoClickListener() {

            @Override
            public void onPhotoClick(View view, Bitmap bmp, String filePath) {
                // This activity's own intent extras are passed on to the gallery, with the chosen
                // file path and the id from getSelectedAlbumId added.
                Bundle bundle = getIntent().getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("filepath", filePath);
                int id = selectFragment.getSelectedAlbumId();
                bundle.putInt("album_id", id);
                PageState state = new PageState();
                state.setSavedState(bundle);
                launchClassWithParams(state, PhotoGalleryActivity.class);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While in edit mode, back only leaves that mode; the activity stays open.
        if (selectFragment != null && selectFragment.isEditMode()) {
            selectFragment.exitEditMode();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fragment reference is dropped only on a real finish, not on a destroy for
        // recreation.
        if (isFinishing()) {
            selectFragment = null;
        }
    }
}
