/*
 * Shows a screen where the user crops, rotates or flips one image and then saves the result. The
 * image comes either from a file path passed in the launching intent, decoded on a worker thread
 * and scaled to the screen, or from the bitmap held by GraphManager. The untouched originalBitmap
 * is kept for restoring, and a mutable editBitmap copy is edited. Two tool buttons swap between a
 * CropImageView and a RotateImageView, and switchTool hands editBitmap from the old tool to the
 * new one, so rotations carry over into cropping. Saving writes a PNG to the cache directory on a
 * worker thread, then on the UI thread either returns the path to the caller or, in matting mode,
 * continues to GrabCutActivity.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.RotateImageView;
import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.tip.TipPopup;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;

/**
 * 圖片編輯-裁剪的页面<br>
 */
public class CropActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once, when the class loads, from the GalleryUi config. Its value chooses the title bar,
     * whether the save menu item appears, and how crop options are highlighted.
     */
    private static final String uiStyle = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    private CropImageView cropImageView;
    private RotateImageView rotateImageView;

    private TextView restoreText;
    private ImageView arrowImage;
    private LinearLayout subToolLayout;

    private LinearLayout cutLayout;
    private LinearLayout cutFreeButton;
    private LinearLayout cut11Button;
    private LinearLayout cut43Button;
    private LinearLayout cut34Button;
    /**
     * Analytics label for the chosen aspect ratio, added to the save event. It is reset to
     * free-form each time the crop options panel opens outside matting mode.
     */
    private String cutLabel = "cut(x:x)";

    private LinearLayout rotateLayout;
    private MyImageView rotateLeftButton;
    private MyImageView rotateRightButton;
    private MyImageView flipHorizontalButton;
    private MyImageView flipVerticalButton;
    /**
     * Set by any rotate or flip click and cleared by restoreOriginal. It only adds " rotate" to
     * the save event label.
     */
    private boolean rotated = false;

    private LinearLayout cutButton;
    private LinearLayout rotateButton;
    /**
     * Holds cutButton or rotateButton once onInitViews has run. It is null only before the first
     * switchTool, and toggleSubTools uses that to refuse to open the panel.
     */
    private View currentTool;

    /**
     * The working bitmap shown in the active tool. It gets recycled and replaced as tools change,
     * while originalBitmap stays untouched as the restore source.
     */
    private Bitmap editBitmap;
    private Bitmap originalBitmap;

    // 2014102401 selects the matting crop flow that continues to GrabCutActivity
    private int mode = 2014102400;
    /**
     * Taken from the "filepath" extra. When null or empty, the image comes from GraphManager
     * instead of a file.
     */
    private String filePath;

    /**
     * Drops all rotations and flips by recycling editBitmap and showing a fresh copy of
     * originalBitmap in whichever tool is active.
     */
    private void restoreOriginal() {
        rotated = false;
        restoreText.setVisibility(View.GONE);
        FileUtils.recycleBitmap(editBitmap);
        if (originalBitmap != null) {
            // A mutable copy is needed so that recycling or editing editBitmap later never affects
            // originalBitmap.
            editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (currentTool == cutButton) {
                cropImageView.setImageBitmap(editBitmap);
            } else if (currentTool == rotateButton) {
                rotateImageView.setImageBitmap(editBitmap);
            }
        }
    }

    /**
     * Opens or closes the sub-tool panel and flips the arrow icon to match: down when open, up
     * when closed. Opening is refused while no tool is selected.
     */
    private void toggleSubTools() {
        if (subToolLayout.getVisibility() == View.GONE) {
            if (currentTool == null) {
                return;
            }
            subToolLayout.setVisibility(View.VISIBLE);
            arrowImage.setImageResource(R.drawable.graph_subtool_arrow_down);
        } else {
            subToolLayout.setVisibility(View.GONE);
            arrowImage.setImageResource(R.drawable.graph_subtool_arrow_up);
        }
    }

    private void saveCrop() {
        // The progress dialog stays up until the UI-thread runnable below dismisses it.
        WFApp.getInstance().showProgress(this, "", "", false);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The source depends on the active tool. The crop tool yields only the selected
                // region, and the rotate tool yields its whole transformed bitmap.
                Bitmap saveBitmap = null;
                if (currentTool == cutButton) {
                    saveBitmap = cropImageView.getCroppedImage();
                } else if (currentTool == rotateButton) {
                    saveBitmap = rotateImageView.getImageBitmap();
                }

                // Example: a 4:3 crop after a rotation gives "cut(4:3) rotate", and a rotate-tool
                // save with a rotation gives " rotate".
                String gaSelection = "";
                if (currentTool == cutButton) {
                    gaSelection += cutLabel;
                }
                if (rotated) {
                    gaSelection += " rotate";
                }
                trackEvent(R.string.ga_save, gaSelection);

                // Fixed file name, so each save overwrites the previous one.
                final String path = FileStorage.getCacheDir() + "cache_crop.png";
                // Result codes: RESULT_OK when the PNG is written, RESULT_CANCELED when writing
                // throws IOException, and -2 when there was no bitmap to save.
                int success = RESULT_OK;
                if (saveBitmap != null) {
                    try {
                        BitmapUtils.saveAsPng(saveBitmap, path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = RESULT_CANCELED;
                    }
                } else {
                    // nothing to save
                    success = -2;
                }

                final int resultCode = success;
                // Dismissing the progress dialog, starting an activity and finishing must run on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        // The caller's own extras are reused, so they come back along with the
                        // path.
                        Bundle bundle = getIntent().getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        // In matting mode the cache path goes to GrabCutActivity under "filepath"
                        // inside a pending PageState, unless the PNG write failed. Every other
                        // case puts the path under "filePath", returns it with resultCode and
                        // closes this screen.
                        if (mode == 2014102401 && resultCode != RESULT_CANCELED) {
                            bundle.putString("filepath", path);
                            PageState pageState = new PageState();
                            pageState.setSavedState(bundle);
                            pageState.setPending(true);
                            launchClassWithParams(pageState, GrabCutActivity.class);
                        } else {
                            bundle.putString("filePath", path);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(resultCode, intent);
                            finish();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * In matting mode the arrow and sub-tool panel stay hidden, so no aspect option is applied
     * here. Otherwise the crop options are shown, reset to free-form and the panel is opened.
     */
    private void showCropTool() {
        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setImageBitmap(editBitmap);
        if (mode == 2014102401) {
            arrowImage.setVisibility(View.GONE);
            subToolLayout.setVisibility(View.GONE);
        } else {
            cutLayout.setVisibility(View.VISIBLE);
            onCutOptionSelected(cutFreeButton);
            if (subToolLayout.getVisibility() == View.GONE) {
                toggleSubTools();
            }
        }
    }

    /**
     * The arrow is made visible again because showCropTool may have hidden it in matting mode.
     */
    private void hideCropTool() {
        cropImageView.setVisibility(View.GONE);
        cutLayout.setVisibility(View.GONE);

        arrowImage.setVisibility(View.VISIBLE);
    }

    private void showRotateTool() {
        rotateImageView.setVisibility(View.VISIBLE);
        rotateImageView.setImageBitmap(editBitmap);
        rotateLayout.setVisibility(View.VISIBLE);
        if (subToolLayout.getVisibility() == View.GONE) {
            toggleSubTools();
        }
    }

    /**
     * Adopts the rotate view's bitmap as editBitmap so the transform carries into the crop tool.
     * The old editBitmap is recycled only when the rotate view now holds a different bitmap, so
     * the bitmap still in use is never recycled.
     */
    private void hideRotateTool() {
        rotateImageView.setVisibility(View.GONE);
        rotateLayout.setVisibility(View.GONE);
        if (editBitmap != rotateImageView.getImageBitmap()) {
            FileUtils.recycleBitmap(editBitmap);
            editBitmap = rotateImageView.getImageBitmap();
        }
    }

    /**
     * Each of the four checks either activates its option or deactivates it, so when view is one
     * of them exactly that one ends up highlighted. Example: tapping cut43Button turns the fixed
     * ratio on, sets 4:3 and "cut(4:3)", and shows the other three as inactive. Free-form only
     * turns the fixed ratio off.
     */
    private void onCutOptionSelected(View view) {
        if (view == cutFreeButton) {
            cutLabel = "cut(x:x)";
            cropImageView.setFixedAspectRatio(false);
            setCutOptionActive(cutFreeButton, true);
        } else {
            cropImageView.setFixedAspectRatio(true);
            setCutOptionActive(cutFreeButton, false);
        }

        if (view == cut11Button) {
            cutLabel = "cut(1:1)";
            cropImageView.setAspectRatio(1, 1);
            setCutOptionActive(cut11Button, true);
        } else {
            setCutOptionActive(cut11Button, false);
        }

        if (view == cut43Button) {
            cutLabel = "cut(4:3)";
            cropImageView.setAspectRatio(4, 3);
            setCutOptionActive(cut43Button, true);
        } else {
            setCutOptionActive(cut43Button, false);
        }

        if (view == cut34Button) {
            cutLabel = "cut(3:4)";
            cropImageView.setAspectRatio(3, 4);
            setCutOptionActive(cut34Button, true);
        } else {
            setCutOptionActive(cut34Button, false);
        }
    }

    /**
     * Expects a LinearLayout whose child 0 is an ImageView tagged with a drawable name and whose
     * child 1 is a TextView. When active, "_active" is added to the tag before lookup. A lookup
     * result of 0 or less leaves the icon unchanged.
     */
    private void setToolActive(View view, boolean active) {
        LinearLayout toolbox = (LinearLayout) view;
        ImageView iconImage = (ImageView) toolbox.getChildAt(0);
        TextView button = (TextView) toolbox.getChildAt(1);
        String iconTag = iconImage.getTag().toString();
        if (active) {
            iconTag += "_active";
            button.setTextColor(getResources().getColor(R.color.text_active));
        } else {
            button.setTextColor(getResources().getColor(R.color.text_normal));
        }
        int resId = WFApp.getInstance().getDrawableId(iconTag);
        if (resId > 0) {
            iconImage.setImageResource(resId);
        }
    }

    /**
     * Default layout: child 0 is an indicator that is shown or hidden, child 1 is the icon and
     * child 2 is the label, which is recoloured. Under the alternative style compared here, the
     * icon is child 0 and only the icon changes.
     */
    private void setCutOptionActive(LinearLayout container, boolean active) {
        ImageView iconImage = (ImageView) container.getChildAt(1);
        TextView button = (TextView) container.getChildAt(2);

        if (uiStyle.equals("PicBot")) {
            iconImage = (ImageView) container.getChildAt(0);
        }

        String iconTag = iconImage.getTag().toString();
        if (active) {
            iconTag += "_active";
            if (!uiStyle.equals("PicBot")) {
                container.getChildAt(0).setVisibility(View.VISIBLE);
                button.setTextColor(getResources().getColor(R.color.text_active));
            }

        } else {
            if (!uiStyle.equals("PicBot")) {
                container.getChildAt(0).setVisibility(View.INVISIBLE);
                button.setTextColor(getResources().getColor(R.color.text_normal));
            }

        }
        int resId = WFApp.getInstance().getDrawableId(iconTag);
        if (resId > 0) {
            iconImage.setImageResource(resId);
        }
    }

    /**
     * The old tool is hidden before the new one is shown. hideRotateTool updates editBitmap, which
     * showCropTool then displays. Only cutButton and rotateButton bring up a tool; any other view
     * would just be highlighted.
     */
    private void switchTool(View view) {
        if (currentTool != null) {
            setToolActive(currentTool, false);
            if (currentTool == cutButton) {
                hideCropTool();
            } else if (currentTool == rotateButton) {
                hideRotateTool();
            }
        }

        currentTool = view;
        setToolActive(currentTool, true);
        if (currentTool == cutButton) {
            showCropTool();
        } else if (currentTool == rotateButton) {
            showRotateTool();
        }
    }

    /**
     * Must run after readExtras because mode decides whether the first-use tip appears.
     */
    private void bindViews() {
        cropImageView = (CropImageView) findViewById(R.id.iv_crop);
        cropImageView.setCornerPoint(R.drawable.basic_clip_point);
        cropImageView.setGuidelines(2);
        rotateImageView = (RotateImageView) findViewById(R.id.iv_rotate);

        restoreText = (TextView) findViewById(R.id.tv_restore);
        restoreText.setOnClickListener(this);
        restoreText.setVisibility(View.GONE);

        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        arrowImage.setOnClickListener(this);
        subToolLayout = (LinearLayout) findViewById(R.id.ll_sub);

        cutLayout = (LinearLayout) findViewById(R.id.ll_cut);
        cutFreeButton = (LinearLayout) findViewById(R.id.btn_cutxx);
        cutFreeButton.setOnClickListener(this);
        cut11Button = (LinearLayout) findViewById(R.id.btn_cut11);
        cut11Button.setOnClickListener(this);
        cut43Button = (LinearLayout) findViewById(R.id.btn_cut43);
        cut43Button.setOnClickListener(this);
        cut34Button = (LinearLayout) findViewById(R.id.btn_cut34);
        cut34Button.setOnClickListener(this);

        rotateLayout = (LinearLayout) findViewById(R.id.ll_rotate);
        rotateLeftButton = (MyImageView) findViewById(R.id.btn_rl);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = (MyImageView) findViewById(R.id.btn_rr);
        rotateRightButton.setOnClickListener(this);
        flipHorizontalButton = (MyImageView) findViewById(R.id.btn_fh);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton = (MyImageView) findViewById(R.id.btn_fv);
        flipVerticalButton.setOnClickListener(this);

        cutButton = (LinearLayout) findViewById(R.id.btn_cut);
        cutButton.setOnClickListener(this);
        rotateButton = (LinearLayout) findViewById(R.id.btn_rotate);
        rotateButton.setOnClickListener(this);
        // In matting mode the tip image is shown once, on the first visit only.
        if (mode == 2014102401) {
            if (consumeFirstCropTip()) {
                TipPopup popup = new TipPopup(this);
                popup.showTip(R.drawable.graph_crop_tip);
            }
        }
    }

    /**
     * A "flag" extra overrides the default mode. A path that is given but points to no file shows
     * a toast and goes back.
     */
    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("filepath");
            if (bundle.containsKey("flag")) {
                mode = bundle.getInt("flag");
            }
            if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
                Toast.makeText(CropActivity.this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
    }

    /**
     * Decoding is limited to the screen size, doubled in matting mode. For example, a 1080x1920
     * screen requests 2160x3840.
     */
    private void loadImage() {
        if (!TextUtils.isEmpty(filePath)) {
            WFApp.getInstance().showProgress(this, "", "", false);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int screenWidth = DeviceUtils.getActivityScreenWidth(CropActivity.this);
                    int screenHeight = DeviceUtils.getActivityScreenHeight(CropActivity.this);
                    if (mode == 2014102401) {
                        screenWidth = screenWidth * 2;
                        screenHeight = screenHeight * 2;
                    }
                    try {
                        ImageDisplayer imageDisplayer = new ImageDisplayer(Bitmap.Config.ARGB_8888);
                        originalBitmap = imageDisplayer.loadBitmapWithOptions(filePath,
                                new ImageSize(screenWidth, screenHeight));
                        if (originalBitmap != null) {
                            editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            // The load is asynchronous, so onInitViews has already selected the
                            // crop tool with a null editBitmap. The crop view only gets the real
                            // image here.
                            cropImageView.setImageBitmap(editBitmap);
                        }
                    });

                }
            });
            thread.start();
        } else {
            // no file path: use the bitmap held by GraphManager
            originalBitmap = GraphManager.getInstance().getBitmap();
            if (originalBitmap != null) {
                editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
    }

    /**
     * Returns true only while the "MattingCropTip" flag in the "TIPS" preferences is still unset
     * or true. It writes false on that first call, and commit stores it synchronously.
     */
    private boolean consumeFirstCropTip() {
        SharedPreferences tip = getSharedPreferences("TIPS", MODE_PRIVATE);
        boolean isFirstCrop = tip.getBoolean("MattingCropTip", true);
        if (isFirstCrop) {
            tip.edit().putBoolean("MattingCropTip", false).commit();
        }
        return isFirstCrop;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_graph_cut);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.graph_crop;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        readExtras();
        bindViews();
        loadImage();
        switchTool(cutButton);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_graph_edit_cut);
    }

    @Override
    public void onClick(View view) {
        // The clicked view is disabled while the click is handled and re-enabled on both return
        // paths.
        view.setClickable(false);
        int viewId = view.getId();
        // Any rotate or flip button shows the restore option.
        if (viewId == R.id.btn_rl || viewId == R.id.btn_rr || viewId == R.id.btn_fh || viewId == R.id.btn_fv) {
            restoreText.setVisibility(View.VISIBLE);
        }
        if (viewId == R.id.iv_arrow) {
            toggleSubTools();
        } else if (viewId == R.id.btn_cutxx || viewId == R.id.btn_cut11 || viewId == R.id.btn_cut43 || viewId == R.id.btn_cut34) {
            onCutOptionSelected(view);
        } else if (viewId == R.id.btn_rl) {
            rotated = true;
            rotateImageView.rotateLeft();
        } else if (viewId == R.id.btn_rr) {
            rotated = true;
            rotateImageView.rotateRight();
        } else if (viewId == R.id.btn_fh) {
            rotated = true;
            rotateImageView.flipHorizontal();
        } else if (viewId == R.id.btn_fv) {
            rotated = true;
            rotateImageView.flipVertical();
        } else if (viewId == R.id.tv_restore) {
            restoreOriginal();
        } else if (viewId == R.id.btn_cut || viewId == R.id.btn_rotate) {
            // Tapping the active tool again only toggles the panel. In matting mode tapping the
            // crop tool again does nothing, because its panel stays hidden there.
            if (currentTool == view) {
                if (mode != 2014102401 || viewId == R.id.btn_rotate) {
                    toggleSubTools();
                }
                view.setClickable(true);
                return;
            }
            switchTool(view);
        } else if (viewId == R.id.picbot_title_back) {
            onBackPressed();
        } else if (viewId == R.id.picbot_title_ok) {
            saveCrop();
        }
        view.setClickable(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save menu item is inflated only outside the alternative style, which saves through
        // its own title OK button instead.
        if (uiStyle.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.basic_menu_ic_save, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The save menu item starts the same background save as the title OK button.
        if (id == R.id.action_save) {
            saveCrop();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupTitleBar() {
        // The alternative style swaps in a custom action bar view stretched to the activity's
        // screen width and routes its buttons to onClick.
        if (uiStyle.equals("PicBot")) {
            View view = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
            getActionBar().setCustomView(view);
            view.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);

            view.findViewById(R.id.picbot_title_ok).setOnClickListener(this);
            view.findViewById(R.id.picbot_title_back).setOnClickListener(this);
        } else {
            super.setupTitleBar();
        }
    }

}
