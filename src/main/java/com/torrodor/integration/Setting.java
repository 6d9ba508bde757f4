/*
 * Shows a settings screen whose rows each display a stored camera or device preference, and either
 * flip it in place with a switch image or open a detail screen to change it. onCreate builds the
 * full-screen layout and reads the CameraParams passed in the launching intent. onResume then
 * calls refreshAllItems, which binds every row again, so values changed in the detail screen
 * appear on return. Rows turned off by the app configuration are hidden. Quality rows turn a
 * stored index into a resolution with pickNextOption or pickAdjacentOption, using size lists from
 * CameraParams. The version check runs on a background thread and reports back on the UI thread.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.util.Size;
import com.torrodor.application.BluetoothManager2;
import com.torrodor.camera.BluetoothScoManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.device.Guide;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfie.util.ConfigManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Setting extends Activity {
    /**
     * Read once, when the class is initialised. bindPhotoQuality compares it with a fixed value to
     * decide whether the photo-quality row gets a click handler.
     */
    private static final String galleryUi = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    /**
     * Set in onCreate from the intent extra keyed by the CameraParams canonical name, and handed
     * unchanged to SettingDetail by openDetail. The bind methods read video mode and size lists
     * from it, so it must be set before onResume refreshes the rows.
     */
    protected CameraParams cameraParams;
    /**
     * Copy of the shutter-sound preference. bindSound reloads it, and the sound click listener
     * flips it and writes it back.
     */
    private boolean soundOn = false;
    /**
     * These photo-quality views are looked up again and reassigned each time bindPhotoQuality
     * runs.
     */
    private LinearLayout photoQualityLayout;
    private TextView photoQualityText;
    private View photoQualityItem, photoPositionView, photoDividerView;

    public Setting() {
        new ArrayList<>();
    }

    /**
     * Starts SettingDetail with a row type code and the same CameraParams. Codes used here: 0
     * photo quality, 1 video quality, 2 face countdown, 3 remote countdown, 6 exposure, 7 face
     * mode, 8 tracking speed, 9 face-frame ratio. With the reorder-to-front flag, an existing
     * SettingDetail instance is brought forward instead of a new one being stacked.
     */
    private void openDetail(int iType) {
        Intent intentDetail = new Intent(this, SettingDetail.class);
        intentDetail.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentDetail.putExtra("Type", iType);
        intentDetail.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
        startActivity(intentDetail);
        // 去掉 activity 切換動畫
        Setting.this.overridePendingTransition(0, 0);
    }

    /**
     * Matches the stored value l against i, j and k to get a level: l == k gives 3, l == j gives
     * 2, l == i gives 1, and anything else gives 0. For a three-entry list the level is lowered by
     * one so it fits indexes 0..2. Level 0 would become -1, so n stays 0. Example from
     * bindVideoQuality (i=0, j=1, k=2): a stored 1 gives level 2, which is start index 2 with four
     * sizes and index 1 with three. A stored -1 starts at index 0. The list must be long enough
     * for the start index.
     */
    protected Size pickAdjacentOption(List<Size> resolutionList, int i, int j, int k, int l, boolean isAdjacentHigher) {
        int m = resolutionList.size();
        int n = 0;
        int level;
        if (l == k) {
            level = 3;
        } else if (l == j) {
            level = 2;
        } else if (l == i) {
            level = 1;
        } else {
            level = 0;
        }
        if (m == 3) {
            level = level - 1;
            if (level >= 0) {
                n = level;
            }
        } else {
            n = level;
        }
        // Reads the entry at n, then moves n one step in the chosen direction. The first non-null
        // entry found is returned, so gaps in the list are skipped toward higher or lower indexes.
        while (true) {
            Size size = resolutionList.get(n);
            if (isAdjacentHigher) {
                n++;
            } else {
                n--;
            }
            if (size != null) {
                return size;
            }
            // When the next index would leave the list, the entry just read is returned even
            // though it is null. Callers can therefore receive null if no entry in that direction
            // is set.
            if (n <= -1 || n >= m) {
                return size;
            }
        }
    }

    /**
     * Same walk as pickAdjacentOption with one fewer level: l == k starts at index 2, l == i at
     * index 1, and anything else at 0. Example from bindPhotoQuality (i=1, k=2, walking down):
     * quality 2 starts at index 2 and falls back to 1 and then 0 while entries are null.
     * bindVideoFaceTracking passes l=0 and walks upward from index 0.
     */
    protected Size pickNextOption(List<Size> resolutionList, int i, int k, int l, boolean checkNextLowValue) {
        int m = resolutionList.size();
        int j;
        if (l == k) {
            j = 2;
        } else if (l == i) {
            j = 1;
        } else {
            j = 0;
        }
        while (true) {
            Size size = resolutionList.get(j);

            if (checkNextLowValue) {
                j++;
            } else {
                j--;
            }

            if (size != null) {
                return size;
            }

            if ((j <= -1) || (j >= m)) {

                return size;
            }
        }
    }

    /**
     * Joins width and height with a multiplication sign, e.g. a 1920 by 1080 size gives
     * "1920×1080". The size must not be null.
     */
    protected String formatResolution(Size cameraSize) {
        return cameraSize.getWidth() + "×" + cameraSize.getHeight();
    }

    /**
     * Called on every onResume. Each bind method finds its views again and sets its listener
     * again. setOnClickListener replaces the previous listener, so repeated refreshes do not pile
     * up handlers.
     */
    protected void refreshAllItems() {
        bindPhotoQuality();
        bindVideoQuality();
        bindManualMode();
        bindTrackingSpeed();
        bindFaceSpeed();
        bindRemoteSpeed();
        bindExposure();
        bindVideoFaceTracking();
        bindFaceMode();
        bindSound();
        bindFaceFrame();
        bindFaceTrackingRatio();
        bindFaceTrackingCustom();
        bindNavigation();
        bindVersion();
        bindBtHeadset();
    }

    /**
     * Only the drawable changes here. Saving the new state is left to each caller's click handler.
     */
    protected void setSwitchImage(boolean on, ImageView image) {
        image.setImageResource(on ? R.drawable.allproj_switch_on : R.drawable.allproj_switch_off);
    }

    protected void bindPhotoQuality() {
        // 相機品質
        photoQualityLayout = (LinearLayout) findViewById(R.id.photoQualityLinLay);
        photoQualityText = (TextView) findViewById(R.id.photoQualityTxt);
        photoQualityItem = findViewById(R.id.photoQualityItem);
        photoPositionView = findViewById(R.id.photo_position);
        photoDividerView = findViewById(R.id.photo_divider);
        // In video mode the front-camera picture-quality preference is read, otherwise the
        // standard one.
        int photoQuality = cameraParams.isVideoMode() ? PreferenceStore.getPictureQualityFront(Setting.this) : PreferenceStore.getPictureQuality(Setting.this);
        // Either the resolution for the stored index is shown, or a label where 0, 1 and 2 mean
        // High, Medium and Low. Any other value leaves the text from the layout unchanged.
        if (AppConfig.getInstance().isShowResolution()) {
            Size size = pickNextOption(cameraParams.getDefaultSizes(), 1, 2, photoQuality, false);
            photoQualityText.setText(formatResolution(size));
        } else {
            if (photoQuality == 0) {
                photoQualityText.setText(getString(R.string.High));
            } else if (photoQuality == 1) {
                photoQualityText.setText(getString(R.string.Medium));
            } else if (photoQuality == 2) {
                photoQualityText.setText(getString(R.string.Low));
            }
        }
        // When galleryUi equals this fixed value, the row only shows its value and opening the
        // detail screen is not wired up.
        if (!galleryUi.equals("PicBo313t")) {
            photoQualityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(0);
                }
            });
        }
    }

    protected void bindVideoQuality() {
        // 影片品質
        LinearLayout videoQualityLayout = (LinearLayout) findViewById(R.id.videoQualityLinLay);
        TextView videoQualityText = (TextView) findViewById(R.id.videoQualityTxt);
        // As with photo quality, video mode selects the front-camera preference.
        int videoQuality = cameraParams.isVideoMode() ? PreferenceStore.getVideoQualityFront(Setting.this)
                : PreferenceStore.getVideoQuality(Setting.this);
        if (AppConfig.getInstance().isShowResolution()) {
            // The first flag is false only when the config offers video face tracking and the user
            // has not chosen it; in every other case it is true. The second flag is the software
            // face-tracking choice. The stored quality then picks a size, walking toward higher
            // indexes past empty entries.
            List<Size> sizes = cameraParams.getSizes((AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this) ? false : true), CameraView.isSwFaceTrackingChoice(this));
            Size resolution = pickAdjacentOption(sizes, 0, 1, 2, videoQuality, true);
            videoQualityText.setText(formatResolution(resolution));
        } else {
            // With face tracking offered and chosen, only two labels are possible: Low when
            // software tracking is chosen or the quality is 2, and Medium otherwise. Without it,
            // -1 to 2 map to Highest, High, Medium and Low.
            if (AppConfig.getInstance().isVideoFaceTrackingChoice() && PreferenceStore.isChoiceVideoFaceTracking(this)) {
                videoQualityText.setText((CameraView.isSwFaceTrackingChoice(this) || videoQuality == 2) ? getString(R.string.Low) : getString(R.string.Medium));
            } else {
                if (videoQuality == -1) {
                    videoQualityText.setText(getString(R.string.Highest));
                } else if (videoQuality == 0) {
                    videoQualityText.setText(getString(R.string.High));
                } else if (videoQuality == 1) {
                    videoQualityText.setText(getString(R.string.Medium));
                } else if (videoQuality == 2) {
                    videoQualityText.setText(getString(R.string.Low));
                }
            }
        }
        videoQualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(1);
            }
        });
    }

    protected void bindManualMode() {
        // 手動模式
        final View manualView = findViewById(R.id.ll_manual);
        if (manualView != null) {
            // The row is shown only when the config enables both manual mode and its setting. The
            // click handler reads ManualPrefs each time instead of caching the state, so the
            // switch follows the stored value.
            if (AppConfig.getInstance().isManualEnable() && AppConfig.getInstance().isManualSetting()) {
                manualView.setVisibility(View.VISIBLE);
                final ImageView manualImage = (ImageView) manualView.findViewById(R.id.iv_manual);
                setSwitchImage(ManualPrefs.isSwitchEnabled(Setting.this), manualImage);
                manualImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean manualOn = !ManualPrefs.isSwitchEnabled(Setting.this);
                        setSwitchImage(manualOn, manualImage);
                        ManualPrefs.setSwitchEnabled(Setting.this, manualOn);
                    }
                });
            } else {
                manualView.setVisibility(View.GONE);
            }
        }
    }

    protected void bindTrackingSpeed() {
        final LinearLayout trackingSpeedLayout = findViewById(R.id.ll_tracking_speed);
        if (trackingSpeedLayout != null) {
            if (AppConfig.getInstance().isTrackingSpeedCustom() && AppConfig.getInstance().isSettingTrackingSpeedCustom()){
                TextView speedText = findViewById(R.id.tvSpeedTracking);
                int speed = PreferenceStore.getTrackingSpeed(this);
                ArrayList<Integer> speedList = AppConfig.getInstance().getTrackingSpeedList();
                int listSize = speedList.size();
                // A stored speed missing from the configured list is replaced by the configured
                // default before it is labelled.
                if (!speedList.contains(speed)) {
                    speed = AppConfig.getInstance().getDefTrackingSpeed();
                }
                String speedStr = "";
                // 0 is High and values other than 0 and 1 are Low. For 1 the label depends on the
                // list: with two entries it is Low when the list also holds 0, and High otherwise.
                // Example: list [0,1] with stored 1 shows Low, list [1,2] with stored 1 shows
                // High, and a three-entry list shows Medium.
                if (speed == 0) {
                    speedStr = getString(R.string.gw_tracking_speed_high);
                } else if (speed == 1) {
                    if (listSize == 2) {
                        speedStr = speedList.contains(0) ? getString(R.string.gw_tracking_speed_low) : getString(R.string.gw_tracking_speed_high);
                    } else {
                        speedStr = getString(R.string.gw_tracking_speed_medium);
                    }
                } else {
                    speedStr = getString(R.string.gw_tracking_speed_low);
                }
                speedText.setText(speedStr);
                trackingSpeedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(8);
                    }
                });
                trackingSpeedLayout.setVisibility(View.VISIBLE);
            } else {
                trackingSpeedLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void bindFaceSpeed() {
        // 自拍倒數
        LinearLayout speedFaceLayout = findViewById(R.id.speedFaceLinLay);
        TextView speedFaceText = findViewById(R.id.speedFaceTxt);
        int countDownSecFace = PreferenceStore.getCountDownSecFace(Setting.this);
        // Countdown seconds 2, 3 and 5 map to Fast, Normal and Slow. Any other stored value leaves
        // the text unchanged.
        if (countDownSecFace == 2) {
            speedFaceText.setText(getString(R.string.Fast));
        } else if (countDownSecFace == 3) {
            speedFaceText.setText(getString(R.string.Normal));
        } else if (countDownSecFace == 5) {
            speedFaceText.setText(getString(R.string.Slow));
        }
        speedFaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(2);
            }
        });
    }

    protected void bindRemoteSpeed() {
        // 遠端倒數
        LinearLayout speedRemoteLayout = findViewById(R.id.speedRemoteLinLay);
        TextView speedRemoteText = findViewById(R.id.speedRemoteTxt);
        int countDownSecRemote = PreferenceStore.getCountDownSecRemote(Setting.this);
        // 0 seconds reads Immediately, and 1 to 5 read as that number followed by the Second
        // string. Other values leave the text unchanged.
        if (countDownSecRemote == 0) {
            speedRemoteText.setText(getString(R.string.Immediately));
        } else if (countDownSecRemote == 1) {
            speedRemoteText.setText("1 " + getString(R.string.Second));
        } else if (countDownSecRemote == 2) {
            speedRemoteText.setText("2 " + getString(R.string.Second));
        } else if (countDownSecRemote == 3) {
            speedRemoteText.setText("3 " + getString(R.string.Second));
        } else if (countDownSecRemote == 4) {
            speedRemoteText.setText("4 " + getString(R.string.Second));
        } else if (countDownSecRemote == 5) {
            speedRemoteText.setText("5 " + getString(R.string.Second));
        }
        speedRemoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(3);
            }
        });
    }

    protected void bindExposure() {
        // 曝光補償
        LinearLayout exposureLayout = findViewById(R.id.exposureLinLay);
        boolean isManualEnable = AppConfig.getInstance().isManualEnable();
        // When the config enables manual mode, the exposure row gets no value and no listener and
        // is hidden below. Otherwise it shows the stored EV step from -2 to +2.
        if (!isManualEnable) {
            TextView exposureText = findViewById(R.id.exposureValueTxt);
            int exposureValue = PreferenceStore.getExposureValue(this);
            if (exposureValue == -2) {
                exposureText.setText("EV -2");
            } else if (exposureValue == -1) {
                exposureText.setText("EV -1");
            } else if (exposureValue == 0) {
                exposureText.setText("EV 0");
            } else if (exposureValue == 1) {
                exposureText.setText("EV +1");
            } else if (exposureValue == 2) {
                exposureText.setText("EV +2");
            }
            exposureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(6);
                }
            });
        }
        exposureLayout.setVisibility(isManualEnable ? View.GONE : View.VISIBLE);
    }

    protected void bindVideoFaceTracking() {
        final View faceTrackingView = findViewById(R.id.video_face_tracking);
        if (faceTrackingView != null) {
            if (AppConfig.getInstance().isVideoFaceTrackingChoice()) {
                faceTrackingView.setVisibility(View.VISIBLE);
                TextView tv = faceTrackingView.findViewById(R.id.tv_video_face_tracking);
                // The title uses the height of the first non-null size in the list for the current
                // face-tracking choice, starting at index 0. For example, a 1280×720 entry adds
                // "(720P)".
                Size size = pickNextOption(cameraParams.getSizes(PreferenceStore.isChoiceVideoFaceTracking(this), CameraView.isSwFaceTrackingChoice(this)), 1, 2, 0, true);
                tv.setText(getString(R.string.gw_video_face_tracking) + "(" + size.getHeight() + "P)");
                final ImageView iv = faceTrackingView.findViewById(R.id.iv_video_face_tracking);
                setSwitchImage(PreferenceStore.isChoiceVideoFaceTracking(this), iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state comes from the stored preference, not from the image, and
                        // is saved before the rows are rebound.
                        boolean faceTrackingOn = !PreferenceStore.isChoiceVideoFaceTracking(Setting.this);
                        setSwitchImage(faceTrackingOn, iv);
                        PreferenceStore.setChoiceVideoFaceTracking(Setting.this, faceTrackingOn);
                        // The video size list and labels depend on the face-tracking choice, so
                        // the video row is rebound. This row is rebound too, so its title height
                        // follows the new list.
                        bindVideoQuality();
                        bindVideoFaceTracking();
                    }
                });
            } else {
                faceTrackingView.setVisibility(View.GONE);
            }
        }
    }

    protected void bindFaceMode() {
        // 人臉辨識方式
        LinearLayout faceModeLayout = (LinearLayout) findViewById(R.id.faceModeLinLay);
        if (faceModeLayout != null) {
            if (AppConfig.getInstance().isFaceModeChoice()) {
                TextView faceModeText = faceModeLayout.findViewById(R.id.faceModeValueTxt);
                // The label reflects CameraView's software-or-hardware face-tracking choice.
                // Changing it goes through detail type 7.
                faceModeText.setText((CameraView.isSwFaceTrackingChoice(this) ? R.string.gw_face_mode_software : R.string.gw_face_mode_hardware));
                faceModeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(7);
                    }
                });
            } else {
                faceModeLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void bindSound() {
        // 快門聲音
        final ImageView soundImage = (ImageView) findViewById(R.id.iv_sound);
        soundOn = PreferenceStore.getShutterSound(Setting.this);
        setSwitchImage(soundOn, soundImage);
        soundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vID = v.getId();
                if (vID == R.id.iv_sound) {
                    // The cached field is flipped, then the image is updated, the preference is
                    // saved and the change is logged together with the dock client.
                    soundOn = !soundOn;
                    setSwitchImage(soundOn, (ImageView) v);
                    PreferenceStore.setShutterSound(Setting.this, soundOn);

                    GaTracker.getInstance().logShutter(
                            BluetoothManager2.getInstance().getDockClient(Setting.this), soundOn);
                }
            }
        });
    }

    protected void bindFaceFrame() {
        // 人臉框
        View faceFrameLayout = findViewById(R.id.llFaceFrame);
        if (faceFrameLayout != null) {
            // The config flag only controls visibility. The switch state itself is read from
            // PreferenceStore on each click.
            boolean faceFrameOn = AppConfig.getInstance().isSettingFaceFrame();
            if (!faceFrameOn) {
                faceFrameLayout.setVisibility(View.GONE);
            } else {
                final ImageView faceFrameImage = (ImageView) faceFrameLayout.findViewById(R.id.iv_face_frame);
                setSwitchImage(PreferenceStore.isFaceFrame(Setting.this), faceFrameImage);
                faceFrameImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean on = !PreferenceStore.isFaceFrame(Setting.this);
                        setSwitchImage(on, (ImageView) v);
                        PreferenceStore.setFaceFrame(Setting.this, on);

                        GaTracker.getInstance().logFaceFrame(
                                BluetoothManager2.getInstance().getDockClient(Setting.this), on);
                    }
                });
            }
        }
    }

    /**
     * Copy of the Bluetooth headset preference. bindBtHeadset reloads it, and the headset click
     * listener flips it.
     */
    private boolean btHeadsetOn;
    protected void bindBtHeadset() {
        // 藍芽耳機
        LinearLayout ll = (LinearLayout) findViewById(R.id.llBtHeadset);
        if (ll != null) {
            boolean headsetSupported = AppConfig.getInstance().isSupportBlueHeadset();
            if (!headsetSupported) {
                ll.setVisibility(View.GONE);
            } else {
                final ImageView iv = (ImageView) findViewById(R.id.ivBtHeadset);
                btHeadsetOn = PreferenceStore.isBluetoothHeadset(Setting.this);
                setSwitchImage(btHeadsetOn, iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching the headset on starts SCO and switching it off stops it.
                        btHeadsetOn = !btHeadsetOn;
                        // The new state is stored before SCO is started or stopped, so the
                        // preference is updated even if that call fails.
                        PreferenceStore.setBluetoothHeadset(Setting.this, btHeadsetOn);
                        if (btHeadsetOn) {
                            BluetoothScoManager.getInstance().startSco();
                        } else {
                            BluetoothScoManager.getInstance().stopSco();
                        }
                        // The image is updated only after the SCO call returns.
                        setSwitchImage(btHeadsetOn, iv);

                        GaTracker.getInstance().logBluetoothHeadset(
                                BluetoothManager2.getInstance().getDockClient(Setting.this), btHeadsetOn);
                    }
                });
            }
        }
    }

    protected void bindFaceTrackingRatio() {
        // 追臉框寬度比例
        View faceTrackingRatio = findViewById(R.id.viewFaceTrackingFameSizeRatio);
        if (faceTrackingRatio != null) {
            // The row is visible and clickable only when the config allows custom ratios, and
            // clicking opens detail type 9.
            if (AppConfig.getInstance().isFaceTrackingFrameSizeRatioCustom()) {
                faceTrackingRatio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(9);
                    }
                });
                TextView tvFaceTrackingRatio = faceTrackingRatio.findViewById(R.id.tvFaceTrackingFrameSizeRatio);
                if (tvFaceTrackingRatio != null) {
                    // The stored ratio is shown with exactly two decimals, e.g. 0.5 as "0.50" and
                    // 0.333 as "0.33".
                    DecimalFormat df = new DecimalFormat("0.00");
                    double rFrame = PreferenceStore.getFaceTrackingFrameSizeRatio(this);
                    tvFaceTrackingRatio.setText(df.format(rFrame));
                }
                faceTrackingRatio.setVisibility(View.VISIBLE);
            } else {
                faceTrackingRatio.setVisibility(View.GONE);
            }
        }
    }

    protected void bindFaceTrackingCustom() {
        // 追臉自訂設定
        View faceTrackingCustom = findViewById(R.id.llFaceTrackingCustom);
        if (faceTrackingCustom != null) {
            // Instead of opening a detail screen, clicking this row finishes the activity with
            // result code 100. What happens next is up to the activity that started it.
            if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
                faceTrackingCustom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(100);
                        finish();
                    }
                });
                faceTrackingCustom.setVisibility(View.VISIBLE);
            } else {
                faceTrackingCustom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The no-title feature must be requested before setContentView, or Android throws. Rows are
     * not bound here; onResume binds them once cameraParams has been read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allproj_fiebot_setting);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.this.finish();
            }
        });

        // Can be null if the launching intent carries no CameraParams extra. The bind methods that
        // read sizes or video mode rely on it being present.
        cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replaces the inflated settings layout with an empty view once the activity is destroyed.
        setContentView(new View(Setting.this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding on every resume picks up values saved by SettingDetail while this screen was
        // in the background.
        refreshAllItems();
    }

    protected void bindNavigation() {
        View naviItem = findViewById(R.id.navigation);
        if(naviItem != null) {
            if (!AppConfig.getInstance().isSettingNavigation()) {
                naviItem.setVisibility(View.GONE);
            } else {
                naviItem.setVisibility(View.VISIBLE);
                // The product type is read once, when the row is bound, and the click handler uses
                // that value.
                final String deviceType = DeviceSettings.getChoiceProduct(Setting.this);
                naviItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = null ;
                        String url = "";
                        // Some product types map to a web guide page. Any other type leaves url
                        // empty.
                        if(deviceType.equals("Fiebot")) {
                            url = "http://www.dock-guide.example/m/dockAppGuide/guide_main.html" ;
                        } else if(deviceType.equals("Genie_Ading") || deviceType.equals("Genie_QinAiPai")){
                            url = "http://www.dock-guide.example/m/dockAppGuide/guide_alt1.html" ;
                        } else if(deviceType.equals("A-Fu") || deviceType.equals("A-Fu")){
                            url = "http://www.dock-guide.example/m/dockAppGuide/guide_alt2.html" ;
                        }

                        if(!TextUtils.isEmpty(url)) {
                            uri = Uri.parse(url);
                        }

                        // With no web page for the product type, the in-app Guide screen opens
                        // instead, with the local class name passed as the "From" extra.
                        if(uri == null) {
                            //open guide
                            Intent gotoGuide = new Intent(Setting.this, Guide.class);
                            gotoGuide.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            gotoGuide.putExtra("From", Setting.this.getLocalClassName());
                            startActivity(gotoGuide);
                            // 去掉 activity 切換動畫
                            Setting.this.overridePendingTransition(0, 0);
                        } else {
                            //open user guide url
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    protected void bindVersion() {
        // 版本資訊
        LinearLayout versionLayout = (LinearLayout) findViewById(R.id.versionLinLay);
        if (versionLayout != null) {
            // The version row is hidden unless both the config and VersionChecker allow version
            // checks. Only then does clicking start checkUpdate.
            if (!AppConfig.getInstance().isSettingCheckVersion() || !VersionChecker.getInstance().isVersionCheckOpen()) {
                versionLayout.setVisibility(View.GONE);
            } else {
                versionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkUpdate();
                    }
                });
            }
        }

        // The app's version name is shown even when the version row is hidden. If the package
        // lookup fails, only a stack trace is printed and the text stays unchanged.
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        if (tvVersion != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tvVersion.setText(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The progress indicator is shown on the UI thread, then fetchVersionInfo runs on a new thread
     * so the screen keeps responding. The result goes back through runOnUiThread, which dismisses
     * progress first. It then shows the update dialog on success, or a short toast when
     * VersionChecker has a non-empty error message; with no message, nothing is shown.
     */
    protected void checkUpdate() {
        WFApp.getInstance().showProgress(this, "", "", false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = VersionChecker.getInstance().fetchVersionInfo(Setting.this);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        if (success) {
                            VersionChecker.getInstance().showUpdateDialog();
                        } else {
                            String errMsg = VersionChecker.getInstance().getErrorMessage();
                            if (!TextUtils.isEmpty(errMsg)) {
                                Toast.makeText(Setting.this, errMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            }
        }).start();
    }

}
