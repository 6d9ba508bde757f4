package com.torrodor.integration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.ObjectTracker;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.GaTracker;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.LoadingDialog;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.gui.CreateRestreamLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.LiveCameraParams;
import com.torrodor.live.LiveComment;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.RatioPanel;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import com.galnovio.wonderfiedock.model.DockManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Camera screen activity. It wires the on-screen buttons, the one overlay panel that several menus
 * share, the live broadcast launchers and dock/remote connection through bleDevice.
 */
public class Main extends CustomActivity implements ToggleListener {
	private RelativeLayout overlayLayout;
	private RelativeLayout bottomLayout;
	private VerticalSeekBar zoomSeekBar;
	RelativeLayout overlayLayout2;
	private FrameLayout overlayFrame;
	private FrameLayout connectLayout;
	private ImageView flashIcon;
	private int captureMode;

	TextView countdownText;
	private FaceView faceView;
	private ObjectTrackView objectTrackView;
	private FaceSurfaceView faceSurfaceView;
	private ImageDisplayer imageLoader;

	private boolean faceTrackingEnabled;
	private View extraControl;
	private RatioPanel manualController;
	private ImageView broadcastLiveButton;
	private ViewGroup cameraContainer;
	private ImageView liveFaceTrackIcon;
	private ImageView helpIcon;
	private ImageView liveMirrorIcon;
	private RelativeLayout bottomBar2;
	DockRemoteManager bleDevice;

	CameraControl cameraController2;

	private ProgressDialog progressDialog;
	PanoramaRecorder panoramaController;
	private SoundPlayer cameraMonitor;
	private DialogHelper closerTipDialog;
	private LoadingDialog captureTask;

	private long lastTimestamp;

	private FocusController acoustoOpticalHelper;
	int lastRequestCode;

	private long lastTapTime;
	private long deviceScanTime;
	DeviceListPanel deviceManager;
	private BleScanner bleScanner;
	private ExposureController cameraModeHelper;
	private long frameTime;
	private Thread workerThread;
	private TextView liveStatusText;
	private TextView broadcastTimeText;
	private ImageView flashIcon2;
	private ListView commentList;
	private CommentAdapter commentAdapter;
	private boolean exposureLocked;
	CameraView cameraView;
	private ViewGroup leftBar;
	private ImageView flashIcon3;
	private ImageView flashButton2;
	private int thumbSize = 0;
	private ImageView thumbnailView;
	private ImageView faceIcon;
	private ImageView backButton;
	private ImageView frontButton;
	private View dividerView;
	private ViewGroup menuContainer;
	private ImageView bleButton;
	ImageView cameraButton;
	private ImageView focusIcon;
	private ImageView videoButton;
	private ImageView effectButton;
	private View bottomPanel2;
	private ImageView bigButton;
	private View cropView;
	private View bottomRatioBar;
	private View blurView;
	private View boundView;
	private RotateLayout centerRotateLayout;
	private RotateLayout flashRotate;

	private int cameraFacing = 1;
	Handler delayHandler = new Handler();
	private int baseRotation = 0;
	private OrientationEventListener orientationListener = null;
	private int orientation = 0;
	private int dialogOrientation = 0;

	private View pendingView = null;
	View activeView = null;
	RotateDialog connectDialogHolder = null;
	private RotateDialog confirmDialog = null;
	private RotateDialog bleDialog = null;
	private RotateDialog beautyFilter = null;
	private RotateDialog colorFilter = null;
	private RotateDialog effectPanel6 = null;
	private RotateDialog effectPanel7 = null;

	boolean fullscreen = false;

	Timer pollTimer = new Timer(true);
	private List<LiveComment> liveItems = new ArrayList<LiveComment>();
	private boolean bleConnectedFlag = false;
	private long minActionIntervalMs = 1000;

	private boolean frontModeFlag = false;
	private boolean destroyedFlag = false;

	// Shows the zoom bar and hides it again once it has been left alone for three seconds
	private void showSeekBarTemporarily() {
		if (!AppConfig.getInstance().isZoomBarDisabled()) {
			if (zoomSeekBar != null && cameraView.isZoomSupported()) {
				// Each call moves the hide deadline forward. A worker thread that is already
				// running sees the new time and keeps waiting, so no second thread is started.
				frameTime = System.currentTimeMillis();
				zoomSeekBar.setVisibility(View.VISIBLE);
				if (workerThread == null) {
					workerThread = new Thread(new Runnable() {
						public void run() {
							// The loop polls once a second, so the bar hides between 3 and 4
							// seconds after the last call. Example: calls at 0 s and 2.5 s. The
							// checks at 1, 2, 3, 4 and 5 s find less than 3 s elapsed, the check
							// at 6 s finds 3.5 s, and the bar hides then.
							while ((System.currentTimeMillis() - frameTime) < 3000) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Cleared before posting the hide, so a call that arrives after the
							// loop has ended starts a fresh thread instead of being lost.
							workerThread = null;
							if (!isFinishing()) {
								// Visibility must be changed on the UI thread. delayHandler is
								// created with the activity, so posting to it runs the hide there.
								delayHandler.post(new Runnable() {
									public void run() {
										zoomSeekBar.setVisibility(View.GONE);
									}
								});
							}
						}
					});
					workerThread.start();
				}
			}
		}
	}

	final void pauseCameraViews() {
		cameraModeHelper.hide();
		if (cameraView != null) {
			// Face overlays are cleared right after this call so that faces found on the previous
			// camera are not drawn over the new preview.
			cameraView.switchCamera();
		}
		if (faceView != null) {
			faceView.clearFaceState();
		}
		if (faceSurfaceView != null) {
			faceSurfaceView.clearFaces();
		}
	}

	// The mirror setting is kept separately for the front and the back camera
	private boolean getModeFlag() {
		return isFrontCamera() ? frontModeFlag : destroyedFlag;
	}

	private void toggleModeFlag() {
		if (isFrontCamera()) {
			frontModeFlag = !frontModeFlag;
		} else {
			destroyedFlag = !destroyedFlag;
		}
		// Logged after the toggle, so the event carries the new mirror value for the camera now in
		// use.
		GaTracker.getInstance().logMirrorCamera(bleDevice.getDockConnection(), isFrontCamera(), getModeFlag());
		refreshMirrorView();
	}

	private void releaseCaptureTask() {
		if (captureTask != null) {
			captureTask.dismiss();
			captureTask = null;
		}
	}

	private void initRemoteCaptureText() {
		countdownText = (TextView) findViewById(R.c.remoteCaptureTxt);
		PrefUtils.applyTextStyle(countdownText);
	}

	private void initLeftLayout() {
		leftBar = (ViewGroup) findViewById(R.c.leftLinLay);
		// thumbSize must already hold the side bar width here. It starts at 0, which would
		// collapse the bar.
		leftBar.getLayoutParams().width = thumbSize;
	}

	private void initRightLayout() {
		menuContainer = (ViewGroup) findViewById(R.c.rightLinLay);
		menuContainer.getLayoutParams().width = thumbSize;
	}

	private void initRatioBars() {
		cropView = findViewById(R.c.ratio_topbar);
		bottomRatioBar = findViewById(R.c.ratio_bottombar);
		blurView = findViewById(R.c.ratio_leftbar);
		boundView = findViewById(R.c.ratio_rightbar);
	}

	private void initButtons() {
		flashIcon3 = (ImageView) this.findViewById(R.c.iv_switch_camera);
		flashButton2 = (ImageView) this.findViewById(R.c.iv_flashLight);
		thumbnailView = (ImageView) this.findViewById(R.c.iv_photo_thumb);
		dividerView = (View) this.findViewById(R.c.viewPhotoGallery);
		bleButton = (ImageView) this.findViewById(R.c.iv_connect_ble);
		cameraButton = (ImageView) this.findViewById(R.c.iv_camera);
		bigButton = (ImageView) this.findViewById(R.c.iv_camera_capture);
		frontButton = (ImageView) this.findViewById(R.c.ivMirror);
		focusIcon = (ImageView) this.findViewById(R.c.iv_fun);
		videoButton = (ImageView) this.findViewById(R.c.iv_video);
		effectButton = (ImageView) this.findViewById(R.c.iv_setting);
		this.bottomPanel2 = (View) this.findViewById(R.c.viewManual);
		View appView = (View) this.findViewById(R.c.iv_app);
		faceIcon = (ImageView) this.findViewById(R.c.iv_photoRatio);

		AppConfig config = AppConfig.getInstance();
		if (config.isBetaOptionEnabled()) {
			backButton = (ImageView) this.findViewById(R.c.ivBetaOption);
			this.setViewVisibility(backButton, View.VISIBLE);
		} else {
			this.setViewVisibilityById(R.c.ivBetaOption, View.GONE);
		}

		// backButton and broadcastLiveButton stay null when their features are off. They are still
		// passed to setClickListeners below.
		List<String> liveList = config.getLivePlatforms();
		if (!config.isBroadcastLiveEnabled() || liveList.size() <= 0) {
			this.setViewVisibilityById(R.c.flBroadcastLive, View.GONE);
		} else {
			broadcastLiveButton = (ImageView) this.findViewById(R.c.ivBroadcastLive);
		}

		View funView = this.focusIcon;
		// When the fun icon sits inside its own wrapper instead of directly in a side bar, the
		// wrapper is hidden, so no empty slot is left behind.
		if (this.focusIcon.getParent() != menuContainer && this.focusIcon.getParent() != leftBar) {
			funView = ((ViewGroup) this.focusIcon.getParent());
		}

		setViewVisibility(funView, (config.isFunEnabled(this)) ? View.VISIBLE : View.GONE);

		loadFlashMode();
		loadGalleryThumbnail();

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Any control tap first cancels a running panorama.
				dismissPanorama();
				int id = view.getId();
				if (id == R.c.iv_switch_camera) {
					pauseCameraViews();
					stopRecording(true);
					GaTracker.getInstance().logSwitchCamera(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
				} else if (id == R.c.iv_flashLight) {
					toggleFlashLight();
				} else if (id == R.c.iv_photo_thumb || id == R.c.viewPhotoGallery) {
					openSettings();
				} else if (id == R.c.iv_camera_capture) {
					startCountdown(10);
					GaTracker.getInstance().logCapture(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
				} else {
					// Buttons other than switch camera, flash, gallery and capture first close the
					// shared overlay panel and reset face and object tracking. Then they act.
					overlayLayout2.removeAllViews();
					hideControls2();
					resetFaceTracking();
					ObjectTracker.getInstance().reset();
					if (id == R.c.iv_camera) {
						toggleFaceTracking();
						// Still selected after the toggle means the face tracking panel has just
						// been opened.
						if (cameraButton.isSelected()) {
							onCameraAction(lastRequestCode);
						}
						GaTracker.getInstance().logFaceTracking(bleDevice.getDockConnection(), cameraButton.isSelected());
					} else if (id == R.c.iv_fun) {
						toggleFunPanel();
					} else if (id == R.c.iv_video) {
						switchCaptureMode();
					} else if (id == R.c.iv_connect_ble) {
						connectDevice();
					} else if (id == R.c.iv_setting) {
						setupCameraControls();
					} else if (id == R.c.viewManual) {
						toggleLayoutMode();
						manualController.toggleManualPanel();
					} else if (id == R.c.iv_app) {
						openOtherApp();
					} else if (id == R.c.iv_photoRatio) {
						if (AppConfig.getInstance().isEnablePhotoScale()) {
							faceIcon.setSelected(!faceIcon.isSelected());
							manualController.toggleRatioPanel();
							applyOffState();
							setViewSelected(bottomPanel2, false);
						}
					} else if (id == R.c.ivBetaOption) {
						toggleBetaPanel();
						GaTracker.getInstance().logBetaOption(bleDevice.getDockConnection());
					} else if (id == R.c.ivBroadcastLive) {
						toggleLiveMenu();
					} else if (id == R.c.ivMirror) {
						toggleModeFlag();
					}
				}
			}
		};
		setClickListeners(clickListener, new View[] { bleButton, cameraButton, bigButton, focusIcon, videoButton,
				effectButton, flashIcon3, flashButton2, thumbnailView, dividerView, frontButton, appView, faceIcon,
				backButton, broadcastLiveButton });
		if (bottomPanel2 != null) {
			if (AppConfig.getInstance().isManualEnabled()) {
				bottomPanel2.setVisibility(View.VISIBLE);
				bottomPanel2.setOnClickListener(clickListener);
			} else {
				bottomPanel2.setVisibility(View.GONE);
			}
		}
	}

	private void toggleLiveMenu() {
		List<String> liveList = AppConfig.getInstance().getLivePlatforms();
		// With no platform configured, tapping the live button goes straight to the custom stream
		// setup.
		if (liveList.size() == 0) {
			startCustomLive();
		} else {
			// overlayLayout2 is shared by several menus, and its tag names the one showing. It
			// opens the live menu when the panel is hidden or holds another menu. Otherwise it
			// closes the panel, and that includes a visible panel with no tag.
			if ((overlayLayout2.getVisibility() == View.GONE)
					|| (((overlayLayout2.getTag() != null) && !overlayLayout2.getTag().equals("Live")))) {
				overlayLayout2.setVisibility(View.VISIBLE);
				initLiveMenu();
				broadcastLiveButton.setSelected(true);
				overlayLayout2.setTag("Live");
			} else {
				overlayLayout2.setVisibility(View.GONE);
				overlayLayout2.setTag(null);
			}
		}
	}

	private void initLiveMenu() {
		// Inflated with attachToRoot false, so container is not in the window yet. The
		// activity-level lookups below depend on attachAlertView having placed it there.
		View container = LayoutInflater.from(this).inflate(R.d.allproj_fiebot_smartlive, overlayLayout2, false);
		List<String> liveList = AppConfig.getInstance().getLivePlatforms();

		rotateChildViewById(R.c.iv_live_fb, liveList.contains("facebook") ? View.VISIBLE : View.GONE, container);
		rotateChildViewById(R.c.iv_live_yt, liveList.contains("youtube") ? View.VISIBLE : View.GONE, container);
		rotateChildViewById(R.c.iv_live_custom, liveList.contains("custom") ? View.VISIBLE : View.GONE, container);
		rotateChildViewById(R.c.iv_live_restream, liveList.contains("restream") ? View.VISIBLE : View.GONE, container);

		attachAlertView(broadcastLiveButton, container);
		View.OnClickListener liveClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.c.iv_live_fb) {
					startFacebookLive();
				} else if (id == R.c.iv_live_yt) {
					startYoutubeLive();
				} else if (id == R.c.iv_live_custom) {
					startCustomLive();
				} else if (id == R.c.iv_live_restream) {
					startRestreamLive();
				}
			}
		};

		findViewById(R.c.iv_live_fb).setOnClickListener(liveClickListener);
		findViewById(R.c.iv_live_yt).setOnClickListener(liveClickListener);
		findViewById(R.c.iv_live_custom).setOnClickListener(liveClickListener);
		findViewById(R.c.iv_live_restream).setOnClickListener(liveClickListener);

		// Icons are rotated to the device orientation only while face tracking is off.
		if (!faceTrackingEnabled) {
			rotateViewById(R.c.iv_live_fb, orientation);
			rotateViewById(R.c.iv_live_yt, orientation);
			rotateViewById(R.c.iv_live_custom, orientation);
			rotateViewById(R.c.iv_live_restream, orientation);
		}
	}

	private void startFacebookLive() {
		// The Facebook flow requires bleConnectedFlag. Without it only a notice dialog is shown.
		if (!bleConnectedFlag) {
			showFacebookNoticeDialog();
		} else {
			if (cameraView != null) {
				// The preview camera is released before the live activity starts. Each flow uses
				// its own request code (101 to 104), so the returning result can be told apart.
				cameraView.releaseCamera();
			}
			Intent intent = new Intent(Main.this, BroadcastLiveActivity.class);
			intent.putExtra(CameraParams.class.getCanonicalName(), cameraView.getCameraParams());
			startActivityForResult(intent, 101);
			overridePendingTransition(0, 0);
		}
	}

	private void startYoutubeLive() {
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateYtLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontModeFlag).setStabilization(destroyedFlag)));
		startActivityForResult(intent, 102);
		overridePendingTransition(0, 0);
	}

	private void startCustomLive() {
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateCustomLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontModeFlag).setStabilization(destroyedFlag)));
		startActivityForResult(intent, 103);
		overridePendingTransition(0, 0);
	}

	private void startRestreamLive() {
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateRestreamLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontModeFlag).setStabilization(destroyedFlag)));
		startActivityForResult(intent, 104);
		overridePendingTransition(0, 0);
	}

	final void hideControls2() {
		disableViews(new View[] { bleButton, cameraButton, focusIcon, videoButton, effectButton, backButton,
				broadcastLiveButton, extraControl });
	}

	private void initCenterLayout() {
		centerRotateLayout = (RotateLayout) this.findViewById(R.c.rotateLayoutCenter);
		RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) centerRotateLayout.getLayoutParams();
		cparams.setMargins(thumbSize, 0, thumbSize, 0);
		overlayLayout = (RelativeLayout) centerRotateLayout.findViewById(R.c.rlCenter);
	}

	private void initOuterLayout() {
		flashRotate = (RotateLayout) this.findViewById(R.c.rotateLayoutOuter);
		bottomLayout = (RelativeLayout) flashRotate.findViewById(R.c.rlOuter);
	}

	final void updateFaceButtons() {
		// A missing connection counts as disconnected, the same as a connection that is not
		// connected. Disconnecting also cancels any running panorama.
		if ((bleDevice.getDockConnection() == null) || !bleDevice.getDockConnection().connected) {
			if (bleButton != null) {
				bleButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}
			if (helpIcon != null) {
				helpIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}
			dismissPanorama();
		} else {
			if (bleButton != null) {
				bleButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}
			if (helpIcon != null) {
				helpIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}
			if (faceView != null) {
				// On connection the biaxial setting is pushed to every tracking view that exists.
				faceView.setBiaxial(isTrackingEnabled());
			}
			if (faceSurfaceView != null) {
				faceSurfaceView.setBiaxial(isTrackingEnabled());
			}
			if (objectTrackView != null) {
				objectTrackView.setBiaxial(isTrackingEnabled());
			}
		}
	}

	private void initConnectLayout() {
		connectLayout = (FrameLayout) this.findViewById(R.c.connectLay);
	}

	private void connectDevice() {
		if (AppConfig.getInstance().isDevicePanelEnabled()) {
			// The panel is built once and reused on later taps.
			if (deviceManager == null) {
				deviceManager = new DeviceListPanel(this, connectLayout, bleDevice);
				deviceManager.setListener(new DeviceListPanel.DeviceListener() {

					@Override
					public void onRemoteSelected(UpdateMessage message) {
						// Taps within minActionIntervalMs (1000 ms) of the last remote selection
						// are ignored. Dock selection keeps its own timestamp, so one does not
						// block the other.
						if ((System.currentTimeMillis() - deviceScanTime) > minActionIntervalMs) {
							deviceScanTime = System.currentTimeMillis();
							// Nothing happens if Bluetooth can't be initialised, or if the chosen
							// remote is already connected and is the saved one. Scanning stops
							// before connecting.
							if (bleDevice.initBluetooth() && (!bleDevice.isRemoteConnected()
									|| !PrefUtils.isSelectRemoteAddress(Main.this, message.getMessage()))) {
								stopBluetoothScan();
								stopDeviceScan();
								bleDevice.connectRemote(message, new DockRemoteManager.SelectListener() {
									@Override
									public void onSelected(boolean success) {
										// The callback arrives later, so the panel is checked
										// again before refreshing. The list is also refreshed at
										// once below, with the chosen address recorded.
										if (deviceManager != null) {
											deviceManager.notifyDataChanged();
										}
									}
								});
								deviceManager.setRemoteAddress(message.getMessage());
								deviceManager.notifyDataChanged();
							}
						}
					}

					@Override
					public void onDockSelected(UpdateMessage message) {
						if ((System.currentTimeMillis() - lastTapTime) > minActionIntervalMs) {
							lastTapTime = System.currentTimeMillis();
							if (bleDevice.initBluetooth() && (!bleDevice.isDockConnected()
									|| !PrefUtils.isSelectDockAddress(Main.this, message.getMessage()))) {
								stopBluetoothScan();
								stopDeviceScan();
								bleDevice.connectDock(message, new DockRemoteManager.SelectListener() {
									@Override
									public void onSelected(boolean success) {
										if (deviceManager != null) {
											deviceManager.notifyDataChanged();
										}
									}
								});
								deviceManager.setDockAddress(message.getMessage());
								deviceManager.notifyDataChanged();
							}
						}
					}

					@Override
					public void onRefresh() {
						startBleScan(true);
					}

					@Override
					public void onDismiss() {
						stopDeviceScan();
					}
				});
			}
			deviceManager.show();
			deviceManager.rotateIndicator(orientation);
			startBleScan2(true);
		} else {
			// Without the device panel, the camera is released and a separate connect screen
			// opens, marked as started from Main.
			cameraView.releaseCamera();
			Intent intent = new Intent(Main.this, DockManager.getInstance().getConnectClass());
			intent.putExtra("From", "Main");
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	private void stopDeviceScan() {
		if (bleScanner != null) {
			bleScanner.stop();
		}
		if (deviceManager != null) {
			deviceManager.updateEmptyView();
		}
	}

	private void showBluetoothDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter adapter = manager.getAdapter();
					// Enabling the adapter finishes asynchronously. The toast at 1.5 s and the
					// scan at 3.5 s give the adapter time to come up before scanning.
					adapter.enable();
					delayHandler.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(Main.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
						}
					}, 1500);
					delayHandler.postDelayed(new Runnable() {
						public void run() {
							startBleScan(true);
						}
					}, 3500);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BlueTooth));
		builder.setMessage(getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(getString(R.string.OK), onClickListener);
		// Not cancelable, so the dialog closes only through OK.
		builder.setCancelable(false);
		// Showing a dialog for a finishing activity fails because its window is going away.
		if (!isFinishing()) {
			builder.show();
		}
	}

	final void dismissPanorama() {
		if (panoramaController != null && panoramaController.isRunning()) {
			panoramaController.cancel();
			if (!isFinishing()) {
				// The camera mode helper is resumed only while the activity is still alive.
				cameraModeHelper.resume();
			}
		}
	}

	final void toggleFaceTracking() {
		if (overlayLayout2.getVisibility() == View.GONE) {
			overlayLayout2.setVisibility(View.VISIBLE);
			showSmartPicPanel();
			cameraButton.setSelected(true);
			overlayLayout2.setTag("FaceTracking");
		} else {
			// A visible panel with no tag is closed.
			if (overlayLayout2.getTag() == null) {
				overlayLayout2.setVisibility(View.GONE);
				overlayLayout2.setTag(null);
			} else if (overlayLayout2.getTag().equals("FaceTracking")) {
				overlayLayout2.setVisibility(View.GONE);
				overlayLayout2.setTag(null);
				// Tracking stops only when it is the face tracking panel that closes. If another
				// menu is showing, the panel switches to face tracking instead.
				if (cameraController2 != null) {
					cameraController2.stopTracking();
				}
			} else {
				overlayLayout2.setVisibility(View.VISIBLE);
				showSmartPicPanel();
				cameraButton.setSelected(true);
				overlayLayout2.setTag("FaceTracking");
			}
		}
		dismissPanorama();
	}

	private void toggleFunPanel() {
		if (overlayLayout2.getVisibility() == View.GONE) {
			overlayLayout2.setVisibility(View.VISIBLE);
			setupSmartFunPanel();
			focusIcon.setSelected(true);
			overlayLayout2.setTag("Fun");
		} else {
			if (overlayLayout2.getTag() == null) {
				overlayLayout2.setVisibility(View.GONE);
				overlayLayout2.setTag(null);
			} else if (overlayLayout2.getTag().equals("Fun")) {
				// Tapping fun while the fun menu is open closes it. A different menu is replaced
				// by the fun menu.
				overlayLayout2.setVisibility(View.GONE);
				overlayLayout2.setTag(null);
			} else {
				overlayLayout2.setVisibility(View.VISIBLE);
				setupSmartFunPanel();
				focusIcon.setSelected(true);
				overlayLayout2.setTag("Fun");
			}
		}
		dismissPanorama();
	}
}
