/*
 * Loads a photo from the file path in the launching intent's extras, shows it in a zoomable view,
 * and lets the user layer beauty and tone/filter adjustments on it before saving it as a PNG. The
 * bitmaps form a chain: originalBitmap, or decodedBitmap once a sub-editor has returned one
 * through GraphManager, is the base; beautyBitmap is the BeautyJni auto-beauty of that base;
 * filterBitmap is the tone and preset filter applied on top; the preview shows the most processed
 * non-null layer. Startup builds the views under a scan overlay, then a background thread decodes
 * the file, detects a face and applies the saved auto level before the overlay is removed. Menu
 * buttons open one second-level panel at a time, built dynamically into subContent, and slider
 * releases rerun refreshBeautyAsync or refreshFilterAsync, which compute on a worker thread and
 * swap bitmaps on the UI thread. Sub-editors launched with requestCode report back through
 * onActivityResult, which replaces the base image.
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.graphlibray.effect.FilterPresets.FilterType;
import com.galnovio.graphlibray.effect.FilterProcessor;
import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.view.CircleProgressBar;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.ZoomImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.ui.ViewHelper;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MenuHorizontalScrollView;
import com.galnovio.wonderfie.view.ScanView;
import com.galnovio.wonderfie.view.ScrollChangedListener;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 图片编辑
 */
public class EditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    // UI模式
    private static final String uiMode = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    // 美图效果处理JNI
    private BeautyJni beautyJni;
    // 美图以外的效果处理
    private FilterProcessor filterProcessor;
    /**
     * Decoded from filePath in initData; recycled and nulled when a sub-editor returns a result,
     * after which getCompareBitmap decodes the file again for the comparison view.
     */
    private Bitmap originalBitmap; // 原始图片
    /**
     * Bitmap handed back through GraphManager in onActivityResult; when non-null it takes
     * precedence over originalBitmap as the base for beauty processing.
     */
    private Bitmap decodedBitmap;
    /**
     * Replaced as a whole by each refreshBeautyAsync, and nulled in onActivityResult until the
     * next beauty refresh, so getLatestBitmap then falls back to the base.
     */
    private Bitmap beautyBitmap; // 处理美颜后的图片
    /**
     * Null when hasAnyAdjustment is false, so the preview then shows the beauty layer directly.
     */
    private Bitmap filterBitmap; // 处理过滤效果后的图片
    /**
     * Only set when originalBitmap is no longer usable; it lives while the compare view is pressed
     * and is recycled on release.
     */
    private Bitmap comparePreview; // 对比原图的预览

    /**
     * Extras of the launching intent; may be null, in which case saveImage creates a bundle.
     * Supplies "filepath" and "forResult" and carries the saved file path onward.
     */
    private Bundle extras;
    /**
     * Private "Edit" preferences holding the last chosen auto level under "AutoLevel".
     */
    private SharedPreferences prefs;
    /**
     * Created in onInitViews before initData starts, because decodeSourceBitmap loads through it.
     */
    private ImageDisplayer imageHelper;
    /**
     * Receives whichever layer refreshPreview picks, and the comparison bitmap while a compare
     * view is pressed.
     */
    private ZoomImageView imageView;
    /**
     * Hidden until loading finishes; in PicBot mode it stays hidden and the title-bar compare view
     * is used instead.
     */
    private TextView compareButton;
    /**
     * Loading overlay added by setupScanOverlay; set to null by removeScanView once processing is
     * ready.
     */
    private ScanView scanView;
    /**
     * Assigned on the background thread in initData from the "filepath" extra.
     */
    private String filePath;
    // 退出时的action code
    private int requestCode = 14117;
    // 是否拥有人脸
    private boolean hasFace = false;
    // 是否允许结束此activity
    private boolean finishAllowed = false;

    // 底部的按钮线性布局
    private LinearLayout subScroll;
    // 底部的第二级面板
    private RelativeLayout subPanel;
    /**
     * Reset-all text for the tone panel; visible only while that panel is open outside PicBot
     * mode.
     */
    private TextView resetText;
    /**
     * Clicking it closes the open panel through onClick.
     */
    private ImageView arrowView;
    // 底部的第二级内容面板
    private LinearLayout subContent;

    /**
     * Bottom menu buttons; setMenuItemActive expects each to hold a TextView label at child 0 and
     * an ImageView icon at child 1, and selectMenuItem tells them apart by identity.
     */
    private RelativeLayout autoButton;
    private RelativeLayout filterButton;
    private RelativeLayout sunButton;
    private RelativeLayout whitenButton;
    private RelativeLayout blurButton;
    private RelativeLayout breastButton;
    private RelativeLayout slimmingButton;
    private RelativeLayout shoesButton;
    private RelativeLayout enlargerButton;
    private RelativeLayout acneButton;
    /**
     * Circular indicators mirroring the five beauty values on a 0..100 scale, the same range as
     * the beauty seek bars.
     */
    private CircleProgressBar whitenProgress;
    private CircleProgressBar blurProgress;
    private CircleProgressBar slimmingProgress;
    private CircleProgressBar enlargerProgress;
    private CircleProgressBar acneProgress;

    // 自动美化的值(由弱到强方式定义，第一个为最弱，第5个为最强)
    // [whiten, blur, slimming, enlarger, acne]
    private int[] autoLevel0Values = {0, 0, 0, 0, 0};
    /**
     * Level 0 is all zeros, so choosing it removes auto beauty. getAutoLevelIndex compares the
     * current five values against these rows exactly, so any manual slider value off a row yields
     * -1.
     */
    private int[] autoLevel1Values = {5, 20, 10, 10, 20};
    private int[] autoLevel2Values = {10, 40, 27, 27, 40};
    private int[] autoLevel3Values = {20, 55, 44, 44, 60};
    private int[] autoLevel4Values = {30, 70, 60, 60, 80};
    // 当前自动美化等级(-1:无)
    private int autoLevelIndex = -1;

    // 亮度[0-254(127为无效果)]
    private int lum = 127;
    // 色素[0-254(127为无效果)]
    private int hue = 127;
    // 对比度[0-254(127为无效果)]
    private int contrast = 127;
    // 饱和[0-254(127为无效果)]
    private int saturation = 127;
    // 美白[0-100]
    private int whiten = 0;
    // 磨皮[0-100]
    private int blur = 0;
    // 祛痘[0-100]
    private int acne = 0;
    // 瘦脸[0-100]
    private int slimming = 0;
    // 大眼[0-100]
    private int enlarger = 0;
    /**
     * Menu button whose panel is open, or null when none is; drives the toggle in selectMenuItem
     * and the no-face check in buildSeekPanel.
     */
    private View selectedView;
    /**
     * Thumbnail container currently marked in the filter strip; its child 0 is the triangle
     * marker.
     */
    private LinearLayout selectedFilterItem;
    /**
     * Null until the filter menu is first built, which then defaults it to the first preset;
     * hasAnyAdjustment treats null and Original as no filter.
     */
    private FilterType selectedFilter;
    /**
     * Only assigned in PicBot mode; scrollMenuToView returns early while it is null.
     */
    private MenuHorizontalScrollView menuScroll;
    /**
     * In PicBot mode the bubble pointer follows this view whenever the menu scrolls.
     */
    private View lastTouchedView;
    /**
     * Width in pixels of the default display, read only in PicBot mode.
     */
    private int screenWidth;
    /**
     * Horizontal screen centre that scrollMenuToView moves a tapped button toward.
     */
    private int screenCenterX;

    /**
     * Undoes setupScanOverlay and must run once, after it, since it dereferences scanView and
     * assumes the mask view is still the last child of its group.
     */
    private void removeScanView() {
        // Re-enables back navigation, which onBackPressed blocks while loading.
        finishAllowed = true;
        final FrameLayout decorView = (FrameLayout) findViewById(android.R.id.content);
        scanView.stopScan();
        decorView.removeView(scanView);
        scanView = null;

        // Second child of the decor's parent is the group setupScanOverlay appended the mask to,
        // so removing its last child removes that mask.
        ViewGroup container = ((ViewGroup) decorView.getParent());
        ViewGroup content = (ViewGroup) container.getChildAt(1);
        content.removeViewAt(content.getChildCount() - 1);
    }

    /**
     * Decodes filePath scaled to the screen, or returns null on OutOfMemoryError or any exception.
     * Called on the worker thread in initData and on the UI thread from getCompareBitmap.
     */
    private Bitmap decodeSourceBitmap() {
        Bitmap bitmap = null;
        try {
            // 取得需要显示的图片的宽高信息
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // 根据手机屏幕大小，决定是否要根据提供图片的宽高比来确定要取的宽高
            int maxWidth = DeviceUtils.getActivityScreenWidth(this);
            int maxHeight = DeviceUtils.getActivityScreenHeight(this);
            // 交换宽高，适应竖版UI
            if (options.outWidth > options.outHeight) {
                int tmp = maxWidth;
                maxWidth = maxHeight;
                maxHeight = tmp;
            }
            ImageSize targetSize = new ImageSize(maxWidth, maxHeight);
            bitmap = imageHelper.loadBitmapWithOptions(filePath, targetSize);
            // A null config means the pixel format is not one of the public configs, so it is
            // copied into a mutable ARGB_8888 bitmap for the native processing and the source is
            // recycled.
            if (bitmap != null && bitmap.getConfig() == null) {
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                FileUtils.recycleBitmap(bitmap);
                bitmap = newBitmap;
            }
            return bitmap;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到当前修改的图片源
     */
    private Bitmap getBaseBitmap() {
        // Base for beauty processing: the sub-editor result if present, else the file decode.
        return decodedBitmap != null ? decodedBitmap : originalBitmap;
    }

    /**
     * 得到最近一次处理后的图片
     */
    private Bitmap getLatestBitmap() {
        // Input for filtering and for sub-editors; filterBitmap is excluded so a filter is never
        // applied to its own output.
        return beautyBitmap != null ? beautyBitmap : (decodedBitmap != null ? decodedBitmap : originalBitmap);
    }

    /**
     * Shows the most processed layer, in the order filter, beauty, decoded, original.
     */
    private void refreshPreview() {
        Bitmap bitmap = filterBitmap != null ? filterBitmap : (beautyBitmap != null ? beautyBitmap : (decodedBitmap != null ? decodedBitmap
                : originalBitmap));
        imageView.setImageBitmap(bitmap);
    }

    // 得到原图预览用
    private Bitmap getCompareBitmap() {
        // Reuses the original decode while it is alive; after onActivityResult has recycled it,
        // the file is decoded again. May return null if that decode fails.
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            return originalBitmap;
        }
        comparePreview = decodeSourceBitmap();
        return comparePreview;
    }

    // 回收原图预览用
    private void recycleCompareBitmap() {
        // Only the separately decoded copy is freed; originalBitmap stays because it is still part
        // of the chain.
        if (comparePreview != null) {
            comparePreview.recycle();
            comparePreview = null;
        }
    }

    private void showSubPanel() {
        // Made visible before the slide-in starts so the animation is seen.
        subPanel.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        subPanel.startAnimation(animation);
    }

    private void hideSubPanel() {
        // Set to GONE at once; the slide-out animation still plays on the view.
        subPanel.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        subPanel.startAnimation(animation);
    }

    /**
     * 检测当前的美图数值索引
     */
    private int getAutoLevelIndex() {
        // Checks the rows in order 0 to 4 and returns the first exact match. With whiten 10, blur
        // 40, slimming 27, enlarger 27, acne 40 the result is 2; with no face applyAutoLevel
        // zeroes the last three values, so only level 0 can match and other levels yield -1.
        if (whiten == autoLevel0Values[0] && blur == autoLevel0Values[1] && slimming == autoLevel0Values[2] && enlarger == autoLevel0Values[3]
                && acne == autoLevel0Values[4]) {
            return 0;
        }
        if (whiten == autoLevel1Values[0] && blur == autoLevel1Values[1] && slimming == autoLevel1Values[2] && enlarger == autoLevel1Values[3]
                && acne == autoLevel1Values[4]) {
            return 1;
        }
        if (whiten == autoLevel2Values[0] && blur == autoLevel2Values[1] && slimming == autoLevel2Values[2] && enlarger == autoLevel2Values[3]
                && acne == autoLevel2Values[4]) {
            return 2;
        }
        if (whiten == autoLevel3Values[0] && blur == autoLevel3Values[1] && slimming == autoLevel3Values[2] && enlarger == autoLevel3Values[3]
                && acne == autoLevel3Values[4]) {
            return 3;
        }
        if (whiten == autoLevel4Values[0] && blur == autoLevel4Values[1] && slimming == autoLevel4Values[2] && enlarger == autoLevel4Values[3]
                && acne == autoLevel4Values[4]) {
            return 4;
        }
        // Values set by hand that match no row.
        return -1;
    }

    /**
     * Rebuilds subContent as a row of level buttons that share the id wf_graph_auto_level, so
     * onClick routes them to onAutoLevelClick, and carry their level as an Integer tag, which
     * applyAutoLevelIndex uses to find them.
     */
    private void buildAutoLevelMenu() {
        subContent.removeAllViews();
        subContent.setOrientation(LinearLayout.HORIZONTAL);
        // 边框宽度
        int borderWidth = AppUtils.dpToPixels(this, 10);
        // 边框宽度
        int paddingWidth = AppUtils.dpToPixels(this, 20);
        // view的高度
        int viewHeight = AppUtils.dpToPixels(this, 40);
        // 文字上下缩进
        int verticalPadding = AppUtils.dpToPixels(this, 10);
        // Horizontal inset of 20dp and vertical inset of 10dp around the button row.
        subContent.setPadding(paddingWidth, borderWidth, paddingWidth, borderWidth);
        subContent.setGravity(Gravity.CENTER);
        // Zero width with weight 1 splits the row evenly; the same LayoutParams object is reused
        // for every button.
        LayoutParams p = new LayoutParams(0, viewHeight);
        p.weight = 1;
        int textDefaultColor = getResources().getColor(R.color.auto_btn_text_default);
        int textActiveColor = getResources().getColor(R.color.auto_btn_text_active);
        // 根据之前保存的level索引给当前索引赋值
        autoLevelIndex = getAutoLevelIndex();
        // PicBot swaps the palette: yellow for active, the regular active color for idle.
        if (uiMode.equals("PicBot")) {
            textActiveColor = getResources().getColor(R.color.picbot_yellow);
            textDefaultColor = getResources().getColor(R.color.auto_btn_text_active);
        }
        // 0级(什么都不做)
        TextView v = new TextView(this);
        v.setTextSize(16);
        v.setText(R.string.wf_graph_edit_auto_level0);
        v.setId(R.id.wf_graph_auto_level);
        // The Integer tag matches an autoboxed int passed to findViewWithTag, since the lookup
        // compares with equals.
        v.setTag(0);
        v.setBackgroundResource(R.drawable.graph_auto_left);
        v.setPadding(0, verticalPadding, 0, verticalPadding);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(this);
        if (autoLevelIndex != 0) {
            v.setSelected(false);
            v.setTextColor(textDefaultColor);
        }
        else {
            v.setSelected(true);
            v.setTextColor(textActiveColor);
        }
        // In PicBot mode the level 0 button is built but not added, so only levels 1 to 4 appear.
        if (!uiMode.equals("PicBot")) {
            subContent.addView(v, p);
        }

        // 1级
        v = new TextView(this);
        v.setBackgroundResource(R.drawable.graph_auto_mid);
        v.setTextSize(16);
        v.setText("1");
        v.setId(R.id.wf_graph_auto_level);
        v.setTag(1);
        v.setPadding(0, verticalPadding, 0, verticalPadding);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(this);
        if (autoLevelIndex != 1) {
            v.setSelected(false);
            v.setTextColor(textDefaultColor);
        }
        else {
            v.setSelected(true);
            v.setTextColor(textActiveColor);
        }
        // Black background in PicBot mode only.
        styleMenuText(v);
        subContent.addView(v, p);
        // Adds a vertical divider only in PicBot mode.
        addMenuDivider();
        // 2级
        v = new TextView(this);
        v.setTextSize(16);
        v.setText("2");
        v.setId(R.id.wf_graph_auto_level);
        v.setTag(2);
        v.setBackgroundResource(R.drawable.graph_auto_mid);
        v.setPadding(0, verticalPadding, 0, verticalPadding);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(this);
        if (autoLevelIndex != 2) {
            v.setSelected(false);
            v.setTextColor(textDefaultColor);
        }
        else {
            v.setSelected(true);
            v.setTextColor(textActiveColor);
        }
        styleMenuText(v);
        subContent.addView(v, p);
        addMenuDivider();
        // 3级
        v = new TextView(this);
        v.setTextSize(16);
        v.setText("3");
        v.setId(R.id.wf_graph_auto_level);
        v.setTag(3);
        v.setBackgroundResource(R.drawable.graph_auto_mid);
        v.setPadding(0, verticalPadding, 0, verticalPadding);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(this);
        if (autoLevelIndex != 3) {
            v.setSelected(false);
            v.setTextColor(textDefaultColor);
        }
        else {
            v.setSelected(true);
            v.setTextColor(textActiveColor);
        }
        styleMenuText(v);
        subContent.addView(v, p);
        addMenuDivider();
        // 4级
        v = new TextView(this);
        v.setTextSize(16);
        v.setText("4");
        v.setId(R.id.wf_graph_auto_level);
        v.setTag(4);
        // Right-end background closes the segmented row.
        v.setBackgroundResource(R.drawable.graph_auto_right);
        v.setPadding(0, verticalPadding, 0, verticalPadding);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(this);
        if (autoLevelIndex != 4) {
            v.setSelected(false);
            v.setTextColor(textDefaultColor);
        }
        else {
            v.setSelected(true);
            v.setTextColor(textActiveColor);
        }
        styleMenuText(v);
        subContent.addView(v, p);
        // Points the PicBot bubble at the auto button.
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(autoButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    private void addMenuDivider() {
        if (uiMode.equals("PicBot")) {
            ImageView img = new ImageView(this);
            img.setRotation(90);
            img.setImageDrawable(getResources().getDrawable(R.drawable.picbot_menu_line));
            img.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            subContent.addView(img);
        }
    }

    /**
     * Shows one thumbnail per preset, rendered from a square centre crop of the latest bitmap.
     * With 60dp as 180px and a 1080x1920 image, the scales are 0.1667 and 0.0938; the larger gives
     * 180x320, cropped at offset (0, 70) to 180x180.
     */
    private void buildFilterMenu() {
        subContent.removeAllViews();
        subContent.setOrientation(LinearLayout.HORIZONTAL);
        // 边框宽度
        int borderWidth = AppUtils.dpToPixels(this, 5);
        // 分隔符宽度
        int splitWidth = AppUtils.dpToPixels(this, 10);
        // 图片预览的大小
        int viewWidth = AppUtils.dpToPixels(this, 60);
        subContent.setPadding(0, borderWidth, 0, borderWidth);
        // 先根据选择的处理后的图片生成缩略图
        Bitmap baseBitmap = getLatestBitmap();
        // Requires a non-null latest bitmap; the panel can only be opened after loading has
        // produced one.
        float widthScale = (float) viewWidth / baseBitmap.getWidth();
        float heightScale = (float) viewWidth / baseBitmap.getHeight();
        float scale = Math.max(widthScale, heightScale);
        // Rounding up keeps the fitted side at least viewWidth pixels so the crop stays inside the
        // bitmap.
        Bitmap tempBitmap = Bitmap.createScaledBitmap(baseBitmap, (int) Math.ceil(baseBitmap.getWidth() * scale),
                (int) Math.ceil(baseBitmap.getHeight() * scale), false);
        Bitmap filterBaseBitmap = Bitmap.createBitmap(tempBitmap, (tempBitmap.getWidth() - viewWidth) / 2, (tempBitmap.getHeight() - viewWidth) / 2,
                viewWidth, viewWidth);
        // Released once the square crop has been taken from it.
        FileUtils.recycleBitmap(tempBitmap);
        // 修改filter的原图
        filterProcessor.setSourceBitmap(filterBaseBitmap);
        // 添加滚动控件
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(content);
        subContent.addView(scroll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 取得滤镜列表
        List<FilterType> filters = FilterPresets.getPresets();
        for (int i = 0; i < filters.size(); i++) {
            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.rightMargin = splitWidth;
            // Only the first item gets a left margin; every item has a right margin.
            if (i == 0) {
                p.leftMargin = splitWidth;
            }
            p.bottomMargin = splitWidth;
            FilterType filterType = filters.get(i);
            // 外部线性布局
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            // 三角形
            ImageView triangle = new ImageView(this);
            triangle.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
            triangle.setVisibility(View.INVISIBLE);
            triangle.setAdjustViewBounds(true);
            triangle.setPadding(0, 0, 0, borderWidth);
            ll.addView(triangle);
            // 缩略图
            Bitmap previewBitmap = filterProcessor.applyFilter(filterType.ordinal());
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(previewBitmap);
            ll.addView(imageView);
            // FilterType tag is read back by onFilterItemClick.
            ll.setTag(filterType);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterItemClick(v);
                }
            });
            content.addView(ll, p);
            // First preset becomes the selection when none exists; otherwise the earlier choice is
            // matched by name.
            if (i == 0 && selectedFilter == null) {
                selectedFilterItem = ll;
                selectedFilter = filterType;
            }
            else if (filterType.name().equals(selectedFilter.name())) {
                selectedFilterItem = ll;
            }
            // 根据保存的滤镜状态来显示
            if (filterType.name().equals(selectedFilter.name())) {
                triangle.setVisibility(View.VISIBLE);
            }
        }
        // Thumbnail source is released after every preview has been rendered.
        FileUtils.recycleBitmap(filterBaseBitmap);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(filterButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * Adds four tone rows in the fixed order Lum, Con, Sat, Hue; setSeekProgress and
     * onSunAdjustReset rely on those child indexes 0 to 3.
     */
    private void buildSunMenu() {
        subContent.removeAllViews();
        subContent.setOrientation(LinearLayout.VERTICAL);
        if (uiMode.equals("PicBot")) {
            resetText.setVisibility(View.GONE);
        }
        else {
            resetText.setVisibility(View.VISIBLE);
        }

        // 横向边框
        int vSpace = AppUtils.dpToPixels(this, 10);
        subContent.setPadding(vSpace, vSpace, vSpace, 0);
        addSeekRow(R.string.wf_graph_edit_brightness, "Lum", lum);
        addSeekRow(R.string.wf_graph_edit_contrast, "Con", contrast);
        addSeekRow(R.string.wf_graph_edit_saturation, "Sat", saturation);
        addSeekRow(R.string.wf_graph_edit_color, "Hue", hue);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(sunButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * INVISIBLE keeps the reset text's space in the layout.
     */
    private void hideSunReset() {
        resetText.setVisibility(View.INVISIBLE);
    }

    /**
     * Child 1 of a tone row is its seek bar (0 is the title, 2 the reset image); valid only while
     * the tone panel is showing.
     */
    private void setSeekProgress(int childIndex, int progress) {
        LinearLayout row = (LinearLayout) subContent.getChildAt(childIndex);
        SeekBar seek = (SeekBar) row.getChildAt(1);
        seek.setProgress(progress);
    }

    /**
     * Returns all four tone values to the neutral 127; setting progress in code does not trigger
     * onStopTrackingTouch, so the filter refresh is called once at the end.
     */
    private void resetSunValues() {
        // 先设置界面
        lum = 127;
        setSeekProgress(0, 127);
        contrast = 127;
        setSeekProgress(1, 127);
        saturation = 127;
        setSeekProgress(2, 127);
        hue = 127;
        setSeekProgress(3, 127);
        refreshFilterAsync();
    }

    /**
     * The PicBot reset image shares the "Whiten" tag, but the seek bar is added before it, so the
     * tree search finds the seek bar first.
     */
    private void resetWhiten() {
        SeekBar seekBar = (SeekBar) subContent.findViewWithTag("Whiten");
        seekBar.setProgress(0);
        // Read back from the seek bar, giving 0.
        whiten = seekBar.getProgress();
        whitenProgress.setProgress(whiten);
        refreshBeautyAsync();
    }

    /**
     * v is the PicBot reset image, whose preceding sibling is the seek bar; any tag other than
     * Slimming or Enlarger is treated as Acne.
     */
    private void resetFaceSlider(View v) {
        SeekBar seekBar = (SeekBar) subContent.getChildAt(subContent.indexOfChild(v) - 1);
        seekBar.setProgress(0);
        String tag = v.getTag().toString();
        if (tag.equals("Slimming")) {
            slimming = 0;
            slimmingProgress.setProgress(0);
        }
        else if (tag.equals("Enlarger")) {
            enlarger = 0;
            enlargerProgress.setProgress(0);
        }
        else {
            acne = 0;
            acneProgress.setProgress(0);
        }
        refreshBeautyAsync();
    }

    /**
     * Same pattern as resetWhiten for the blur slider and indicator.
     */
    private void resetBlur() {
        SeekBar seekBar = (SeekBar) subContent.findViewWithTag("Blur");
        seekBar.setProgress(0);
        blur = seekBar.getProgress();
        blurProgress.setProgress(blur);
        refreshBeautyAsync();
    }

    /**
     * Builds one tone row: title, a 0..255 seek bar centred on 127, and a reset image with id
     * wf_graph_sun_reset; bar and image share the tag that onStopTrackingTouch and
     * onSunAdjustReset switch on.
     */
    private void addSeekRow(int titleRes, String tag, int progress) {
        // 分割线
        int vSplit = AppUtils.dpToPixels(this, 10);
        int hSplit = AppUtils.dpToPixels(this, 20);
        // 标题宽度
        int titleWidth = AppUtils.dpToPixels(this, 50);
        int buttonWidth = AppUtils.dpToPixels(this, 20);
        int buttonHeight = AppUtils.dpToPixels(this, 20);
        // PicBot uses a wider title column and smaller text.
        if (uiMode.equals("PicBot")) {
            titleWidth = AppUtils.dpToPixels(this, 60);
        }

        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lineParams.bottomMargin = vSplit;
        LayoutParams seekParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        seekParams.weight = 1;
        seekParams.leftMargin = vSplit;
        LayoutParams buttonParams = new LayoutParams(buttonWidth, buttonHeight);
        Drawable progressBar = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
        Drawable thumbDrawable = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
        int textSize = 12;
        if (uiMode.equals("PicBot")) {
            textSize = 8;
        }
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setTextColor(getResources().getColor(R.color.text_normal));
        title.setTextSize(textSize);
        title.setText(titleRes);
        line.addView(title, titleWidth, LayoutParams.WRAP_CONTENT);
        SeekBar seek = new SeekBar(this);
        seek.setProgressDrawable(progressBar);
        seek.setThumb(thumbDrawable);
        seek.setTag(tag);
        // Range 0..255 puts the neutral 127 at the midpoint.
        seek.setMax(255);
        seek.setPadding(hSplit, 0, hSplit, 0);
        if (uiMode.equals("PicBot")) {
            seek.setPadding(vSplit, 0, vSplit, 0);
        }
        seek.setProgress(progress);
        seek.setOnSeekBarChangeListener(this);
        line.addView(seek, seekParams);
        MyImageView img = new MyImageView(this);
        img.setImageResource(R.drawable.graph_refresh);
        img.setId(R.id.wf_graph_sun_reset);
        img.setTag(tag);
        img.setOnClickListener(this);
        line.addView(img, buttonParams);
        subContent.addView(line, lineParams);
    }

    /**
     * Whiten and blur panels get no hand button since they have no sub-editor.
     */
    private void buildWhitenPanel() {
        buildSeekPanel(whiten, "Whiten", false);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(whitenButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * Blur panel; shares the seek layout with whiten.
     */
    private void buildBlurPanel() {
        buildSeekPanel(blur, "Blur", false);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(blurButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * Face panels pass true to add the hand button that opens a sub-editor.
     */
    private void buildAcnePanel() {
        buildSeekPanel(acne, "Acne", true);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(acneButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * Closes the panel, hands the latest bitmap to the GraphManager singleton and launches
     * BeautyCommonActivity with a "type" parameter and requestCode; the result comes back through
     * onActivityResult.
     */
    private void openBreastBeauty() {
        closePanel(true);
        GraphManager gm = GraphManager.getInstance();
        gm.setBitmap(getLatestBitmap());
        PageState ps = new PageState();
        Bundle params = new Bundle();
        params.putInt("type", 2015010900);
        ps.setSavedState(params);
        ps.setRequestCode(requestCode);
        launchClassWithParams(ps, BeautyCommonActivity.class);
    }

    /**
     * Slimming panel with a hand button.
     */
    private void buildSlimmingPanel() {
        buildSeekPanel(slimming, "Slimming", true);

        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(slimmingButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * Same hand-off as openBreastBeauty, but started with launchForResult on HeightenActivity.
     */
    private void openShoesHeighten() {
        closePanel(true);
        GraphManager gm = GraphManager.getInstance();
        gm.setBitmap(getLatestBitmap());
        launchForResult(HeightenActivity.class, requestCode);
    }

    /**
     * Enlarger panel with a hand button.
     */
    private void buildEnlargerPanel() {
        buildSeekPanel(enlarger, "Enlarger", true);
        if (uiMode.equals("PicBot")) {
            ((BubbleLinearLayout) subScroll).setMidByView(enlargerButton);
            ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
        }
    }

    /**
     * 保存
     */
    private void saveImage() {
        // The progress dialog is shown on the UI thread before work starts. It is dismissed on
        // both the success and the failure path below.
        WFApp.getInstance().showProgress(this, "", "", false);
        // PNG writing runs on a worker thread; every outcome returns to the UI thread to dismiss
        // the progress dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File name is built from the current time in milliseconds inside the default
                // image directory.
                final String path = FileStorage.getDefaultImageDir() + "IMG_" + new Date().getTime() + ".png";
                try {
                    // Same layer precedence as refreshPreview, so the saved image matches what is
                    // shown.
                    Bitmap bitmap = filterBitmap != null ? filterBitmap : (beautyBitmap != null ? beautyBitmap : (decodedBitmap != null ? decodedBitmap
                            : originalBitmap));
                    PhotoUtils.saveBitmap(bitmap, path, "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            trackEventById(R.string.ga_save);
                            // Launched without extras, so a bundle is created to carry the saved
                            // path.
                            if (extras == null) {
                                extras = new Bundle();
                            }
                            extras.putString("filepath", path);
                            // PicBot mode shows a confirmation for 500 ms, then opens the gallery
                            // with album_id 0 and closes this screen.
                            if (uiMode.equals("PicBot")) {
                                final MessageDialog dialog = new MessageDialog(EditActivity.this);
                                dialog.setMessage("Saved to album");
                                dialog.show();
                                subPanel.postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        extras.putInt("album_id", 0);
                                        PageState pageState = new PageState();
                                        pageState.setSavedState(extras);
                                        launchClassWithParams(pageState, PhotoGalleryActivity.class);
                                        finish();
                                    }
                                }, 500);
                            }
                            else if (extras.containsKey("forResult") && extras.getBoolean("forResult")) {
                                Intent intent = new Intent();
                                intent.putExtras(extras);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else {
                                // Otherwise the preview screen is opened with the title and a flag
                                // for the choose action.
                                extras.putBoolean("ChooseUse", true);
                                // 传递界面标题
                                extras.putString("Title", getTitleText());
                                PageState ps = new PageState();
                                // When ViewHelper reports photos unavailable, the state asks for a
                                // home button and resets to the app class; otherwise it records
                                // the photo activity class name.
                                if (ViewHelper.isPhotoUnavailable()) {
                                    extras.putBoolean("ShowHome", true);
                                    ps.resetToAppClass();
                                }
                                else {
                                    ps.setClassName(ViewHelper.getPhotoActivityClass());
                                }
                                ps.setSavedState(extras);
                                launchClassWithParams(ps, PhotoPreviewActivity.class);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // Failure dismisses the progress dialog and shows a short toast instead of
                    // navigating.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            Toast.makeText(EditActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only sets the five fields; any index other than 1 to 4, including -1, falls back to the
     * all-zero level 0 row. Index 3 gives 20, 55, 44, 44, 60 with a face and 20, 55, 0, 0, 0
     * without one.
     */
    private void applyAutoLevel(int index) {
        int[] levelValues = autoLevel0Values;
        if (index == 1) {
            levelValues = autoLevel1Values;
        }
        else if (index == 2) {
            levelValues = autoLevel2Values;
        }
        else if (index == 3) {
            levelValues = autoLevel3Values;
        }
        else if (index == 4) {
            levelValues = autoLevel4Values;
        }
        whiten = levelValues[0];
        blur = levelValues[1];
        // 无脸则需要去除瘦脸，大眼，祛痘
        if (hasFace) {
            slimming = levelValues[2];
            enlarger = levelValues[3];
            acne = levelValues[4];
        }
        else {
            slimming = 0;
            enlarger = 0;
            acne = 0;
        }
    }

    /**
     * The icon's tag holds a drawable name, and "_active" is appended when active; a lookup id of
     * 0 or less leaves the icon unchanged.
     */
    private void setMenuItemActive(View v, boolean active) {
        String tag;
        RelativeLayout btn = (RelativeLayout) v;
        ImageView iv = (ImageView) btn.getChildAt(1);
        TextView tv = (TextView) btn.getChildAt(0);
        tag = iv.getTag().toString();
        if (active) {
            tag += "_active";
            tv.setTextColor(getResources().getColor(R.color.text_active));
        }
        else {
            tv.setTextColor(getResources().getColor(R.color.text_normal));
        }
        int id = WFApp.getInstance().getDrawableId(tag);
        if (id > 0) {
            iv.setImageResource(id);
        }
    }

    /**
     * 点击一个按钮操作
     */
    private void selectMenuItem(View v) {
        // Tapping the open button closes the panel; tapping another swaps the content while the
        // panel stays up; with nothing open the panel slides in.
        if (selectedView != null) {
            if (selectedView == v) {
                // 点定同一项，关闭面板
                closePanel(true);
                return;
            }
            else {
                closePanel(false);
            }
        }
        else {
            // 展开
            showSubPanel();
        }
        // 设置选中按钮状态
        setMenuItemActive(v, true);
        // Assigned before the builders run, because buildSeekPanel checks selectedView for the
        // face panels.
        selectedView = v;
        // 创建子面板
        if (v == autoButton) {
            buildAutoLevelMenu();
        }
        else if (v == filterButton) {
            buildFilterMenu();
        }
        else if (v == sunButton) {
            buildSunMenu();
        }
        else if (v == whitenButton) {
            buildWhitenPanel();
        }
        else if (v == blurButton) {
            buildBlurPanel();
        }
        else if (v == slimmingButton) {
            buildSlimmingPanel();
        }
        else if (v == enlargerButton) {
            buildEnlargerPanel();
        }
        else if (v == acneButton) {
            buildAcnePanel();
        }
    }

    /**
     * Applied to the level buttons in PicBot mode only.
     */
    private void styleMenuText(TextView v) {
        if (uiMode.equals("PicBot")) {
            v.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Outside PicBot the row is placeholder, seek bar, hand button or placeholder; in PicBot it is
     * optional hand button, seek bar, reset image. resetAllValues looks for the seek bar at child
     * index 1.
     */
    private void buildSeekPanel(int progress, String tag, boolean hasSelect) {
        subContent.removeAllViews();
        subContent.setOrientation(LinearLayout.HORIZONTAL);
        subContent.setGravity(Gravity.CENTER);
        // 边框距离，左右取平均
        int borderWidth = AppUtils.dpToPixels(this, 10);
        // 内边距
        int paddingWidth = AppUtils.dpToPixels(this, 20);
        // 按钮占的宽度
        int labelWidth = AppUtils.dpToPixels(this, 50);
        // 按钮的高度
        int buttonHeight = AppUtils.dpToPixels(this, 36);

        // Equal 10dp padding on all sides.
        subContent.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        if (uiMode.equals("PicBot")) {
            if (hasSelect) {
                addHandButton(tag, labelWidth, buttonHeight);
            }
        }
        else {
            // 占位符
            View empty = new View(this);
            subContent.addView(empty, labelWidth, buttonHeight);
        }
        LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        // With no face the face panels show a message instead of a slider, so their values cannot
        // be changed here.
        if (!hasFace && (selectedView == slimmingButton || selectedView == enlargerButton || selectedView == acneButton)) {
            TextView textView = new TextView(this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(16);
            textView.setText(R.string.wf_graph_edit_no_face);
            if (uiMode.equals("PicBot")) {
                textView.setTextColor(getResources().getColor(R.color.white));
            }
            subContent.addView(textView, p);
        }
        else {
            Drawable progressBar = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
            Drawable thumbDrawable = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
            SeekBar seek = new SeekBar(this);
            seek.setProgressDrawable(progressBar);
            seek.setThumb(thumbDrawable);
            seek.setTag(tag);
            // Beauty values range 0..100, matching the circle indicators.
            seek.setMax(100);
            seek.setPadding(paddingWidth, 0, paddingWidth, 0);
            if (uiMode.equals("PicBot")) {
                // In PicBot mode the seek bar takes the full width.
                p.width = LayoutParams.MATCH_PARENT;
            }
            seek.setProgress(progress);
            seek.setOnSeekBarChangeListener(this);
            subContent.addView(seek, p);
            if (uiMode.equals("PicBot")) {
                MyImageView img = new MyImageView(this);
                img.setImageResource(R.drawable.graph_refresh);
                img.setTag(tag);
                subContent.addView(img);
                img.setOnClickListener(this);
            }
        }
        // Hand button sits on the right outside PicBot; otherwise a 1px-high placeholder balances
        // the left one.
        if (hasSelect && !uiMode.equals("PicBot")) {
            addHandButton(tag, labelWidth, buttonHeight);
        }
        else if (!uiMode.equals("PicBot")) {
            // 占位符
            View empty = new View(this);
            subContent.addView(empty, labelWidth, 1);
        }
    }

    // 添加一个选择图片效果的按钮
    private void addHandButton(String tag, int containerWidth, int buttonHeight) {
        LinearLayout c = new LinearLayout(this);
        c.setGravity(Gravity.CENTER);
        MyImageView img = new MyImageView(this);
        img.setId(R.id.wf_graph_hand);
        img.setTag(tag);
        img.setImageResource(R.drawable.graph_icon_hand_active);
        img.setOnClickListener(this);
        c.addView(img, buttonHeight, buttonHeight);
        subContent.addView(c, containerWidth, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Does nothing when no panel is open; hideSub is false when switching between panels so the
     * container stays visible.
     */
    private void closePanel(boolean hideSub) {
        if (selectedView != null) {
            setMenuItemActive(selectedView, false);
            if (selectedView == sunButton) {
                hideSunReset();
            }
            if (hideSub) {
                hideSubPanel();
            }
            selectedView = null;
        }
    }

    /**
     * True when a tone value differs from 127 or a preset other than Original is chosen; beauty
     * values are not considered here.
     */
    private boolean hasAnyAdjustment() {
        return lum != 127 || contrast != 127 || saturation != 127 || hue != 127 || (selectedFilter != null && !selectedFilter.name().equals(
                FilterType.Original.name()));
    }

    /**
     * Recomputes beauty from the base and then reapplies the filter on top of it. The old filter
     * output is replaced too because it was derived from the old beauty image.
     */
    private void refreshBeautyAsync() {
        // Progress dialog covers the native work and is dismissed on the UI thread after the swap.
        WFApp.getInstance().showProgress(this, "", "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All five beauty values are applied together to the base, never to the previous
                // beauty output.
                final Bitmap newBeauty = beautyJni.applyAutoBeauty(getBaseBitmap(), whiten, blur, acne, slimming, enlarger);
                Bitmap newFilter = null;
                if (hasAnyAdjustment()) {
                    // Filter is rebuilt on the new beauty image, or on the base if beauty returned
                    // null.
                    newFilter = beautyJni.applyFilter(newBeauty != null ? newBeauty : getBaseBitmap(), lum, contrast, saturation, hue, selectedFilter);
                }
                final Bitmap resultFilter = newFilter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // New bitmaps are installed and shown before the old ones are recycled, so
                        // the view is not left pointing at a freed bitmap.
                        Bitmap oldBeauty = beautyBitmap;
                        Bitmap oldFilter = filterBitmap;
                        beautyBitmap = newBeauty;
                        filterBitmap = resultFilter;
                        WFApp.getInstance().dismissProgress();
                        refreshPreview();
                        if (oldBeauty != null) {
                            oldBeauty.recycle();
                        }
                        if (oldFilter != null) {
                            oldFilter.recycle();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Recomputes only the filter layer from getLatestBitmap, keeping the current beauty layer.
     */
    private void refreshFilterAsync() {
        WFApp.getInstance().showProgress(this, "", "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap newFilter = null;
                // With no tone or preset change the filter layer becomes null and the preview
                // falls back to beauty.
                if (hasAnyAdjustment()) {
                    // 处理
                    newFilter = beautyJni.applyFilter(getLatestBitmap(), lum, contrast, saturation, hue, selectedFilter);
                }
                final Bitmap resultFilter = newFilter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swap then recycle, in the same order as refreshBeautyAsync.
                        Bitmap oldFilter = filterBitmap;
                        filterBitmap = resultFilter;
                        WFApp.getInstance().dismissProgress();
                        refreshPreview();
                        if (oldFilter != null) {
                            oldFilter.recycle();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Zeroes the five beauty values and their indicators without starting any processing; tone and
     * filter values are kept.
     */
    private void resetAllValues() {
        whiten = 0;
        blur = 0;
        slimming = 0;
        enlarger = 0;
        acne = 0;
        whitenProgress.setProgress(0);
        blurProgress.setProgress(blur);
        slimmingProgress.setProgress(slimming);
        enlargerProgress.setProgress(enlarger);
        acneProgress.setProgress(acne);
        if (selectedView == whitenButton || selectedView == blurButton || selectedView == slimmingButton || selectedView == enlargerButton
                || selectedView == acneButton) {
            if (subPanel.getVisibility() == View.VISIBLE) {
                // In the non-PicBot seek layout child 1 is the seek bar; the instanceof check
                // skips layouts where it is something else.
                View v = subContent.getChildAt(1);
                if (v instanceof SeekBar) {
                    SeekBar bar = (SeekBar) v;
                    bar.setProgress(0);
                }
            }
        }
    }

    /**
     * Reads the level from the button's Integer tag; if parsing fails the level stays -1.
     */
    private void onAutoLevelClick(View v) {
        // 点击了自动美化的其中一个按钮
        int newLevelIndex = -1;
        try {
            newLevelIndex = Integer.valueOf(v.getTag().toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Re-tapping the current level does nothing, so no reprocessing runs.
        if (newLevelIndex == autoLevelIndex) {
            return;
        }
        applyAutoLevelIndex(newLevelIndex);
        refreshBeautyAsync();
    }

    /**
     * Moves the triangle marker from the old item to the tapped one, takes the preset from its tag
     * and recomputes only the filter layer.
     */
    private void onFilterItemClick(View v) {
        if (selectedFilterItem == v) {
            return;
        }
        LinearLayout ll = selectedFilterItem;
        ImageView iv = (ImageView) ll.getChildAt(0);
        iv.setVisibility(View.INVISIBLE);
        ll = (LinearLayout) v;
        selectedFilterItem = ll;
        iv = (ImageView) ll.getChildAt(0);
        iv.setVisibility(View.VISIBLE);
        selectedFilter = (FilterType) selectedFilterItem.getTag();
        refreshFilterAsync();
    }

    /**
     * Moves the level highlight, persists the level, applies its values and updates the
     * indicators; does not start processing itself.
     */
    private void applyAutoLevelIndex(int newLevelIndex) {
        int textDefaultColor = getResources().getColor(R.color.auto_btn_text_default);
        int textActiveColor = getResources().getColor(R.color.auto_btn_text_active);
        // 获取要操作的TextView
        if (uiMode.equals("PicBot")) {
            textActiveColor = getResources().getColor(R.color.picbot_yellow);
            textDefaultColor = getResources().getColor(R.color.auto_btn_text_active);
        }
        // Previous button is found by its Integer tag; -1 has no button.
        if (autoLevelIndex != -1) {
            TextView lastClick = (TextView) subContent.findViewWithTag(autoLevelIndex);
            if (lastClick != null) {
                lastClick.setSelected(false);
                lastClick.setTextColor(textDefaultColor);
            }
        }
        autoLevelIndex = newLevelIndex;
        // Returns null when the auto panel is not showing, in which case only the values change.
        TextView newClick = (TextView) subContent.findViewWithTag(newLevelIndex);
        if (newClick != null) {
            newClick.setTextColor(textActiveColor);
            newClick.setSelected(true);
        }
        // 把自动美化的等级保存在sp中
        prefs.edit().putInt("AutoLevel", autoLevelIndex).commit();
        // 显示美化的动态数值
        applyAutoLevel(newLevelIndex);
        whitenProgress.setProgressAnimator(whiten);
        blurProgress.setProgressAnimator(blur);
        slimmingProgress.setProgressAnimator(slimming);
        enlargerProgress.setProgressAnimator(enlarger);
        // Acne indicator is set directly, not animated.
        acneProgress.setProgress(acne);
    }

    /**
     * Maps each tag to its row index from buildSunMenu (Lum 0, Con 1, Sat 2, Hue 3); the filter is
     * refreshed even for an unknown tag.
     */
    private void onSunAdjustReset(View v) {
        String tag = v.getTag().toString();
        if (tag.equals("Lum")) {
            lum = 127;
            setSeekProgress(0, 127);
        }
        else if (tag.equals("Con")) {
            contrast = 127;
            setSeekProgress(1, 127);
        }
        else if (tag.equals("Sat")) {
            saturation = 127;
            setSeekProgress(2, 127);
        }
        else if (tag.equals("Hue")) {
            hue = 127;
            setSeekProgress(3, 127);
        }
        refreshFilterAsync();
    }

    /**
     * Each face tag hands the latest bitmap to GraphManager and opens BeautyCommonActivity with
     * its own "type" value and requestCode.
     */
    private void onBeautyItemClick(View v) {
        String tag = v.getTag().toString();
        GraphManager gm;
        PageState ps;
        Bundle params;
        if (tag.equals("Slimming")) {
            trackEventById(R.string.ga_graph_edit_slimming);
            gm = GraphManager.getInstance();
            gm.setBitmap(getLatestBitmap());
            ps = new PageState();
            params = new Bundle();
            params.putInt("type", 2014120801);
            ps.setSavedState(params);
            ps.setRequestCode(requestCode);
            launchClassWithParams(ps, BeautyCommonActivity.class);
        }
        else if (tag.equals("Enlarger")) {
            trackEventById(R.string.ga_graph_edit_enlarger);
            gm = GraphManager.getInstance();
            gm.setBitmap(getLatestBitmap());
            // Enlarger alone switches the native deal type to 1; onActivityResult sets it back to
            // 0.
            beautyJni.setDealType(1);
            ps = new PageState();
            params = new Bundle();
            params.putInt("type", 2014120800);
            ps.setSavedState(params);
            ps.setRequestCode(requestCode);
            launchClassWithParams(ps, BeautyCommonActivity.class);
        }
        else if (tag.equals("Acne")) {
            trackEventById(R.string.ga_graph_edit_acne);
            gm = GraphManager.getInstance();
            gm.setBitmap(getLatestBitmap());
            ps = new PageState();
            params = new Bundle();
            params.putInt("type", 2014120802);
            ps.setSavedState(params);
            ps.setRequestCode(requestCode);
            launchClassWithParams(ps, BeautyCommonActivity.class);
        }
    }

    /**
     * Scrolls by the offset of the button's left edge from the screen centre: with centre 540 and
     * the button at x 900 the menu scrolls 360px right. Offsets of 100px or less are ignored.
     */
    private void scrollMenuToView(View v) {
        if (menuScroll == null) {
            return;
        }
        int[] posArr = new int[2];
        v.getLocationOnScreen(posArr);
        int locationScreenX = posArr[0];
        float distance = locationScreenX - screenCenterX;
        Log.e("dev distance", "+  " + distance);
        if (Math.abs(distance) > 100) {
            // v.getScrollY() is passed as the vertical delta.
            menuScroll.smoothScrollBy((int) distance, v.getScrollY());
        }
    }

    /*********************** 父类回调 ********************************/
    @Override
    protected String getPageName() {
        return getString(R.string.ga_filter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.graph_edit;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Built first because initData's decode uses it.
        imageHelper = new ImageDisplayer(Bitmap.Config.ARGB_8888);
        // Views must exist before initData, whose UI callbacks touch them.
        initViews();
        initData();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_graph_filter);
    }

    /**
     * For our requestCode the deal type is reset; on RESULT_OK the returned bitmap replaces the
     * whole chain as the new base and beauty values are zeroed, while tone and filter are
     * reapplied synchronously on it.
     */
    @Override
    public void onActivityResult(int requestCode ,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==this.requestCode){
            beautyJni.setDealType(0);
            if(resultCode==RESULT_OK){
                // 已经做了处理，把之前的释放
                if(originalBitmap !=null){
                    // Skips recycling when this field is the same object GraphManager returned,
                    // since that bitmap becomes the new base.
                    if(originalBitmap !=GraphManager.getInstance().getBitmap()){
                        originalBitmap.recycle();
                    }
                    originalBitmap=null;
                }
                if(decodedBitmap != null) {
                    if (decodedBitmap != GraphManager.getInstance().getBitmap()) {
                        decodedBitmap.recycle();
                    }
                    decodedBitmap = null;
                }
                if(beautyBitmap != null) {
                    if (beautyBitmap != GraphManager.getInstance().getBitmap()) {
                        beautyBitmap.recycle();
                    }
                    beautyBitmap = null;
                }
                if(filterBitmap != null) {
                    if (filterBitmap != GraphManager.getInstance().getBitmap()) {
                        filterBitmap.recycle();
                    }
                    filterBitmap = null;
                }
                // The returned bitmap now serves as the base for getBaseBitmap and
                // getLatestBitmap.
                decodedBitmap = GraphManager.getInstance().getBitmap();
                // 如果有处理过效果的，继续处理当前选择的效果
                if(hasAnyAdjustment()){
                    // decodedBitmap 被当成了基准图
                    filterBitmap=beautyJni.applyFilter(getLatestBitmap(),lum, contrast,saturation,hue,selectedFilter);
                }
                // Beauty output was dropped above, so the sliders and indicators are zeroed to
                // match.
                resetAllValues();
                refreshPreview();
            }
            // Cleared for any result of ours, including a cancel, so GraphManager drops its
            // reference.
            GraphManager.getInstance().setBitmap(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until loading finishes or the missing-file path sets finishAllowed.
        if (!finishAllowed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Click handling is bracketed by disabling and re-enabling the view.
        v.setClickable(false);
        int buttonId = v.getId();
        // Panel buttons go through the toggle in selectMenuItem and then scroll into view.
        if (buttonId == R.id.btn_auto || buttonId == R.id.btn_filter || buttonId == R.id.btn_sun || buttonId == R.id.btn_whiten || buttonId == R.id.btn_blur
                || buttonId == R.id.btn_slimming || buttonId == R.id.btn_enlarger || buttonId == R.id.btn_acne) {
            selectMenuItem(v);
            lastTouchedView = v;
            scrollMenuToView(v);
        }
        else if (buttonId == R.id.iv_arrow) {
            // 关闭
            closePanel(true);
        }
        else if (buttonId == R.id.btn_breast) {
            // 丰胸
            lastTouchedView = v;
            scrollMenuToView(v);
            trackEventById(R.string.ga_graph_edit_breast);
            openBreastBeauty();
        }
        else if (buttonId == R.id.btn_shoes) {
            // 高跟鞋
            lastTouchedView = v;
            scrollMenuToView(v);
            trackEventById(R.string.ga_graph_edit_heighten);
            openShoesHeighten();
        }
        else if (buttonId == R.id.wf_graph_hand) {
            lastTouchedView = v;
            scrollMenuToView(v);
            onBeautyItemClick(v);
        }
        else if (buttonId == R.id.tv_reset) {
            // 色调被点击
            if (selectedView == sunButton) {
                resetSunValues();
            }
        }
        else if (buttonId == R.id.wf_graph_sun_reset) {
            // 调整饱和被点击恢复
            onSunAdjustReset(v);
        }
        else if (buttonId == R.id.wf_graph_auto_level) {
            onAutoLevelClick(v);
        }
        else if (buttonId == R.id.picbot_title_iv_ok || buttonId == R.id.picbot_title_tv_ok) {
            saveImage();
        }
        else if (buttonId == R.id.picbot_title_iv_back || buttonId == R.id.picbot_title_tv_back) {
            finish();
        }
        else {
            // PicBot reset images have no id and are told apart only by their tag.
            if (v.getTag().equals("Whiten")) {
                // Whiten reset image in PicBot mode.
                resetWhiten();
            }
            else if (v.getTag().equals("Blur")) {
                // Blur reset image in PicBot mode.
                resetBlur();
            }
            else if (v.getTag().equals("Slimming") || v.getTag().equals("Enlarger") || v.getTag().equals("Acne")) {
                // Face reset images in PicBot mode.
                resetFaceSlider(v);
            }
        }
        v.setClickable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // PicBot uses the custom title bar's OK controls instead of a Save menu item.
        if (uiMode.equals("PicBot")) {
            return super.onCreateOptionsMenu(menu);
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.basic_menu_txt_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save starts the background PNG write.
        if (id == R.id.action_save) {
            saveImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        String tag = seek.getTag().toString();
        CircleProgressBar seekBar;
        if (tag.equals("Whiten")) {
            seekBar = whitenProgress;
        }
        else if (tag.equals("Blur")) {
            seekBar = blurProgress;
        }
        else if (tag.equals("Slimming")) {
            seekBar = slimmingProgress;
        }
        else if (tag.equals("Enlarger")) {
            seekBar = enlargerProgress;
        }
        else if (tag.equals("Acne")) {
            seekBar = acneProgress;
        }
        else {
            return;
        }
        // The indicator mirrors the slider while dragging; the beauty value itself is not yet
        // changed.
        seekBar.setProgress(seek.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        String tag = seek.getTag().toString();
        if (tag.equals("Lum")) {
            lum = seek.getProgress();
            refreshFilterAsync();
        }
        else if (tag.equals("Con")) {
            contrast = seek.getProgress();
            refreshFilterAsync();
        }
        else if (tag.equals("Sat")) {
            saturation = seek.getProgress();
            refreshFilterAsync();
        }
        else if (tag.equals("Hue")) {
            hue = seek.getProgress();
            refreshFilterAsync();
        }
        else if (tag.equals("Whiten")) {
            whiten = seek.getProgress();
            whitenProgress.setProgress(whiten);
            refreshBeautyAsync();
        }
        else if (tag.equals("Blur")) {
            blur = seek.getProgress();
            refreshBeautyAsync();
        }
        else if (tag.equals("Slimming")) {
            slimming = seek.getProgress();
            refreshBeautyAsync();
        }
        else if (tag.equals("Enlarger")) {
            enlarger = seek.getProgress();
            refreshBeautyAsync();
        }
        else if (tag.equals("Acne")) {
            acne = seek.getProgress();
            refreshBeautyAsync();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While a compare view is pressed the original is shown; on release or cancel the
        // temporary decode is freed and the preview restored. Returning true consumes the gesture.
        if (view.getId() == R.id.picbot_title_compare) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Bitmap tempBitmap = getCompareBitmap();
                imageView.setCompareBitmap(tempBitmap);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                recycleCompareBitmap();
                imageView.setCompareBitmap(null);
                refreshPreview();
            }
            return true;
        }
        else if (view.getId() == R.id.tv_compare) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Bitmap tempBitmap = getCompareBitmap();
                imageView.setCompareBitmap(tempBitmap);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                recycleCompareBitmap();
                imageView.setCompareBitmap(null);
                refreshPreview();
            }
            return true;
        }
        // Other registered views are menu buttons: an unselected one is highlighted while pressed;
        // returning false lets onClick still fire.
        if (view != selectedView) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setMenuItemActive(view, true);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                setMenuItemActive(view, false);
            }
        }
        return false;
    }

    @Override
    protected void setupTitleBar() {
        if (uiMode.equals("PicBot")) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            View contentView = mInflater.inflate(R.layout.graph_edit_title, null);
            ActionBar actionBar = getActionBar();
            actionBar.setCustomView(contentView);
            contentView.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);
            contentView.findViewById(R.id.picbot_title_iv_back).setOnClickListener(this);
            contentView.findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
            contentView.findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);
            contentView.findViewById(R.id.picbot_title_tv_ok).setOnClickListener(this);
            contentView.findViewById(R.id.picbot_title_compare).setOnTouchListener(this);
        }
        else {
            super.setupTitleBar();
        }
    }

    /********************* 自定义方法 **********************************/
    private void initViews() {
        // 图片显示
        imageView = (ZoomImageView) findViewById(R.id.iv_image);
        // Compare stays hidden until initData finishes loading.
        compareButton = (TextView) findViewById(R.id.tv_compare);
        compareButton.setOnTouchListener(this);
        compareButton.setVisibility(View.GONE);
        // In PicBot mode this layout is cast to BubbleLinearLayout to move its pointer.
        subScroll = (LinearLayout) findViewById(R.id.ll_sub);
        // 底部按钮层
        subPanel = (RelativeLayout) findViewById(R.id.rl_sub);
        resetText = (TextView) findViewById(R.id.tv_reset);
        resetText.setOnClickListener(this);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);
        arrowView.setOnClickListener(this);
        subContent = (LinearLayout) findViewById(R.id.ll_sub_content);
        // 进度条颜色
        int progressStrokeColor = getResources().getColor(R.color.circle_progress_stroke);
        // 进度条背景颜色
        int progressBackgroundColor = getResources().getColor(R.color.circle_progress_background);
        // 进度条显示颜色
        int progressRateColor = getResources().getColor(R.color.circle_progress_rate);
        // 自动美化
        autoButton = (RelativeLayout) findViewById(R.id.btn_auto);
        // Each menu button gets both listeners: touch for press highlight, click for its action.
        autoButton.setOnClickListener(this);
        autoButton.setOnTouchListener(this);
        // 滤镜
        filterButton = (RelativeLayout) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);
        filterButton.setOnTouchListener(this);
        // 调整
        sunButton = (RelativeLayout) findViewById(R.id.btn_sun);
        sunButton.setOnClickListener(this);
        sunButton.setOnTouchListener(this);
        // 美白
        whitenButton = (RelativeLayout) findViewById(R.id.btn_whiten);
        whitenButton.setOnClickListener(this);
        whitenButton.setOnTouchListener(this);
        whitenProgress = (CircleProgressBar) findViewById(R.id.cpb_whiten);
        // 0..100 scale shared with the beauty seek bars.
        whitenProgress.setMax(100);
        whitenProgress.setBorderColor(progressStrokeColor);
        whitenProgress.setBackgroundColor(progressBackgroundColor);
        whitenProgress.setProgressColor(progressRateColor);
        // 磨皮
        blurButton = (RelativeLayout) findViewById(R.id.btn_blur);
        blurButton.setOnClickListener(this);
        blurButton.setOnTouchListener(this);
        blurProgress = (CircleProgressBar) findViewById(R.id.cpb_blur);
        blurProgress.setMax(100);
        blurProgress.setBorderColor(progressStrokeColor);
        blurProgress.setBackgroundColor(progressBackgroundColor);
        blurProgress.setProgressColor(progressRateColor);
        // 祛痘
        acneButton = (RelativeLayout) findViewById(R.id.btn_acne);
        acneButton.setOnClickListener(this);
        acneButton.setOnTouchListener(this);
        acneProgress = (CircleProgressBar) findViewById(R.id.cpb_acne);
        acneProgress.setMax(100);
        acneProgress.setBorderColor(progressStrokeColor);
        acneProgress.setBackgroundColor(progressBackgroundColor);
        acneProgress.setProgressColor(progressRateColor);
        // 丰胸
        breastButton = (RelativeLayout) findViewById(R.id.btn_breast);
        breastButton.setOnClickListener(this);
        breastButton.setOnTouchListener(this);
        // 瘦脸
        slimmingButton = (RelativeLayout) findViewById(R.id.btn_slimming);
        slimmingButton.setOnClickListener(this);
        slimmingButton.setOnTouchListener(this);
        slimmingProgress = (CircleProgressBar) findViewById(R.id.cpb_slimming);
        slimmingProgress.setMax(100);
        slimmingProgress.setBorderColor(progressStrokeColor);
        slimmingProgress.setBackgroundColor(progressBackgroundColor);
        slimmingProgress.setProgressColor(progressRateColor);
        // 美高
        shoesButton = (RelativeLayout) findViewById(R.id.btn_shoes);
        shoesButton.setOnClickListener(this);
        shoesButton.setOnTouchListener(this);
        // 大眼
        enlargerButton = (RelativeLayout) findViewById(R.id.btn_enlarger);
        enlargerButton.setOnClickListener(this);
        enlargerButton.setOnTouchListener(this);
        enlargerProgress = (CircleProgressBar) findViewById(R.id.cpb_enlarger);
        enlargerProgress.setMax(100);
        enlargerProgress.setBorderColor(progressStrokeColor);
        enlargerProgress.setBackgroundColor(progressBackgroundColor);
        enlargerProgress.setProgressColor(progressRateColor);
        // Overlay covers the screen and swallows taps until removeScanView runs.
        setupScanOverlay();
        if (uiMode.equals("PicBot")) {
            // The bubble initially points at the auto button, the panel opened after loading.
            if (lastTouchedView == null) {
                lastTouchedView = autoButton;
            }
            menuScroll = (MenuHorizontalScrollView) findViewById(R.id.picbot_edit_h_scroll);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            // Screen centre used by scrollMenuToView.
            screenCenterX = screenWidth / 2;
            // Keeps the bubble pointer aligned with the last tapped button as the menu scrolls.
            menuScroll.setChangedListener(new ScrollChangedListener() {
                @Override
                public void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
                    if (lastTouchedView != null) {
                        ((BubbleLinearLayout) subScroll).setMidByView(lastTouchedView);
                        ((BubbleLinearLayout) subScroll).applyBottomPadding(0);
                    }
                }
            });
        }
    }

    private void initData() {
        // Processors and preferences are created on the UI thread before the worker starts using
        // them.
        beautyJni = new BeautyJni();
        filterProcessor = new FilterProcessor();
        extras = getIntent().getExtras();
        prefs = getSharedPreferences("Edit", MODE_PRIVATE);
        // Worker decodes, detects a face and computes the first beauty image, then finishes setup
        // on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (extras != null) {
                    // Read here so a null bundle leaves filePath null and falls into the
                    // missing-file branch.
                    filePath = extras.getString("filepath");
                }
                // 无文件路径，则退出界面
                if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(EditActivity.this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
                            // Must be set before onBackPressed, which otherwise ignores the call.
                            finishAllowed = true;
                            onBackPressed();
                        }
                    });
                    return;
                }
                // Decoded on the worker thread so the overlay stays responsive.
                originalBitmap = decodeSourceBitmap();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the unprocessed image while face detection and beauty run.
                        refreshPreview();
                    }
                });
                // Cascade files are written under the app's private files directory, created if
                // absent.
                String cascadeDir = getFilesDir() + "/stasm/";
                File fir = new File(cascadeDir);
                if (!fir.exists()) {
                    fir.mkdirs();
                }
                // 加载opencv模型
                beautyJni.loadCascadeFiles(EditActivity.this, cascadeDir, R.raw.haarcascade_frontalface_alt2, R.raw.haarcascade_mcs_lefteye,
                                           R.raw.haarcascade_mcs_righteye);
                // 是否有脸
                hasFace = beautyJni.containsFace(originalBitmap, cascadeDir);
                // Saved level, 0 when none has been stored.
                int levelIndex;
                // 读取保存的自动美化等级
                levelIndex = prefs.getInt("AutoLevel", 0);
                // 默认第一级
                applyAutoLevel(levelIndex);
                // 输出自动美化
                beautyBitmap = beautyJni.applyAutoBeauty(getBaseBitmap(), whiten, blur, acne, slimming, enlarger);
                // Final copy for use inside the UI runnable.
                final int autoLevel = levelIndex;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Overlay removal also re-enables back navigation.
                        removeScanView();
                        if (uiMode.equals("PicBot")) {
                            compareButton.setVisibility(View.GONE);
                        }
                        else {
                            compareButton.setVisibility(View.VISIBLE);
                        }
                        // 需要在子View初始化完成后才能选择按钮
                        selectMenuItem(autoButton);
                        // 初始化自动美化
                        applyAutoLevelIndex(autoLevel);
                        // Shows the beauty output computed above.
                        refreshPreview();
                    }
                });
            }
        }).start();
    }

    // 加载期间覆盖界面并拦截点击
    private void setupScanOverlay() {
        // The no-op listener makes the overlay and mask consume taps so controls underneath cannot
        // be used during loading.
        final View.OnClickListener noopListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        };
        final FrameLayout decorView = (FrameLayout) findViewById(android.R.id.content);
        scanView = new ScanView(this);
        scanView.setMarginBottom(AppUtils.dpToPixels(this, 60));
        scanView.setOnClickListener(noopListener);
        // Scan view fills the content frame, with a 60dp bottom margin.
        decorView.addView(scanView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ViewGroup container = ((ViewGroup) decorView.getParent());
        ViewGroup content = (ViewGroup) container.getChildAt(1);
        View maskView = new View(this);
        // Semi-transparent black mask over a 45dp strip of the decor's second child;
        // removeScanView later removes it as that group's last child.
        maskView.setBackgroundColor(Color.parseColor("#88000000"));
        maskView.setOnClickListener(noopListener);
        content.addView(maskView, LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(this, 45));
    }
}
