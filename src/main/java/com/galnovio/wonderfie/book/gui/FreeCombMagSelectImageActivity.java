/*
 * Lets the user pick up to 50 photos for a free-combination magazine and then opens
 * FreeCombMagMainActivity with them. A PhotoSelectFragment shows the gallery; each tap on a photo
 * reaches addPreviewImage, which adds a 65dp thumbnail to a horizontal strip and records the path.
 * Paths leave the selection in two ways: by tapping a thumbnail, or through the fragment's handler
 * callback with a list of paths to drop. selectedCount and selectedPaths are changed together
 * everywhere, so the count shown and checked matches the list. An optional "defPath" extra is
 * preselected when the screen opens.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.photo.gui.PhotoSelectFragment;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class FreeCombMagSelectImageActivity extends BaseActivity {

    /**
     * Selected file paths in tap order. The views in previewContainer carry the same paths as
     * tags, so a path can lead back to its thumbnail.
     */
    private List<String> selectedPaths;
    /**
     * Kept equal to selectedPaths.size(). Each add and each removal changes both together.
     */
    private int selectedCount = 0;
    /**
     * Cap checked in addPreviewImage: the 50th photo is accepted and the 51st only shows a toast.
     */
    private int maxCount = 50;
    private TextView countText;
    private Button nextButton;
    private PhotoSelectFragment photoSelectFragment;
    private HorizontalScrollView previewScroll;
    private LinearLayout previewContainer;
    private Handler handler = new Handler();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_photo_select);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.freecombmag_select_image;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // On a fresh start the fragment is created and added under the tag
        // "freecombmagselectimage". After recreation the FragmentManager has restored it, so it is
        // looked up by that same tag instead of being added a second time.
        if (savedInstanceState == null) {
            photoSelectFragment = new PhotoSelectFragment();
            photoSelectFragment.setHasVideo(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_images, photoSelectFragment, "freecombmagselectimage").commit();
        } else {
            photoSelectFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("freecombmagselectimage");
        }
        Bundle extras = getIntent().getExtras();
        String defPath = "";
        if (extras != null) {
            defPath = extras.getString("defPath");
        }
        // Must run after photoSelectFragment is assigned, because initViews registers listeners on
        // it. It also creates selectedPaths and previewContainer, which addPreviewImage below
        // depends on.
        initViews();
        // TextUtils.isEmpty is true for null too, so a missing extra or missing key preselects
        // nothing.
        if (!TextUtils.isEmpty(defPath)) {
            try {
                // Decodes the preselected image at the 65dp thumbnail size used for every preview.
                // A decode failure is only logged, so the screen opens with nothing selected.
                int size = AppUtils.dpToPixels(this, 65.0F);
                Bitmap bitmap = new ImageDisplayer().loadBitmapWithOptions(defPath, new ImageSize(size, size));
                addPreviewImage(bitmap, defPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getTitleText() {
        return super.getTitleText();
    }

    private void initViews() {
        final LinearLayout selectionLayout = (LinearLayout) findViewById(R.id.ll_selection);
        selectedPaths = new ArrayList<String>();
        countText = (TextView) findViewById(R.id.tv_num);
        nextButton = (Button) findViewById(R.id.btn_next);
        previewScroll = (HorizontalScrollView) findViewById(R.id.hs_selection);
        previewContainer = (LinearLayout) findViewById(R.id.ll_scontent);
        updateCountText();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });
        // photoSelectCallback is a field initializer, so it already exists here when it is handed
        // to the fragment.
        photoSelectFragment.setListener(photoSelectCallback);
        // The first callback hides the selection strip and the second shows it again.
        photoSelectFragment.setCallbacks(new MessageCallback() {
            @Override
            public void handleCallBack(Message inMessage, Message outMessage) {
                selectionLayout.setVisibility(View.GONE);
            }
        }, new MessageCallback() {
            @Override
            public void handleCallBack(Message inMessage, Message outMessage) {
                selectionLayout.setVisibility(View.VISIBLE);
            }
        });
        photoSelectFragment.setHandler(new MessageCallback() {
            @Override
            public void handleCallBack(Message inMessage, Message outMessage) {
                // The fragment supplies the paths to drop in outMessage.obj.
                List<String> deleteList = (List<String>) outMessage.obj;
                int size = selectedPaths.size();
                // walk backwards so removals don't shift the unvisited entries
                for (int i = size - 1; i >= 0; i--) {
                    String path = selectedPaths.get(i);
                    // Each matching path lowers the count, leaves the list and loses its
                    // thumbnail, found through its path tag. The label is refreshed once after the
                    // loop.
                    if (deleteList.contains(path)) {
                        selectedCount--;
                        selectedPaths.remove(path);
                        View view = previewContainer.findViewWithTag(path);
                        previewContainer.removeView(view);
                    }
                }
                updateCountText();
            }
        });
    }

    private void goNext() {
        // At least two photos are needed. With one selected, the toast shows and nothing is
        // launched.
        if (selectedCount < 2) {
            Toast.makeText(this, R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The incoming extras, or a new Bundle, are passed on with the chosen paths added. The
        // cast holds because initViews creates selectedPaths as an ArrayList.
        bundle.putStringArrayList("selectedPaths", (ArrayList<String>) selectedPaths);
        PageState state = new PageState();
        state.setSavedState(bundle);
        launchClassWithParams(state, FreeCombMagMainActivity.class);
        // After launching, ActivityStack.finishAbove is called with the class name from
        // "actForClose" when the caller gave one, and otherwise with MagazineTemplateActivity.
        if (bundle.containsKey("actForClose")) {
            String packageAndClassName = bundle.getString("actForClose");
            ActivityStack.getInstance().finishAbove(packageAndClassName);
        } else {
            ActivityStack.getInstance().finishAbove(MagazineTemplateActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the fragment's edit mode, and only a second press leaves the screen.
        if (photoSelectFragment != null && photoSelectFragment.isEditMode()) {
            photoSelectFragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fields are cleared only when the activity is really closing, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) {
            photoSelectFragment = null;
            nextButton = null;
            previewScroll = null;
            previewContainer = null;
            selectedPaths = null;
            handler = null;
            photoSelectCallback = null;
        }
    }

    private PhotoSelectFragment.PhotoClickListener photoSelectCallback = new PhotoSelectFragment.PhotoClickListener() {

        @Override
        public void onPhotoClick(View v, Bitmap bitmap, String path) {
            addPreviewImage(bitmap, path);
        }

    };

    private void addPreviewImage(Bitmap bitmap, final String path) {
        // Uses an equality test, so the cap works because every add passes this check and the
        // count rises by one at a time.
        if (selectedCount == maxCount) {
            Toast.makeText(this, getString(R.string.wf_book_make_pick_max, maxCount), Toast.LENGTH_SHORT).show();
            return;
        }
        selectedCount++;
        updateCountText();
        selectedPaths.add(path);
        final View preview = LayoutInflater.from(this).inflate(R.layout.selectimage_preview_item, null);
        // The tag lets the fragment's delete callback find this view with findViewWithTag.
        preview.setTag(path);
        previewContainer.addView(preview, AppUtils.dpToPixels(this, 65.0F), AppUtils.dpToPixels(this, 65.0F));
        // The scroll is posted instead of run now, because the container's width does not yet
        // include the new child. Running it later scrolls the strip to the end so the newest
        // thumbnail shows.
        handler.post(new Runnable() {
            @Override
            public void run() {
                previewScroll.scrollTo(previewContainer.getWidth(), 0);
            }
        });
        ImageView imageView = (ImageView) preview.findViewById(R.id.iv_preview);
        imageView.setImageBitmap(bitmap);
        ImageView deleteButton = (ImageView) preview.findViewById(R.id.iv_delete);
        deleteButton.setVisibility(View.VISIBLE);
        // Tapping a thumbnail removes it and its path from the selection.
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCount--;
                updateCountText();
                previewContainer.removeView(preview);
                selectedPaths.remove(path);
            }

        });
    }

    private void updateCountText() {
        // Shows selectedCount through the wf_basic_selected format string.
        countText.setText(getString(R.string.wf_basic_selected, selectedCount));
    }

}
