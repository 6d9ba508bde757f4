/*
 * Builds and drives a collapsible panel that lets the user pick exposure compensation, ISO and
 * white balance for the camera shown in a CameraView. Each refresh reloads the option lists when
 * the camera id changes, redraws the three buttons and the scrolling strip of choices, and then
 * writes to the camera. When the stored switch is on, that write applies the user's choices; when
 * it is off, it applies the values captured from the camera at load time. Choices are persisted
 * per camera through ManualPrefs, and every click path ends in refresh, which is the only method
 * that writes camera parameters.
 */
package com.torrodor.settings;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;
import com.galnovio.common.util.ResourceUtils;
import com.galnovio.wonderfie.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 手动控制面板。
 * <p/>
 * 面板栏中包含EV曝光、ISO、白平衡三个入口，点击任何一项之后，
 * 系统会切换到对应模式，并显示该模式所对应的可选项；
 * 用户选择一个新的可选项之后会改变相应的摄像头设置；
 * <p/>
 * 面板中当前选择的项目的意义说明：
 * <ul>
 * <li>EV曝光：当前值，未选择时显示AUTO；
 * <li>ISO：当前值，未选择时显示AUTO；
 * <li>白平衡：当前值；
 * </ul>
 */
public class ManualControl {
    /**
     * Parameter name used to read and write ISO, set by loadIso through findIsoKey; when it is
     * null, ISO has no options and its button stays disabled.
     */
    private String isoParamKey;
    /**
     * Id of the camera whose options were last loaded; syncCamera compares it with the view's
     * current id, and the starting value -999 makes the first comparison unequal for any other id.
     */
    private int cameraId = -999;
    // 已保存的当前会话的参数
    private int savedExposure;
    private String savedWhiteBalance;
    private String savedIso;
    /**
     * Order matters: findIsoKey returns the first of these names that the camera parameters
     * contain.
     */
    private static final String[] ISO_KEYS = {"iso", "iso-speed", "nv-picture-iso"};
    private Context context;
    // 亮度曝光快捷选项
    private ArrayList<Option> evOptions;
    /**
     * False when the camera reports both minimum and maximum exposure compensation as 0, which
     * leaves the EV button disabled.
     */
    private boolean evSupported;
    private Option exposureOption;// 当前选中的亮度曝光
    // 白平衡模式快捷选项
    private ArrayList<Option> wbOptions;
    private Option whiteBalanceOption;// 当前选中的白平衡模式
    // ISO快捷选项
    private ArrayList<Option> isoOptions;
    private Option isoOption;// 当前选中的ISO

    private CameraView cameraView;

    private View rootView;// 完整的控件
    private View openButton, closeButton;// 打开和关闭面板的按钮
    private LinearLayout mainLayout;// 主面板
    private LinearLayout evLayout, isoLayout, wbLayout;// 面板中的三个按键
    private TextView evText, isoText, wbText;// 面板中三个按键的文字
    private View isoFiller;
    private HorizontalScrollView subScroll;// 二级面板
    private LinearLayout subLayout;// 二级面板中的可选项
    private int activeMode; // 0=不显示二级选项；1=亮度曝光模式；2=ISO模式；3=白平衡模式

    private ViewGroup parent;
    private Handler scrollHandler;// 选中项目后自动滚动到可见位置

    private View disableButton;

    private ManualListener listener;
    private Option selectedOption;// 二级项目中当前选中的项目

    public ManualControl(Context context, ViewGroup parent, CameraView cameraView) {
        this.context = context;
        this.parent = parent;
        this.cameraView = cameraView;
    }

    /**
     * 获得设备最合适的设置ISO的key
     */
    private String findIsoKey(Camera.Parameters parameters) {
        // Picks the first known ISO parameter name that has a value in the current parameters.
        for (String key : ISO_KEYS) {
            if (parameters.get(key) != null) {
                return key;
            }
        }
        // When none is present, the result depends on the device model string: "iso" is used if it
        // contains that fixed substring, and null otherwise.
        return Build.MODEL.contains("Z00") ? "iso" : null;
    }

    private void toggleMode(int mode) {
        // Tapping the button of the mode that is already active closes the option strip (mode 0);
        // tapping any other button switches the strip to that mode.
        activeMode = (activeMode == mode) ? 0 : mode;
        refresh();
    }

    /**
     * Compares each requested value with the camera's current parameters and writes them back in a
     * single setParameters call, and only if something differs. A null white balance or ISO means
     * leave that parameter as it is.
     */
    private void applyManual(int exposure, String wb, String iso) {
        Camera camera = cameraView.getCamera();
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            boolean isChanged = false;
            if (params != null) {
                // Exposure has no "unset" value, so it is always compared and may be written even
                // when no option was loaded.
                if (exposure != params.getExposureCompensation()) {
                    params.setExposureCompensation(exposure);
                    isChanged = true;
                }
                if (wb != null && !wb.equals(params.getWhiteBalance())) {
                    params.setWhiteBalance(wb);
                    isChanged = true;
                }
                if (iso != null && !iso.equals(params.get(isoParamKey))) {
                    params.set(isoParamKey, iso);
                    isChanged = true;
                }
            }
            if (isChanged) {
                // Camera.setParameters throws a RuntimeException when the device rejects a value;
                // it is caught here so that one unsupported setting does not crash the UI.
                try {
                    camera.setParameters(params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ==================================================
    //
    // 亮度曝光
    //
    // ==================================================

    /**
     * 加载EV亮度曝光
     */
    private void loadExposure(Camera camera) {
        // The stored exposure defaults to 0 when this camera has none saved; it is matched against
        // the integer step index, not against the displayed EV.
        int savedExposure = ManualPrefs.getExposure(context, cameraId);
        exposureOption = null;
        Camera.Parameters params = camera.getParameters();
        int exposureMin = params.getMinExposureCompensation();
        int exposureMax = params.getMaxExposureCompensation();
        float exposureStep = params.getExposureCompensationStep();
        evOptions = new ArrayList<>();
        // A range of 0 to 0 means no compensation, so the list stays empty and no option is
        // selected.
        if (exposureMin == 0 && exposureMax == 0) {
            evSupported = false;
            return;
        }
        for (int i = exposureMin; i <= exposureMax; i++) {
            // 计算值
            int value = i;
            // The step index is scaled by the step size and rounded half-up to one decimal. For
            // example, with a step of 0.3333, index 1 gives 0.3 and index 3 gives 1.0.
            float realValue = new BigDecimal(i * exposureStep).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            // 生成显示的字符串
            String key = String.valueOf(value);
            String label;
            // Whole values are shown without a decimal point and positive ones get a plus sign, so
            // the values above read "+0.3" and "+1", while -0.5 keeps its own minus sign.
            if (realValue - (int) realValue != 0) {
                label = String.valueOf(realValue);
            } else {
                label = String.valueOf((int) realValue);
            }
            if (realValue > 0) {
                label = "+" + label;
            }
            // 值入列表
            Option option = new Option(1, key, label);
            evOptions.add(option);
            // 与已保存的值相同时作为当前选中项
            if (savedExposure == value) {
                exposureOption = option;
            }
        }
        // If the saved index is outside the camera's range, the lowest compensation becomes
        // selected.
        if (exposureOption == null && evOptions.size() > 0) {
            exposureOption = evOptions.get(0);
        }
        evSupported = true;
    }

    /**
     * Stores the key under this camera id for its option type and makes it current. The following
     * refresh pushes it to the camera only when the manual switch is on.
     */
    private void onOptionSelected(final Option option) {
        if (option.type == 1) {
            ManualPrefs.putExposure(context, cameraId, AppUtils.parseIntOrDefault(option.key, 0));
            exposureOption = option;
        } else if (option.type == 3) {
            ManualPrefs.putWhiteBalance(context, cameraId, option.key);
            whiteBalanceOption = option;
        } else if (option.type == 2) {
            ManualPrefs.putIso(context, cameraId, option.key);
            isoOption = option;
        }

        // 更新所有的界面内容
        refresh();
    }

    /**
     * 显示二级面板选项
     */
    private void showOptions(ArrayList<Option> options) {
        // The strip is rebuilt from scratch on every call, and each item's selected state is
        // recomputed through Option.equals, which compares type and key.
        subLayout.removeAllViews();
        int singleSpacing = AppUtils.dpToPixels(context, 8);
        int doubleSpacing = singleSpacing * 2;
        int optionCount = options.size();
        for (int i = 0; i < optionCount; i++) {
            final Option option = options.get(i);
            View optionView = LayoutInflater.from(context).inflate(R.layout.gw_manual_option_item, subLayout, false);
            TextView textView = (TextView) optionView.findViewById(android.R.id.title);
            textView.setText(option.label);
            optionView.setSelected(option.equals(selectedOption));
            // The outer items get twice the padding on their outer side. A single option falls
            // into the first branch, so it gets double padding on the left and single on the
            // right.
            if (i == 0) {
                optionView.setPadding(doubleSpacing, 0, singleSpacing, 0);
            } else if (i == optionCount - 1) {
                optionView.setPadding(singleSpacing, 0, doubleSpacing, 0);
            } else {
                optionView.setPadding(singleSpacing, 0, singleSpacing, 0);
            }
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionSelected(option);
                }
            });
            subLayout.addView(optionView);
        }
        // Padding added here stacks on top of the padding just set, so it must run after every
        // item has been added.
        distributeSpacing();
    }

    // ==================================================
    //
    // 白平衡
    //
    // ==================================================

    private void loadWhiteBalance(Camera camera) {
        String savedWhiteBalance = ManualPrefs.getWhiteBalance(context, cameraId);
        whiteBalanceOption = null;
        Camera.Parameters params = camera.getParameters();
        List<String> supportedWb = params.getSupportedWhiteBalance();
        wbOptions = new ArrayList<>();
        // A null list from the camera leaves wbOptions empty, which disables the white balance
        // button in updateViews.
        if (supportedWb == null) {
            return;
        }
        for (String wb : supportedWb) {
            String wbValue = wb;
            String wbName = null;
            switch (wb) {
                case Camera.Parameters.WHITE_BALANCE_AUTO:
                    wbName = context.getString(R.string.gw_manual_wb_auto);
                    break;
                case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                    wbName = context.getString(R.string.gw_manual_wb_incandescent);
                    break;
                case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                    wbName = context.getString(R.string.gw_manual_wb_fluorescent);
                    break;
                case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                    wbName = context.getString(R.string.gw_manual_wb_warm_fluorescent);
                    break;
                case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                    wbName = context.getString(R.string.gw_manual_wb_daylight);
                    break;
                case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                    wbName = context.getString(R.string.gw_manual_wb_cloudy_daylight);
                    break;
                case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                    wbName = context.getString(R.string.gw_manual_wb_twilight);
                    break;
                case Camera.Parameters.WHITE_BALANCE_SHADE:
                    wbName = context.getString(R.string.gw_manual_wb_shade);
                    break;
                default:
                    // Modes without a constant above are looked up as a string resource named with
                    // the prefix and the lower-cased mode; if no such resource exists, the raw
                    // mode string is shown.
                    int resId = ResourceUtils.getStringResId(context, "gw_manual_wb_" + wb.toLowerCase());
                    if (resId <= 0) {
                        wbName = wb;
                    } else {
                        wbName = context.getString(resId);
                    }
                    break;
            }

            Option option = new Option(3, wbValue, wbName);
            wbOptions.add(option);
            if (wbValue.equals(savedWhiteBalance)) {
                whiteBalanceOption = option;
            }
        }
        // The saved mode defaults to "auto"; if the camera does not list it, the first supported
        // mode is selected.
        if (whiteBalanceOption == null && wbOptions.size() > 0) {
            whiteBalanceOption = wbOptions.get(0);
        }
    }

    private void loadIso(Camera camera) {
        String savedIso = ManualPrefs.getIso(context, cameraId);
        isoOption = null;
        isoOptions = new ArrayList<>();
        Camera.Parameters params = camera.getParameters();
        // 读取设备提供的所有ISO可选值
        String isoValues = params.get("iso-values");
        if (isoValues == null) {
            isoValues = params.get("iso-mode-values");
            if (isoValues == null) {
                isoValues = params.get("iso-speed-values");
                if (isoValues == null) {
                    isoValues = params.get("nv-picture-iso-values");
                }
            }
        }
        List<String> supportedIso = null;
        if (isoValues != null && isoValues.length() > 0) {
            // A value such as "auto,100,200" yields three options whose keys and labels are
            // identical. A string that holds only commas splits to an empty array and leaves
            // supportedIso null.
            String[] supportedIsoArray = isoValues.split(",");
            if (supportedIsoArray.length > 0) {
                supportedIso = new ArrayList<>();
                Collections.addAll(supportedIso, supportedIsoArray);
            }
        }
        // 获取设备最适合的设置ISO的key
        isoParamKey = findIsoKey(params);
        // Without a writable ISO parameter no options are built, and isoOption stays null, so the
        // button shows "AUTO".
        if (isoParamKey == null) {
            return;
        }
        // A writable key exists but the device lists no values, so this fixed set is offered
        // instead.
        if (supportedIso == null) {
            // supported为null时，给一些固定值
            supportedIso = new ArrayList<>();
            supportedIso.add("auto");
            supportedIso.add("50");
            supportedIso.add("100");
            supportedIso.add("200");
            supportedIso.add("400");
            supportedIso.add("800");
            supportedIso.add("1600");
        }
        for (String iso : supportedIso) {
            Option option = new Option(2, iso, iso);
            isoOptions.add(option);
            if (iso.equals(savedIso)) {
                isoOption = option;
            }
        }
        if (isoOption == null && isoOptions.size() > 0) {
            isoOption = isoOptions.get(0);
        }
    }

    /**
     * 创建所有控件
     */
    private void inflateViews() {
        // Inflated without attaching, so the layout parameters come from parent, and then added
        // explicitly once all views are looked up.
        rootView = LayoutInflater.from(context).inflate(R.layout.gw_manual, parent, false);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.llMain);
        evLayout = (LinearLayout) rootView.findViewById(R.id.llEv);
        evText = (TextView) rootView.findViewById(R.id.tvEv);
        isoLayout = (LinearLayout) rootView.findViewById(R.id.llIso);
        isoText = (TextView) rootView.findViewById(R.id.tvIso);
        isoFiller = rootView.findViewById(R.id.viewFillerIso);
        wbLayout = (LinearLayout) rootView.findViewById(R.id.llWb);
        wbText = (TextView) rootView.findViewById(R.id.tvWb);
        subScroll = (HorizontalScrollView) rootView.findViewById(R.id.hsvSub);
        subLayout = (LinearLayout) rootView.findViewById(R.id.llSub);
        openButton = rootView.findViewById(R.id.iv_manual_open);
        closeButton = rootView.findViewById(R.id.iv_manual_close);
        disableButton = rootView.findViewById(R.id.viewDisable);
        parent.addView(rootView);

        // The three buttons only change activeMode and redraw; camera values change only when an
        // option in the strip is picked.
        evLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(1);
            }
        });
        isoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(2);
            }
        });
        wbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(3);
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeManual();
            }
        });
        if (disableButton != null) {
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disable();
                }
            });
        }

        openButton.setVisibility(View.VISIBLE);
        // distributeSpacing does nothing while the strip's width is 0, so the options are rebuilt
        // whenever the width actually changes, for example after the first layout pass, and only
        // if the strip is showing.
        subScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            int lastWidth;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getWidth() != lastWidth) {
                    lastWidth = v.getWidth();
                    if (subScroll.getVisibility() == View.VISIBLE) {
                        updateSubOptions();
                    }
                }
            }
        });

        // A Handler created with no Looper argument posts to the thread that calls inflateViews;
        // scrollToSelected sends message 0 with the target x offset in arg1.
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    subScroll.smoothScrollTo(msg.arg1, 0);
                }
            }
        };
    }

    /**
     * 判断摄像头是否更新，如果更新，重新读取摄像头参数，更新控件
     */
    private void syncCamera() {
        // saveState runs after loading (which writes nothing), so the saved fields hold the new
        // camera's own parameters, ISO key included, before this panel writes anything;
        // restoreState puts them back later. If the camera is null, cameraId is left unchanged so
        // the next refresh retries.
        if (cameraId != cameraView.getCameraId()) {
            Camera camera = cameraView.getCamera();
            if (camera != null) {
                cameraId = cameraView.getCameraId();
                if (camera.getParameters() != null) {
                    loadExposure(camera);
                    loadWhiteBalance(camera);
                    loadIso(camera);
                }
                saveState();
            }
        }
    }

    // ==================================================
    //
    // 视图
    //
    // ==================================================

    private void updateViews() {
        // 更新选中效果
        evLayout.setSelected(false);
        isoLayout.setSelected(false);
        wbLayout.setSelected(false);
        // 更新是否可用
        evLayout.setEnabled(evSupported);
        //noinspection ConstantConditions
        if (cameraView.isoHidden) {
            // The ISO button and its filler are hidden whenever the camera view's isoHidden flag
            // is set; a hidden button is also treated as disabled below.
            isoLayout.setVisibility(View.GONE);
            isoFiller.setVisibility(View.GONE);
        } else {
            isoLayout.setVisibility(View.VISIBLE);
            isoFiller.setVisibility(View.VISIBLE);
        }
        // ISO can be used only while its button is shown and a parameter key was found; white
        // balance needs at least one supported mode.
        isoLayout.setEnabled(isoLayout.getVisibility() == View.VISIBLE && isoParamKey != null);
        wbLayout.setEnabled(wbOptions != null && wbOptions.size() > 0);
        // Only the button of the active mode is highlighted, and only if it is enabled; mode 0
        // highlights none.
        if (activeMode == 1) {
            evLayout.setSelected(evLayout.isEnabled());
        } else if (activeMode == 3) {
            wbLayout.setSelected(wbLayout.isEnabled());
        } else if (activeMode == 2) {
            isoLayout.setSelected(isoLayout.isEnabled());
        }
        // 更新显示文字
        evText.setText(exposureOption != null ? exposureOption.label : "AUTO");
        wbText.setText(whiteBalanceOption != null ? whiteBalanceOption.label : "AUTO");
        isoText.setText(isoOption != null ? isoOption.label : "AUTO");
    }

    /**
     * 更新二级面板的选项值
     */
    private void updateSubOptions() {
        subScroll.setVisibility(View.VISIBLE);
        ArrayList<Option> options = null;
        selectedOption = null;
        // The strip shows options only for an active mode whose button is visible and enabled; in
        // every other case options stays null and the strip is hidden.
        if (activeMode == 1) {
            if (evLayout.getVisibility() == View.VISIBLE && evLayout.isEnabled()) {
                options = evOptions;
                selectedOption = exposureOption;
            }
        } else if (activeMode == 3) {
            if (wbLayout.getVisibility() == View.VISIBLE && wbLayout.isEnabled()) {
                options = wbOptions;
                selectedOption = whiteBalanceOption;
            }
        } else if (activeMode == 2) {
            if (isoLayout.getVisibility() == View.VISIBLE && isoLayout.isEnabled()) {
                options = isoOptions;
                selectedOption = isoOption;
            }
        }
        subScroll.setVisibility(options != null && options.size() > 0 ? View.VISIBLE : View.GONE);
        if (options != null && options.size() > 0) {
            showOptions(options);
        }
    }

    private void distributeSpacing() {
        int childCount = subLayout.getChildCount();
        if (childCount > 0 && subScroll.getWidth() > 0) {
            // A measure spec of 0 is UNSPECIFIED, so this yields the row's natural width before
            // any extra padding is added.
            subLayout.measure(0, 0);
            int free = subScroll.getWidth() - subLayout.getMeasuredWidth();
            if (free > 0) {
                // Spare width is split into one gap more than the item count and each gap is
                // halved into both sides of every item. For example, 300 px free over 4 items
                // gives 300 / 5 / 2 = 30 px per side.
                int gaps = childCount + 1;
                int padding = free / gaps / 2;
                for (int i = 0; i < childCount; i++) {
                    View child = subLayout.getChildAt(i);
                    int left = child.getPaddingLeft() + padding;
                    int right = child.getPaddingRight() + padding;
                    child.setPadding(left, 0, right, 0);
                }
            }
            // Runs only after a non-empty strip has a width, so scrolling uses the final padding.
            scrollToSelected();
        }
    }

    /**
     * 滚动到选中的位置
     */
    private void scrollToSelected() {
        int scrollWidth = subScroll.getWidth();
        subLayout.measure(0, 0);
        // Scrolling is needed only when the row is wider than the visible strip.
        if (subLayout.getMeasuredWidth() > scrollWidth) {
            int childCount = subLayout.getChildCount();
            int totalWidth = 0;
            for (int i = 0; i < childCount; i++) {
                View child = subLayout.getChildAt(i);
                // Widths are summed up to and including the selected item, and the scroll then
                // puts that item's right edge at the strip's right edge. For example, items 100 px
                // wide with a 350 px strip and the fifth item selected give 500 - 350 = 150.
                totalWidth += child.getMeasuredWidth();
                if (child.isSelected()) {
                    int scrollLeft = totalWidth > scrollWidth ? totalWidth - scrollWidth : 0;
                    scrollHandler.removeMessages(0);
                    Message message = Message.obtain(scrollHandler);
                    message.what = 0;
                    message.arg1 = scrollLeft;
                    // Any pending scroll is dropped first and the new one is posted shortly after,
                    // rather than scrolling immediately.
                    scrollHandler.sendMessageDelayed(message, 1);
                    break;
                }
            }
        }
    }

    // ==================================================
    //
    // 接口方法
    //
    // ==================================================

    /**
     * 禁用手动调整
     */
    private void disable() {
        // Turning the switch off before closeManual makes its refresh restore the captured camera
        // values instead of applying the user's choices.
        ManualPrefs.setSwitchEnabled(context, false);
        closeManual();
        hide();
        if (listener != null) {
            listener.onManualDisabled();
        }
    }

    // ==================================================
    //
    // 辅助方法
    //
    // ==================================================

    /**
     * 刷新其中的参数设置
     */
    private void applyCurrent() {
        // Missing options become exposure 0 and null strings, so applyManual leaves white balance
        // and ISO unchanged in that case.
        int exposure = exposureOption != null ? AppUtils.parseIntOrDefault(exposureOption.key, 0) : 0;
        String wb = whiteBalanceOption != null ? whiteBalanceOption.key : null;
        String iso = isoOption != null ? isoOption.key : null;
        applyManual(exposure, wb, iso);
    }

    private void saveState() {
        Camera camera = cameraView.getCamera();
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                // Captures the camera's own current values so that restoreState can put them back
                // when the manual switch is off.
                savedExposure = params.getExposureCompensation();
                savedWhiteBalance = params.getWhiteBalance();
                savedIso = params.get(isoParamKey);
            }
        }
    }

    private void restoreState() {
        applyManual(savedExposure, savedWhiteBalance, savedIso);
    }

    public void refresh() {
        // The first call builds and attaches the views, so show, hide and the button handlers have
        // views to work on only after some refresh has run.
        if (rootView == null) {
            inflateViews();
        }
        syncCamera();
        // The open button being gone is how the panel records that it is expanded; openManual and
        // closeManual toggle it before calling refresh.
        if (openButton.getVisibility() == View.GONE) {
            mainLayout.setVisibility(View.VISIBLE);
            updateViews();
            updateSubOptions();
        } else {
            mainLayout.setVisibility(View.GONE);
            subScroll.setVisibility(View.GONE);
        }
        // 是否应用于摄像头
        if (ManualPrefs.isSwitchEnabled(context)) {
            // With the switch on, the current selections are written to the camera on every
            // refresh.
            applyCurrent();
        } else {
            // With the switch off, the captured values are written back instead, through the same
            // compare-then-set path.
            restoreState();
        }
    }

    public void setListener(ManualListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until the first refresh has inflated the views.
     */
    public void show() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void openManual() {
        if (openButton != null) {
            // The visibility must change before refresh, because refresh reads it to decide
            // whether to expand the panel.
            openButton.setVisibility(View.GONE);
        }
        refresh();
        if (listener != null) {
            listener.onManualOpened();
        }
    }

    public void closeManual() {
        if (openButton != null) {
            openButton.setVisibility(View.VISIBLE);
        }
        refresh();
        if (listener != null) {
            listener.onManualClosed();
        }
    }

    /**
     * One selectable value in the strip: type gives the setting it belongs to, key is the value
     * written to the camera or stored, and label is the text shown.
     */
    private class Option {

        /**
         * 1 - 曝光亮度；
         * 2 - ISO；
         * 3 - 白平衡模式；
         */
        private int type;
        /**
         * 描述：
         * <p/>
         * 参数值；
         */
        private String key;
        /**
         * 描述：
         * <p/>
         * 用于显示的label；
         */
        private String label;

        /**
         * @param type  1 - 曝光亮度；2 - ISO；3 - 白平衡模式；
         * @param key   参数值
         * @param label 用于显示的label
         */
        Option(int type, String key, String label) {
            this.type = type;
            this.key = key;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            // Two options are equal when their type and key match, whatever their labels; this is
            // how showOptions finds the selected item among freshly built ones.
            if (o instanceof Option) {
                Option option = (Option) o;
                return this.type == option.type &&
                        this.key.equals(option.key);
            } else {
                return super.equals(o);
            }
        }
    }

    public interface ManualListener {
        void onManualOpened();

        void onManualClosed();

        void onManualDisabled();
    }
}
